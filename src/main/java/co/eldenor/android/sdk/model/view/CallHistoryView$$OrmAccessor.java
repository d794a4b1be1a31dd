/*
 * Tells the view access base class which columns to select from call_history_view, how to order
 * the rows and which name to query.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.CallHistoryViewAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for call_history_view; the view name, sort and columns here must stay equal to those
 * declared on CallHistoryView.
 */
public class CallHistoryView$$OrmAccessor extends CallHistoryViewAccess {

    public CallHistoryView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projectionMap = new HashMap<ProjectionKind, String[]>();
        // LINK holds only the four base columns. FULL adds the five call columns after them, in
        // the same order as CallHistoryViewFields.
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "started_at",
            "finished_at",
            "status",
            "conversation_id",
            "started_by_display_name"
        });
        return projectionMap;
    }

    @Override
    public String getDefaultSortOrder() {
        // Newest call first: a call that started later sorts above one that started earlier.
        return "started_at DESC";
    }

    @Override
    public String getName() {
        return "call_history_view";
    }
}
