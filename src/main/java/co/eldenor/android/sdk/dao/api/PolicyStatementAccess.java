/*
 * Maps policy statement rows to and from PolicyStatementModel, and on create marks statements
 * whose name has a non-null entry in a fixed table as supported, filling in their target and
 * aspect. After a single create or a non-empty bulk create, it reloads every supported statement
 * for the user and recomputes each one's overridden flag across three scopes, then saves them
 * back. A statement's scope comes from which link it has: a user link wins over a client link, and
 * a statement with neither is global. save, create and bulkCreate check the base SDK user id
 * before delegating to the base class.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.util.ArrayUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.client.api.ApiPolicyStatement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper type safe object class to provide access to database data.
 */
public abstract class PolicyStatementAccess extends BaseApiEntityAccess<PolicyStatementModel, ApiPolicyStatement> {
    private static final String TAG = PolicyStatementAccess.class.getName();

    public PolicyStatementAccess(Context context) {
        super(context, PolicyStatementModel.class, "policy_statements");
    }

    // Maps policy statement names to their target and aspect.
    private static final Map<String, Pair<String, String>> POLICY_FIELD_MAP = initPolicyFieldMap();

    private static Map<String, Pair<String, String>> initPolicyFieldMap() {
        Map<String, Pair<String, String>> policyFieldMap = new HashMap<>();

        policyFieldMap.put("os_lock_code_required", Pair.create("os_lock", "required"));
        policyFieldMap.put("app_pin_code_required", Pair.create("app_pin_code", "required"));
        policyFieldMap.put("app_pin_code_type", Pair.create("app_pin_code", "type"));
        policyFieldMap.put("app_pin_code_length", Pair.create("app_pin_code", "length"));
        policyFieldMap.put("app_pin_code_timeout", Pair.create("app_pin_code", "timeout"));

        policyFieldMap.put("password_min_length", Pair.create("password", "min_length"));
        // Names mapped to null are in the map, but get() returns null for them just as for unknown
        // names, so onPreCreate treats them as unsupported and leaves supported, target and aspect
        // unset.
        policyFieldMap.put("password_max_length", null);

        policyFieldMap.put("client_data_max_age_of_messages", Pair.create("client_data", "max_age_of_messages"));
        policyFieldMap.put("server_data_max_age_of_messages", null);
        policyFieldMap.put("server_data_retention_period", null);

        return policyFieldMap;
    }

    @Override
    public PolicyStatementModel fromCursor(String baseSdkUserId, PolicyStatementModel model, Cursor cursor, boolean populateRelations) {
        model = super.fromCursor(baseSdkUserId, model, cursor, populateRelations);

        // These links are read the same way whether or not populateRelations is set, since the
        // flag is not passed to getRawLink.
        model.setUser(EldeNorOrm.userModelAccess().getRawLink(cursor, "user_oid"));
        model.setClient(EldeNorOrm.clientModelAccess().getRawLink(cursor, "client_oid"));
        model.setDevice(EldeNorOrm.deviceModelAccess().getRawLink(cursor, "device_oid"));

        model.setName(getString(cursor, "name"));
        model.setParameter(getString(cursor, "parameter"));
        model.setStatus(getString(cursor, "status"));

        model.setTarget(getString(cursor, "target"));
        model.setAspect(getString(cursor, "aspect"));

        // The flags are written as integers through asInteger in toContentValues, so the supported
        // = 1 filter in updatePolicyOverrides matches rows stored here as true.
        model.setSupported(getBoolean(cursor, "supported"));
        model.setOverridden(getBoolean(cursor, "overridden"));
        model.setSynced(getBoolean(cursor, "synced"));

        return model;
    }

    @Override
    public ContentValues toContentValues(String baseSdkUserId, PolicyStatementModel model, ContentValues values) {
        values = super.toContentValues(baseSdkUserId, model, values);

        // Null fields are left out of values rather than put as null, so this method never writes
        // NULL into any of these columns.
        if (model.getUser() != null) {
            values.put("user_oid", model.getUser().getId());
        }
        if (model.getClient() != null) {
            values.put("client_oid", model.getClient().getId());
        }
        if (model.getDevice() != null) {
            values.put("device_oid", model.getDevice().getId());
        }

        if (model.getName() != null) {
            values.put("name", model.getName());
        }
        if (model.getParameter() != null) {
            values.put("parameter", model.getParameter());
        }
        if (model.getStatus() != null) {
            values.put("status", model.getStatus());
        }

        if (model.getTarget() != null) {
            values.put("target", model.getTarget());
        }
        if (model.getAspect() != null) {
            values.put("aspect", model.getAspect());
        }

        if (model.getSupported() != null) {
            values.put("supported", asInteger(model.getSupported()));
        }
        if (model.getOverridden() != null) {
            values.put("overridden", asInteger(model.getOverridden()));
        }
        if (model.getSynced() != null) {
            values.put("synced", asInteger(model.getSynced()));
        }

        return values;
    }

    //region API manipulation methods

