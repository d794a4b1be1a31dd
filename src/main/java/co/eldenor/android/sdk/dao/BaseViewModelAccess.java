/*
 * Maps view model rows from a content-provider cursor and looks up a single view model by its oid
 * string. A row carries the shared _ID, ref and timestamps, plus the oid.
 */
package co.eldenor.android.sdk.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import co.eldenor.android.orm.ViewEntityAccessor;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.view.BaseViewModel;
import co.eldenor.android.sdk.util.CursorUtils;

import java.util.Map;

abstract public class BaseViewModelAccess<E extends BaseViewModel> extends BaseEntityAccess<E> implements ViewEntityAccessor {

    public BaseViewModelAccess(Context context, Class<E> cls, String cursorTable) {
        super(context, cls, cursorTable);
    }

    @Override
    public E fromCursor(String localUserId, E model, Cursor c, boolean loadLinks) {
        model.setLocalId(getPositiveLong(c, BaseColumns._ID));
        model.setRef(getRef(localUserId, getPositiveLong(c, BaseColumns._ID)));
        model.setCreatedAt(getTimestamp(c, "created_at"));
        model.setUpdatedAt(getTimestamp(c, "updated_at"));
        model.setOid(getString(c, "oid"));
        return model;
    }

    /**
     * A null oid returns null without querying. Otherwise the query matches rows whose oid column
     * equals the given value, on localUserId's content URI.
     */
    public E get(String localUserId, String oid) {
        if(oid == null) {
            return null;
        }
        E model = null;

        Cursor c = null;
        try {
            c = getContentResolver().query(getContentUri(localUserId), getDefaultProjection(),
                    EldeNorMessengerProvider.columnEq("oid"), EldeNorMessengerProvider.oidAsArgs(oid), null);

            if(c == null) {
                return null;
            }

            // Only the first matching row is mapped, and its links are loaded. The finally block
            // hands the cursor to safeClose on every exit path, including the early null return
            // above.
            if(c.moveToFirst() && c.getCount() > 0) {
                model = fromCursor(localUserId, (E) init(), c, true);
            }
        } finally {
            CursorUtils.safeClose(c);
        }

        return model;
    }

    /**
     * No default map is supplied; callers receive null.
     */
    @Override
    public Map<String, Object> initDefaults() {
        return null;
    }
}
