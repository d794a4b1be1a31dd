/*
 * Maps client rows to and from ClientModel, covering the owner user and device links, sign-in and
 * sync state, conference settings and a data max age. It also offers lookups by device and by oid,
 * plus a CursorLoader over the current user's clients. Links resolve through the user and device
 * model accessors. clearSyncedAt writes to the database directly instead of going through a model.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.loaders.ClientLoader;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.client.api.ApiClient;
import co.eldenor.client.api.ApiDevice;
import co.eldenor.client.api.ApiEntityLink;

import java.util.List;

abstract public class ClientAccess
        extends BaseApiEntityAccess<ClientModel, ApiClient> {
    private static final String TAG = ClientAccess.class.getName();

    public ClientAccess(Context context) {
        super(context, ClientModel.class, "clients");
    }

    @Override
    public ClientModel fromCursor(String localUserId, ClientModel model, Cursor c, boolean loadLinks) {
        ClientModel out = super.fromCursor(localUserId, model, c, loadLinks);

        // owner_id resolves through the user accessor and device_id through the device accessor.
        // loadLinks decides whether both are loaded.
        out.setOwner(EldeNorOrm.userModelAccess().getLink(localUserId,
                getPositiveLong(c, "owner_id"), loadLinks));
        out.setDevice(EldeNorOrm.deviceModelAccess().getLink(localUserId,
                getPositiveLong(c, "device_id"), loadLinks));

        out.setName(getString(c, "name"));
        // signed_in is read as a boolean and written back via asInteger. synced_at uses the same
        // getTimestamp and asText conversions as created_at.
        out.setSignedIn(getBoolean(c, "signed_in"));
        out.setSyncedAt(getTimestamp(c, "synced_at"));
        out.setInitialSyncMarker(getString(c, "initial_sync_marker"));
        out.setCalloutOverride(getString(c, "callout_override"));
        out.setClientDataMaxAge(getLong(c, "client_data_max_age"));

        out.setConferenceProvider(getString(c, "conference_provider"));
        out.setConferenceMode(getString(c, "conference_mode"));

        // mic_enabled and cam_enabled are stored and read as strings, not booleans.
        out.setMicEnabled(getString(c, "mic_enabled"));
        out.setCamEnabled(getString(c, "cam_enabled"));

        return out;
    }

    @Override
    public ContentValues toContentValues(String localUserId, ClientModel model, ContentValues contentValues) {
        ContentValues out = super.toContentValues(localUserId, model, contentValues);

        // Owner or device links that do not resolve are left out, as are null fields, so none of
        // them is written as NULL.
        final Long userLocalId = EldeNorOrm.userModelAccess().localId(localUserId, model.getOwner());
        if(userLocalId != null) {
            out.put("owner_id", userLocalId);
        }

        final Long deviceLocalId = EldeNorOrm.deviceModelAccess().localId(localUserId, model.getDevice());
        if(deviceLocalId != null) {
            out.put("device_id", deviceLocalId);
        }

        if(model.getName() != null) {
            out.put("name", model.getName());
        }

        if(model.getSignedIn() != null) {
            out.put("signed_in", asInteger(model.getSignedIn()));
        }

        if(model.getSyncedAt() != null) {
            out.put("synced_at", asText(model.getSyncedAt()));
        }

        if(model.getInitialSyncMarker() != null) {
            out.put("initial_sync_marker", model.getInitialSyncMarker());
        }

        if(model.getCalloutOverride() != null) {
            out.put("callout_override", model.getCalloutOverride());
        }

        if (model.getClientDataMaxAge() != null) {
            out.put("client_data_max_age", model.getClientDataMaxAge());
        }

        if(model.getConferenceProvider() != null) {
            out.put("conference_provider", model.getConferenceProvider());
        }

        if(model.getConferenceMode() != null) {
            out.put("conference_mode", model.getConferenceMode());
        }

        if(model.getMicEnabled() != null) {
            out.put("mic_enabled", model.getMicEnabled());
        }

        if(model.getCamEnabled() != null) {
            out.put("cam_enabled", model.getCamEnabled());
        }

        return out;
    }

    /**
     * toContentValues never emits a null, so clearing synced_at needs this explicit putNull update
     * on the single entity URI. When no row is updated, the failure is only logged, not thrown.
     */
    public void clearSyncedAt(String localUserId, long localId) {
        final Uri uri = getEntityUri(localUserId, localId);
        final ContentValues contentValues = new ContentValues();
        contentValues.putNull("synced_at");
        if(getContentResolver().update(uri, contentValues, null, null) < 1) {
            Log.w(TAG, "Failed to clear client synced_at field");
        }
    }

    /**
     * Returns null, not an empty list, when the device link has no local id. Otherwise it returns
     * all clients on that device, with links loaded as requested.
     */
    public List<ClientModel> getByDevice(String localUserId, ApiEntityLink<ApiDevice> device, boolean loadLinks) {
        final Long deviceLocalId = EldeNorOrm.deviceModelAccess().localId(localUserId, device);
        return deviceLocalId == null ? null
                : getAll(localUserId, null, EldeNorMessengerProvider.columnEq("device_id"),
                        EldeNorMessengerProvider.idAsArgs(deviceLocalId), null, loadLinks);
    }

    /**
     * get returns null for an unknown or null oid, so that case returns a null max age
     * here.
     */
    public Long getUserMaxAge(String localUserId, String oid) {
        final ClientModel client = get(localUserId, oid);
        return client == null ? null : client.getClientDataMaxAge();
    }

    /**
     * The loader is bound to the content URI of the SDK context's current user id.
     */
    public CursorLoader getLoader(Context context, SdkContext sdkContext) {
        return new ClientLoader(context, sdkContext, getContentUri(sdkContext.getUserId()));
    }
}
