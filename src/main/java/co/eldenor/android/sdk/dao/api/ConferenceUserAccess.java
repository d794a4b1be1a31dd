/*
 * Reads and writes rows of the conference_users table as ConferenceUserModel objects, and finds
 * the current user's created record for a provider. fromCursor rebuilds the user and device links
 * from their local row ids through the user and device accessors, then copies the text columns.
 * toContentValues does the reverse and writes only non-null values.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.client.api.ApiConferenceUser;

/**
 * ORM for {@link co.eldenor.android.sdk.model.api.ConferenceUserModel} records. This object has the added
 * ability to lookup the current user's conference user record by provider.
 */
public abstract class ConferenceUserAccess extends BaseApiEntityAccess<ConferenceUserModel, ApiConferenceUser> {

    public ConferenceUserAccess(Context context) {
        super(context, ConferenceUserModel.class, "conference_users");
    }

    @Override
    public ConferenceUserModel fromCursor(String userId, ConferenceUserModel model, Cursor cursor, boolean deepRead) {
        ConferenceUserModel conferenceUser = super.fromCursor(userId, model, cursor, deepRead);

        // user_id and device_id hold local row ids. getLink on the user and device accessors turns
        // them back into links, passing deepRead on.
        Long userLocalId = getPositiveLong(cursor, "user_id");
        conferenceUser.setUser(EldeNorOrm.userModelAccess().getLink(userId, userLocalId, deepRead));

        Long deviceLocalId = getPositiveLong(cursor, "device_id");
        conferenceUser.setDevice(EldeNorOrm.deviceModelAccess().getLink(userId, deviceLocalId, deepRead));

        // The remaining columns, including password and access_token, are read back as plain
        // strings under the same names they are written with below.
        conferenceUser.setProvider(getString(cursor, "provider"));
        conferenceUser.setUid(getString(cursor, "uid"));
        conferenceUser.setUuid(getString(cursor, "uuid"));
        conferenceUser.setSipId(getString(cursor, "sip_id"));
        conferenceUser.setLogin(getString(cursor, "login"));
        conferenceUser.setDomain(getString(cursor, "domain"));
        conferenceUser.setPassword(getString(cursor, "password"));
        conferenceUser.setAccessToken(getString(cursor, "access_token"));
        conferenceUser.setStatus(getString(cursor, "status"));
        return conferenceUser;
    }

    @Override
    public ContentValues toContentValues(String userId, ConferenceUserModel model, ContentValues values) {
        // Each column is put only when its value is non-null or its link resolves to a local row
        // id. Missing data is left out of values rather than stored as null.
        values = super.toContentValues(userId, model, values);

        Long userLocalId = EldeNorOrm.userModelAccess().localId(userId, model.getUser());
        if (userLocalId != null) {
            values.put("user_id", userLocalId);
        }

        Long deviceLocalId = EldeNorOrm.deviceModelAccess().localId(userId, model.getDevice());
        if (deviceLocalId != null) {
            values.put("device_id", deviceLocalId);
        }

        if (model.getProvider() != null) {
            values.put("provider", model.getProvider());
        }

        if (model.getUid() != null) {
            values.put("uid", model.getUid());
        }

        if (model.getUuid() != null) {
            values.put("uuid", model.getUuid());
        }

        if (model.getSipId() != null) {
            values.put("sip_id", model.getSipId());
        }

        if (model.getLogin() != null) {
            values.put("login", model.getLogin());
        }

        if (model.getDomain() != null) {
            values.put("domain", model.getDomain());
        }

        if (model.getPassword() != null) {
            values.put("password", model.getPassword());
        }

        if (model.getAccessToken() != null) {
            values.put("access_token", model.getAccessToken());
        }

        if (model.getStatus() != null) {
            values.put("status", model.getStatus());
        }

        return values;
    }

    @Override
    public boolean isDestroyOnUpdateSupported() {
        return true;
    }

    /**
     * Get the created conference user record for the given provider and local user id.
     *
     * @param userId
     * @param provider
     * @param userLocalId
     * @return
     */
    public ConferenceUserModel getConferenceUserSelf(String userId, String provider, Long userLocalId) {
        // Matches provider and local user row id, with the status fixed to created, and returns
        // the first row from getFirst. provider is bound as given, while userLocalId goes through
        // String.valueOf, so a null id becomes the text null and matches no numeric user_id.
        return getFirst(userId, null, "provider = ? AND user_id = ? AND status = 'created'", new String[]{provider, String.valueOf(userLocalId)}, null);
    }
}
