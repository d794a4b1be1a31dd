/*
 * Reads the call history view for one conversation. It offers a loader that lists calls newest
 * first, a helper that turns a whole cursor into a list of CallHistoryView objects, and the row
 * mapping in fromCursor. Rows are mapped with the current user's id taken from the SdkContext.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.model.view.CallHistoryView;

import java.util.ArrayList;
import java.util.List;

public abstract class CallHistoryViewAccess extends BaseViewModelAccess<CallHistoryView> {

    public CallHistoryViewAccess(Context context) {
        super(context, CallHistoryView.class, "call_history_view");
    }

    /**
     * Filters on the conversation id and sorts by started_at descending, so the latest call comes
     * first.
     */
    public CursorLoader getCallHistoryLoader(Context context, SdkContext sdkContext, Long conversationId) {
        String selection = "conversation_id = ?";
        String[] selectionArgs = { String.valueOf(conversationId) };
        return getCursorLoader(context, sdkContext.getUserId(), null, selection, selectionArgs, "started_at DESC", null);
    }

    /**
     * Walks the cursor from its first row to its end and maps each row into a new object. An empty
     * cursor gives an empty list. The cursor is not closed here, and it is left past its last row.
     */
    public List<CallHistoryView> convertCursorToList(SdkContext sdkContext, Cursor cursor) {
        List<CallHistoryView> results = new ArrayList<>();
        if(cursor.moveToFirst()) {
            // Rows are mapped by the view access instance from EldeNorOrm, not by this one.
            CallHistoryViewAccess viewAccess = EldeNorOrm.callHistoryViewAccess();
            do {
                CallHistoryView obj = new CallHistoryView();
                viewAccess.fromCursor(sdkContext.getUserId(), obj, cursor, false);
                results.add(obj);
            } while(cursor.moveToNext());
        }
        return results;
    }

    @Override
    public CallHistoryView fromCursor(String selfMemberUserOid, CallHistoryView obj, Cursor cursor, boolean cloneObj) {
        obj = super.fromCursor(selfMemberUserOid, obj, cursor, cloneObj);
        obj.setConversationId(getLong(cursor, "conversation_id"));
        obj.setStartedByDisplayName(getString(cursor, "started_by_display_name"));
        obj.setStartedAt(getTimestamp(cursor, "started_at"));
        obj.setFinishedAt(getTimestamp(cursor, "finished_at"));
        // Status is read straight from the cursor by column index, not through the base class's
        // getString helper.
        obj.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        return obj;
    }
}
