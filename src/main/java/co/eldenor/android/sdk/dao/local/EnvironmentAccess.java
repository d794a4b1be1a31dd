/*
 * Maps environment records between EnvironmentModel objects and the "environments" table through
 * the shared local model base, using the "base" module for every query here. Writes go through
 * toContentValues, which puts only non-null fields, and reads go through fromCursor. save, create
 * and update write through the content resolver and then read the row back, so callers get the
 * stored state. URLs are stored lower-cased, and getByUrl lower-cases its argument to match.
 */
package co.eldenor.android.sdk.dao.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import co.eldenor.android.sdk.dao.BaseLocalModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.local.EnvironmentModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.client.api.ApiEnvironment;

import java.util.List;

public abstract class EnvironmentAccess extends BaseLocalModelAccess<EnvironmentModel> {
    private static final String TAG = EnvironmentAccess.class.getName();

    public EnvironmentAccess(Context context) {
        super(context, EnvironmentModel.class, "environments");
    }

    @Override
    public ContentValues toContentValues(String module, EnvironmentModel source, ContentValues dest) {
        dest = super.toContentValues(module, source, dest);
        if (source.getUrl() != null) {
            // Lower-casing here pairs with getByUrl, so "Foo" and "foo" resolve to the same
            // record.
            dest.put("url", source.getUrl().toLowerCase());
        }
        if (source.getClientId() != null) {
            dest.put("client_id", source.getClientId());
        }
        if (source.getClientSecret() != null) {
            dest.put("client_secret", source.getClientSecret());
        }
        if (source.getName() != null) {
            dest.put("name", source.getName());
        }
        if (source.getAuthFlow() != null) {
            dest.put("auth_flow", source.getAuthFlow());
        }
        if (source.getAllowGenericClients() != null) {
            dest.put("allow_generic_clients", asInteger(source.getAllowGenericClients()));
        }
        if (source.getAllowUserRegistration() != null) {
            dest.put("allow_user_registration", asInteger(source.getAllowUserRegistration()));
        }
        if (source.getAllowDeviceRegistration() != null) {
            dest.put("allow_device_registration", asInteger(source.getAllowDeviceRegistration()));
        }
        if (source.getAllowPasswordRecovery() != null) {
            dest.put("allow_password_recovery", asInteger(source.getAllowPasswordRecovery()));
        }
        if (source.getSupported() != null) {
            dest.put("supported", asInteger(source.getSupported()));
        }
        return dest;
    }

    @Override
    public EnvironmentModel fromCursor(String module, EnvironmentModel source, Cursor cursor, boolean fire) {
        source = super.fromCursor(module, source, cursor, fire);
        source.setUrl(getString(cursor, "url"));
        source.setClientId(getString(cursor, "client_id"));
        source.setClientSecret(getString(cursor, "client_secret"));
        source.setName(getString(cursor, "name"));
        source.setAuthFlow(getString(cursor, "auth_flow"));
        source.setAllowGenericClients(getBoolean(cursor, "allow_generic_clients"));
        source.setAllowUserRegistration(getBoolean(cursor, "allow_user_registration"));
        source.setAllowDeviceRegistration(getBoolean(cursor, "allow_device_registration"));
        source.setAllowPasswordRecovery(getBoolean(cursor, "allow_password_recovery"));
        source.setSupported(getBoolean(cursor, "supported"));
        return source;
    }

    /**
     * Rejects a blank url through ArgUtils.notBlank, then returns the first row whose url column
     * equals the lower-cased value.
     */
    public EnvironmentModel getByUrl(String urlVal) {
        ArgUtils.notBlank(urlVal, "url");
        String[] args = new String[]{urlVal.toLowerCase()};
        return getFirst("base", null, EldeNorMessengerProvider.columnEq("url"), args, null);
    }

    public List<EnvironmentModel> getAll() {
        return getAll("base");
    }

    /**
     * A model without a local id has never been stored, so it is inserted. Otherwise it is updated
     * by id and re-read, which returns the row as the database now holds it.
     */
    public EnvironmentModel save(EnvironmentModel data) {
        if (data == null) return null;
        Long id = data.getLocalId();
        if (id == null) {
            return create(data);
        }
        update(data);
        return get("base", id);
    }

    /**
     * Builds a new record from an API environment description. Only the name, auth flow, generic
     * client, password recovery and supported values are copied. The client id, secret and the
     * remaining allow flags stay null, so toContentValues leaves those columns out.
     */
    public EnvironmentModel create(String urlVal, ApiEnvironment environment) {
        EnvironmentModel model = new EnvironmentModel();
        model.setUrl(urlVal);
        model.setName(environment.getEnvironmentName());
        model.setAuthFlow(environment.getAuthFlow());
        model.setAllowGenericClients(environment.getAllowGenericClients());
        model.setAllowPasswordRecovery(environment.getAllowPasswordRecovery());
        model.setSupported(environment.getSupported());
        return create(model);
    }

    public EnvironmentModel create(EnvironmentModel data) {
        ContentValues values = new ContentValues();
        // The provider returns the new row's URI. Its id is parsed out and the row is fetched
        // again; a null URI yields null.
        Uri resourceUri = getContentResolver().insert(getContentUri("base"), toContentValues("base", data, values));
        if (resourceUri != null) {
            long resourceId = EldeNorMessengerProvider.resourceId(resourceUri);
            return get("base", resourceId);
        }
        return null;
    }

    /**
     * Requires a local id, throwing IllegalArgumentException otherwise, and returns the row count
     * reported by the content resolver.
     */
    public int update(EnvironmentModel data) {
        ContentValues values = new ContentValues();
        Long id = data.getLocalId();
        if (id == null) {
            throw new IllegalArgumentException("Unable to locate environment record in local db");
        }
        Uri entityUri = getEntityUri("base", id);
        return getContentResolver().update(entityUri, toContentValues("base", data, values), null, null);
    }

}
