package co.eldenor.android.sdk.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.CursorLoader;

/**
 * <p>CustomLoader provides a wrapper to ensure that all custom loaders can run
 * loadInBackground within a try/catch block. Pre-cursor load logic typically belongs
 * in preCursorLoadTask</p>
 *
 */
public abstract class CustomLoader extends CursorLoader {
	private static final String TAG = CustomLoader.class.getSimpleName();

	public CustomLoader(Context context) {
		super(context);
	}

	public CustomLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Cursor loadInBackground() {
		// preCursorLoadTask runs on the loader's background thread inside the try, so lookup
		// failures there are logged like query failures.
		try {
			preCursorLoadTask();
			return super.loadInBackground();
		} catch (Exception e) {
			Log.e(TAG, "Failed to load cursor in background", e);
		}
		// Any exception yields a null cursor rather than propagating, so consumers must handle
		// null as a failed load.
		return null;
	}

	/**
	 * This task executes before the cursor actually executes a query against
	 * the database.
	 *
	 * This method is designed to be extended by custom loader implementations.
	 * For instance, a conversation loader may need to check the search text
	 * for a contact name before performing the query to ensure it sorts
	 * initiated conversations first.
	 *
	 * Any implementation of this method should call upon setters in its own
	 * class instance in order to update how the cursor executes a query.
	 */
	public abstract void preCursorLoadTask();
}
