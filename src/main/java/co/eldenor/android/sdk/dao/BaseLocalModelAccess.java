/*
 * Maps local model rows between a content-provider cursor and ContentValues for the columns all
 * such models share: the row _ID, a ref built from the local user id and that _ID, and the
 * created_at and updated_at timestamps. Reading fills a model the caller supplies. Writing adds
 * only the values that are present, so a null field is left out rather than written as NULL.
 */
package co.eldenor.android.sdk.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import co.eldenor.android.orm.LocalEntityAccessor;
import co.eldenor.android.sdk.model.local.BaseLocalModel;

abstract public class BaseLocalModelAccess<E extends BaseLocalModel> extends BaseEntityAccess<E> implements LocalEntityAccessor {

    public BaseLocalModelAccess(Context context, Class<E> cls, String cursorTable) {
        super(context, cls, cursorTable);
    }

    @Override
    public E fromCursor(String localUserId, E model, Cursor c, boolean loadLinks) {
        // _ID is read twice: once for the local id, and once to build the ref scoped to
        // localUserId.
        model.setLocalId(getPositiveLong(c, BaseColumns._ID));
        model.setRef(getRef(localUserId, getPositiveLong(c, BaseColumns._ID)));
        model.setCreatedAt(getTimestamp(c, "created_at"));
        model.setUpdatedAt(getTimestamp(c, "updated_at"));
        return model;
    }

    public ContentValues toContentValues(String localUserId, E model, ContentValues contentValues) {
        final Long localId = localIdFromEntityRef(model);
        if(localId != null) {
            contentValues.put(BaseColumns._ID, localId);
        }

        if(model.getCreatedAt() != null) {
            contentValues.put("created_at", asText(model.getCreatedAt()));
        }

        if(model.getUpdatedAt() != null) {
            contentValues.put("updated_at", asText(model.getUpdatedAt()));
        }
        return contentValues;
    }

    /**
     * A null model yields null; otherwise the local id is recovered from the model's ref.
     */
    private Long localIdFromEntityRef(E model) {
        return model == null ? null : super.localIdFromRef(model.getRef());
    }
}
