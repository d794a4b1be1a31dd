/*
 * Turns rows of the client details view into ClientDetailView objects, adding owner, device,
 * platform, app and sync fields on top of the base fields.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.model.view.ClientDetailView;

public abstract class ClientDetailViewAccess extends BaseViewModelAccess<ClientDetailView> {

	public ClientDetailViewAccess(Context context) {
		super(context, ClientDetailView.class, "client_details_view");
	}

	@Override
	public ClientDetailView fromCursor(String selfMemberUserOid, ClientDetailView obj, Cursor cursor, boolean cloneObj) {
		// The base fields come first from super.fromCursor. Ids are read with getPositiveLong,
		// flags with getBoolean and the sync time with getTimestamp.
		obj = super.fromCursor(selfMemberUserOid, obj, cursor, cloneObj);
		obj.setOwnerId(getPositiveLong(cursor, "owner_id"));
		obj.setDeviceId(getPositiveLong(cursor, "device_id"));
		obj.setName(getString(cursor, "name"));
		obj.setSignedIn(getBoolean(cursor, "signed_in"));
		obj.setSyncedAt(getTimestamp(cursor, "synced_at"));
		obj.setPlatformName(getString(cursor, "platform_name"));
		obj.setPlatformVersion(getString(cursor, "platform_version"));
		obj.setAppPackage(getString(cursor, "app_package"));
		obj.setAppVersion(getString(cursor, "app_version"));
		obj.setDeviceModel(getString(cursor, "device_model"));
		obj.setDeviceRemoved(getBoolean(cursor, "device_removed"));
		return obj;
	}
}
