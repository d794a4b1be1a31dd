/*
 * Loads a user's conversations with a sort order chosen just before each query. When preloading is
 * on, it counts the conversations whose participant name matches the search text; if any match,
 * priority ordering goes ahead of the default. Otherwise the order is starred first, then newest
 * content.
 */
package co.eldenor.android.sdk.loaders;

import android.content.Context;
import android.net.Uri;

import co.eldenor.android.sdk.dao.EldeNorOrm;

/**
 * ConversationLoader is a custom CursorLoader with pre-cursor query logic to
 * sort the result set by priority first when conversations match the
 * search text by participant name.
 */
public class ConversationLoader extends CustomLoader {
	private String mSdkUserId;
	private String mSearchText;
	private boolean mDoPreloadTask;

	public ConversationLoader(Context context,
							  String sdkUserId,
							  String searchText,
							  boolean doPreloadTask) {
		super(context);
		mSdkUserId = sdkUserId;
		mSearchText = searchText;
		mDoPreloadTask = doPreloadTask;
	}

	public ConversationLoader(Context context,
							  Uri uri,
							  String[] projection,
							  String selection,
							  String[] selectionArgs,
							  String sortOrder,
							  String sdkUserId,
							  String searchText,
							  boolean doPreloadTask) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		mSdkUserId = sdkUserId;
		mSearchText = searchText;
		mDoPreloadTask = doPreloadTask;
	}

	@Override
	public void preCursorLoadTask() {
		String defaultSortOrder = "starred DESC, "
				+ "last_content_at DESC";

		// The count query runs once per load, on the background thread that calls this hook.
		if (mDoPreloadTask) {
			int count = (int) EldeNorOrm
					.conversationModelAccess()
					.getCountMatchingByParticipantName( mSdkUserId, mSearchText);

			// Example: a search matching 3 conversations gives "priority ASC, starred DESC,
			// last_content_at DESC", while 0 matches keeps the default order.
			String newSortOrder = (count > 0)
					? "priority ASC, " + defaultSortOrder
					: defaultSortOrder;

			setSortOrder(newSortOrder);
		}
		else {
			setSortOrder(defaultSortOrder);
		}
	}

}
