/*
 * Maps rows of the "management_actions" table to ManagementActionModel objects and back. The user,
 * client and device links are kept as server oids in *_oid columns rather than as local row ids. A
 * new row gets the status "scheduled" unless one is given. Each write entry point runs
 * requireBaseSdkUserId before handing off to the base class.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.ManagementActionModel;
import co.eldenor.client.api.ApiManagementAction;

import java.util.List;

public abstract class ManagementActionAccess extends BaseApiEntityAccess<ManagementActionModel, ApiManagementAction> {

	public ManagementActionAccess(Context context) {
		super(context, ManagementActionModel.class, "management_actions");
	}
	
    @Override
    public ManagementActionModel fromCursor(String baseSdkUserId, ManagementActionModel entity, Cursor cursor, boolean fetchLinks) {
        entity = super.fromCursor(baseSdkUserId, entity, cursor, fetchLinks);
        //set link fields
        entity.setUser(EldeNorOrm.userModelAccess().getRawLink(cursor, "user_oid"));
        entity.setClient(EldeNorOrm.clientModelAccess().getRawLink(cursor, "client_oid"));
        entity.setDevice(EldeNorOrm.deviceModelAccess().getRawLink(cursor, "device_oid"));
        //set normal fields
        entity.setName(getString(cursor, "name"));
        entity.setParameter(getString(cursor, "parameter"));
        entity.setStatus(getString(cursor, "status"));
        entity.setSynced(getBoolean(cursor, "synced"));
        return entity;
    }
    
    @Override
    public ContentValues toContentValues(String baseSdkUserId, ManagementActionModel entity, ContentValues cv) {
        cv = super.toContentValues(baseSdkUserId, entity, cv);
        //set link columns
        if (entity.getUser() != null) cv.put("user_oid", entity.getUser().getId());
        if (entity.getClient() != null) cv.put("client_oid", entity.getClient().getId());
        if (entity.getDevice() != null) cv.put("device_oid", entity.getDevice().getId());
        //set normal columns
        if (entity.getName() != null) cv.put("name", entity.getName());
        if (entity.getParameter() != null) cv.put("parameter", entity.getParameter());
        if (entity.getStatus() != null) cv.put("status", entity.getStatus());
        // synced is the only flag column here and is stored through asInteger.
        if (entity.getSynced() != null) cv.put("synced", asInteger(entity.getSynced()));
        return cv;
    }
    
	@Override
	public void onPreCreate(String baseSdkUserId, ManagementActionModel entity, ContentValues cv, boolean fromRealtime) {
		// Only fills in a default; a status already present in the insert values is kept.
		if (!cv.containsKey("status")) {
			cv.put("status", "scheduled");
		}
	}
	
	@Override
	public int save(String baseSdkUserId, List<ManagementActionModel> entities, boolean fromRealtime) {
		// save, create and bulkCreate each run the user id check before delegating, so a write
		// cannot reach the base class without passing it.
		requireBaseSdkUserId(baseSdkUserId);
		return super.save(baseSdkUserId, entities, fromRealtime);
	}

	@Override
	public ManagementActionModel create(String baseSdkUserId, ManagementActionModel entity, boolean queue, boolean fromRealtime) {
		requireBaseSdkUserId(baseSdkUserId);
		return super.create(baseSdkUserId, entity, queue, fromRealtime);
	}

	@Override
	public int bulkCreate(String baseSdkUserId, List<ManagementActionModel> entities) {
		requireBaseSdkUserId(baseSdkUserId);
		return super.bulkCreate(baseSdkUserId, entities);
	}
}