    @Override
    public int save(String baseSdkUserId, List<PolicyStatementModel> models, boolean updateExisting) {
        // updatePolicyOverrides also saves through this override, so the recomputed flags go
        // through the same user id check.
        requireBaseSdkUserId(baseSdkUserId);
        return super.save(baseSdkUserId, models, updateExisting);
    }

    @Override
    public PolicyStatementModel create(String baseSdkUserId, PolicyStatementModel model, boolean skipSyncMark, boolean notifySyncManager) {
        requireBaseSdkUserId(baseSdkUserId);
        return super.create(baseSdkUserId, model, skipSyncMark, notifySyncManager);
    }

    @Override
    public int bulkCreate(String baseSdkUserId, List<PolicyStatementModel> models) {
        requireBaseSdkUserId(baseSdkUserId);
        return super.bulkCreate(baseSdkUserId, models);
    }

    //endregion

    //region Call-back methods

    @Override
    public void onPreCreate(String baseSdkUserId, PolicyStatementModel model, ContentValues values, boolean skipSyncMark) {
        // The name is read from values, not the model, so it relies on toContentValues having put
        // it; for example "app_pin_code_length" yields supported 1, target app_pin_code and aspect
        // length.
        String name = values.getAsString("name");
        Pair<String, String> fieldMapping = POLICY_FIELD_MAP.get(name);
        if (fieldMapping != null) {
            values.put("supported", "1");
            values.put("target", fieldMapping.first);
            values.put("aspect", fieldMapping.second);
        }
    }

    @Override
    public void onPreUpdate(String baseSdkUserId, ContentValues values, Uri uri) {
        // On update only supported is set; target and aspect keep whatever values already carry.
        String name = values.getAsString("name");
        Pair<String, String> fieldMapping = POLICY_FIELD_MAP.get(name);
        if (fieldMapping != null) {
            values.put("supported", "1");
        }
    }

    @Override
    public void onPostCreate(String baseSdkUserId, ContentValues values, boolean skipSyncMark, Uri uri, PolicyStatementModel model) {
        // Every single create triggers a full recompute of overrides for the user.
        updatePolicyOverrides(baseSdkUserId);
    }

    @Override
    public void onPostBulkCreate(String baseSdkUserId, ContentValues[] contentValues) {
        // A null or empty batch skips the recompute, since nothing new was inserted.
        if (ArrayUtils.isNotEmpty(contentValues)) {
            updatePolicyOverrides(baseSdkUserId);
        }
    }

    //endregion

    private void updatePolicyOverrides(final String baseSdkUserId) {
        // Apply policy overrides.
        final List<PolicyStatementModel> models = getAll(baseSdkUserId, null, "supported = 1", null, null, false);
        // Only statements with supported = 1 are loaded, so unsupported statements never have
        // their overridden flag changed here; save with updateExisting true writes the recomputed
        // flags back.
        if (!CollectionUtils.isEmpty(models)) {
            applyPolicyOverrides(models);
            int updatedCount = save(baseSdkUserId, models, true);
            if (updatedCount > 0) {
                Log.d(TAG, "Updated " + updatedCount + " policy overrides");
            }
        }
    }

    /**
     * Each flag is reset to false first, so a statement that is no longer shadowed gets cleared.
     * Within one scope a later statement with the same name replaces the earlier one in the map,
     * and the earlier one then stays false.
     */
    private void applyPolicyOverrides(List<PolicyStatementModel> models) {
        Map<String, PolicyStatementModel> userPolicies = new HashMap<>();
        Map<String, PolicyStatementModel> clientPolicies = new HashMap<>();
        Map<String, PolicyStatementModel> globalPolicies = new HashMap<>();

        for (PolicyStatementModel model : models) {
            model.setOverridden(false);
            if (model.getUser() != null) {
                userPolicies.put(model.getName(), model);
            } else if (model.getClient() != null) {
                clientPolicies.put(model.getName(), model);
            } else {
                globalPolicies.put(model.getName(), model);
            }
        }

        // For example, a global and a user statement both named password_min_length leave the
        // global one overridden and the user one not; the three calls only ever set true, so their
        // order does not change the result.
        overrideScope(globalPolicies, clientPolicies);
        overrideScope(globalPolicies, userPolicies);
        overrideScope(clientPolicies, userPolicies);
    }

    /**
     * The first map's statements are the ones flagged: each is marked overridden when the second
     * map holds a statement with the same name.
     */
    private void overrideScope(Map<String, PolicyStatementModel> prioritized, Map<String, PolicyStatementModel> secondary) {
        for (PolicyStatementModel policy : prioritized.values()) {
            if (secondary.containsKey(policy.getName())) {
                policy.setOverridden(true);
            }
        }
    }

    public PolicyStatementModel getPolicyByName(String baseSdkUserId, String policyName) {
        String whereClause = "name = ? AND user_oid = ?";
        // String.valueOf turns a null name or id into the text "null", which then matches only
        // rows holding that literal string.
        String[] whereArgs = new String[]{String.valueOf(policyName), String.valueOf(baseSdkUserId)};
        return getFirst("base", null, whereClause, whereArgs, null);
    }

    @Override
    public boolean isDestroyOnUpdateSupported() {
        return true;
    }
}
