/*
 * Maps rows of reactions_view into ReactionView objects and fetches the reactions on one message.
 * fromCursor lets the base class fill its fields first, then copies the owner, user, display name,
 * message id, type and value. getReactionsForMessage reuses that mapping through getAll, using the
 * user id from the SdkContext.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.model.view.ReactionView;

import java.util.List;

public abstract class ReactionViewAccess extends BaseViewModelAccess<ReactionView> {
    public ReactionViewAccess(Context context) {
        super(context, ReactionView.class, "reactions_view");
    }

    @Override
    public ReactionView fromCursor(String userOid, ReactionView model, Cursor cursor, boolean fromJson) {
        // The base mapping runs first and the object it returns replaces model, so the setters
        // below write to that object.
        model = super.fromCursor(userOid, model, cursor, fromJson);
        model.setOwnerId(getPositiveLong(cursor, "owner_id"));
        model.setUserId(getPositiveLong(cursor, "user_id"));
        model.setDisplayName(getString(cursor, "display_name"));
        model.setMessageId(getPositiveLong(cursor, "message_id"));
        model.setType(getString(cursor, "type"));
        model.setValue(getString(cursor, "value"));
        return model;
    }

    // ---------------------------------------------------------------------------------------------
    // Reactions for a message
    // ---------------------------------------------------------------------------------------------

    public List<ReactionView> getReactionsForMessage(SdkContext sdkContext, Long messageId) {
        String selection = "message_id = ?";
        // The id is bound as a selection argument, not spliced into the SQL. String.valueOf turns
        // id 42 into "42" and a null Long into the text "null".
        String[] selectionArgs = {String.valueOf(messageId)};
        return getAll(sdkContext.getUserId(), null, selection, selectionArgs, null, false);
    }
}
