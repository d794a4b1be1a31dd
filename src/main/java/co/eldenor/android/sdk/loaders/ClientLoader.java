/*
 * Loads the client rows that belong to the current SDK user and device. Before each background
 * query, preCursorLoadTask looks up the local database ids of the user and the device through the
 * ORM, then filters the given URI on owner_id and device_id.
 */
package co.eldenor.android.sdk.loaders;

import android.content.Context;
import android.net.Uri;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;

/**
 * Custom cursor loader for loading the client record for a device
 */
public class ClientLoader extends DefaultLoader {

	private SdkContext mSdkContext;
	private Uri mUri;

	public ClientLoader(Context context, SdkContext sdkContext, Uri uri) {
		super(context);
		mSdkContext = sdkContext;
		mUri = uri;
	}

	@Override
	public void preCursorLoadTask() {
		super.preCursorLoadTask();

		// The selection compares local ids, so both records are looked up again on every load, on
		// the loader's background thread.
		Long localDeviceId = EldeNorOrm.deviceModelAccess()
				.get(mSdkContext.getUserId(), mSdkContext.getDeviceId())
				.getLocalId();

		Long localUserId = EldeNorOrm.userModelAccess().get(mSdkContext
				.getUserId(), mSdkContext.getUserId())
				.getLocalId();

		String selection = "owner_id = ?"
				+ " AND "
				+ "device_id = ?";

		String[] selectionArgs = {
				String.valueOf(localUserId),
				String.valueOf(localDeviceId)};

		setUri(mUri);
		setSelection(selection);
		setSelectionArgs(selectionArgs);
		// A null projection asks the content provider for all columns, and a null sort order asks
		// for its default order.
		setProjection(null);
		setSortOrder(null);
	}
}
