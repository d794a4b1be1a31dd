/*
 * Cursor loader whose background load first runs an overridable hook. Any exception from the hook
 * or from the query is logged and turned into a null cursor.
 */
package co.eldenor.android.sdk.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.CursorLoader;

public class DefaultLoader extends CursorLoader {
	private static final String TAG = DefaultLoader.class.getSimpleName();

	public DefaultLoader(Context context) {
		super(context);
	}

	public DefaultLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Cursor loadInBackground() {
		try {
			// The hook runs before the query, so setters called in it change this same load.
			preCursorLoadTask();
			return super.loadInBackground();
		} catch (Exception e) {
			Log.e(TAG, "Failed to load cursor in background", e);
		}
		return null;
	}

	/**
	 * Empty by default; subclasses override it to set the URI, selection or sort.
	 */
	public void preCursorLoadTask() {}

}
