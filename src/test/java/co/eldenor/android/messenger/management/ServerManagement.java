/*
 * Adds a policy or remote action for the user to a server collection as a JSON entity naming the
 * user and the device, and returns what the server stored, from which callers read the entity's
 * "_id".
 */
package co.eldenor.android.messenger.management;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.stub.server.MessengerServer;

/**
 * Puts an administrator's policy or remote action for the user on the server stand-in. Policies
 * and actions reach the app through the device sync, so they are linked to the user's device too.
 */
public final class ServerManagement {

    private ServerManagement() {
    }

    public static ObjectNode add(MessengerServer server, String collection, SdkContext user,
                                 String name, String status) {
        // Same as the six-argument form with no parameter, so the entity gets no "parameter"
        // field.
        return add(server, collection, user, name, status, null);
    }

    public static ObjectNode add(MessengerServer server, String collection, SdkContext user,
                                 String name, String status, String parameter) {
        ObjectNode entity = JsonNodeFactory.instance.objectNode();
        entity.put("name", name);
        entity.put("status", status);
        // A null parameter leaves the field out entirely rather than storing a JSON null.
        if (parameter != null) {
            entity.put("parameter", parameter);
        }
        entity.putObject("user").put("_id", user.getUserId());
        entity.putObject("device").put("_id", user.getDeviceId());
        return server.addEntity(collection, entity);
    }
}
