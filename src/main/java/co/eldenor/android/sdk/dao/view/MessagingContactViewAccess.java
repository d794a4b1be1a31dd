/*
 * Defines the data access for the messaging_contacts_view view, with contact search and lookup of
 * a single contact. Both search methods get their WHERE clause from buildSelection and their
 * arguments from buildSelectionArgs, and these two builders must add the same number of
 * placeholders and values in the same order. getContact finds one contact by owner id and user id,
 * and fromCursor maps identity and contact-detail columns into a MessagingContactView.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.view.MessagingContactView;
import co.eldenor.android.sdk.util.StringUtils;

public abstract class MessagingContactViewAccess extends BaseViewModelAccess<MessagingContactView> {

    public MessagingContactViewAccess(Context context) {
        super(context, MessagingContactView.class, "messaging_contacts_view");
    }

    @Override
    public MessagingContactView fromCursor(String user_oid, MessagingContactView entity,
                                           Cursor cursor, boolean loadExtraData) {
        MessagingContactView model = super.fromCursor(user_oid, entity, cursor, loadExtraData);
        model.setOwnerId(this.getPositiveLong(cursor, "owner_id"));
        model.setUserId(this.getPositiveLong(cursor, "user_id"));
        model.setApproved(this.getBoolean(cursor, "approved"));
        model.setDisplayName(this.getString(cursor, "display_name"));
        model.setOwnerOid(this.getString(cursor, "owner_oid"));
        model.setFirstName(this.getString(cursor, "first_name"));
        model.setLastName(this.getString(cursor, "last_name"));
        model.setLogin(this.getString(cursor, "login"));
        model.setStatus(this.getString(cursor, "status"));
        model.setEmail(this.getString(cursor, "email"));
        model.setMobilePhone(this.getString(cursor, "mobile_phone"));
        return model;
    }

    /**
     * With blank search text, only the owner_oid filter applies, so every contact row for that
     * owner is returned.
     */
    public Cursor getCursorMatchingSearchText(String user_oid, Long userId, String searchQuery) {
        return super.getCursor(user_oid, null, buildSelection(userId, searchQuery, false),
                buildSelectionArgs(user_oid, searchQuery, false), null);
    }

    /**
     * This is the loader form of getCursorMatchingSearchText; it takes the same inputs and builds
     * the same selection and arguments.
     */
    public CursorLoader getCursorLoader(Context context, Long userId, String user_oid, String searchTxt) {
        return super.getCursorLoader(context, user_oid, null, buildSelection(userId, searchTxt, false),
                buildSelectionArgs(user_oid, searchTxt, false), null);
    }

    /**
     * Both callers in this class pass isPro as false, so only the display_name LIKE branch is used
     * here. The owner_oid term needs the first argument, and the LIKE terms need one or two more.
     */
    private String buildSelection(Long userId, String txt, boolean isPro) {
        String selection = EldeNorMessengerProvider.columnEq("owner_oid");
        if (!StringUtils.isBlank(txt)) {
            if (isPro) {
                selection += " AND (display_name LIKE ? OR email LIKE ?)";
            } else {
                selection += " AND (display_name LIKE ?)";
            }
            // userId is concatenated into the clause rather than bound, and it is added only when
            // search text is present. When the text is blank, the given userId is not excluded.
            selection += " AND user_id != " + userId;
        }
        return selection;
    }

    /**
     * The arguments must line up with the placeholders from buildSelection. For example, the text
     * "ann" with isPro false gives {user_oid, "%ann%"}, which matches "owner_oid term AND
     * (display_name LIKE ?)". The text is wrapped in % on both sides, so it matches anywhere in
     * the name.
     */
    private String[] buildSelectionArgs(String user_oid, String txt, boolean isPro) {
        String[] selArgs = {user_oid};
        if (!StringUtils.isBlank(txt)) {
            if (isPro) {
                selArgs = DatabaseUtils.appendSelectionArgs(selArgs,
                        new String[]{"%" + txt + "%", "%" + txt + "%"});
            } else {
                selArgs = DatabaseUtils.appendSelectionArgs(selArgs,
                        new String[]{"%" + txt + "%"});
            }
        }
        return selArgs;
    }

    /**
     * The owner id comes before the user id in the arguments, matching the order of the two
     * columnEq terms. getFirst returns a single row for this owner and user pair.
     */
    public MessagingContactView getContact(String owner_oid, long ownerId, long userId) {
        String selection = EldeNorMessengerProvider.columnEq("owner_id")+" AND "+
                EldeNorMessengerProvider.columnEq("user_id");
        String[] selectionArgs = DatabaseUtils.appendSelectionArgs(EldeNorMessengerProvider.idAsArgs(ownerId),
                EldeNorMessengerProvider.idAsArgs(userId));
        return getFirst(owner_oid, null, selection, selectionArgs, null);
    }

}
