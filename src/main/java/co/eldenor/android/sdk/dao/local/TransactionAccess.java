/*
 * Stores sync transactions in the "transactions" table under a caller-chosen module and converts
 * between TransactionModel objects and rows. The change set is serialized to JSON with Gson on
 * write and parsed back into an ApiSyncChangeSet on read. Status flags and the retry count are
 * stored as plain columns. Save, create, update and delete act on single rows by local id, while
 * deleteAllDoneTransactions removes finished or exhausted transactions in one batch.
 */
package co.eldenor.android.sdk.dao.local;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import co.eldenor.android.sdk.R;
import co.eldenor.android.sdk.dao.BaseLocalModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.local.TransactionModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.client.api.ApiSyncChangeSet;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

public abstract class TransactionAccess extends BaseLocalModelAccess<TransactionModel> {
    private static final String TAG = TransactionAccess.class.getName();
    /**
     * Shared mapper for the changes column. Dates use the given pattern, and Java field names
     * become lower case with underscores, so a field createdAt is written as created_at.
     */
    private static final Gson OBJECT_MAPPER = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public TransactionAccess(Context context) {
        super(context, TransactionModel.class, "transactions");
    }

    @Override
    public ContentValues toContentValues(String module, TransactionModel source, ContentValues dest) {
        dest = super.toContentValues(module, source, dest);
        try {
            if (source.getChanges() != null) {
                // An empty change collection is stored as an empty string instead of JSON; a null
                // one leaves the column untouched.
                if (source.getChanges().isEmpty()) {
                    dest.put("changes", "");
                } else {
                    dest.put("changes", OBJECT_MAPPER.toJson(source.getChanges()));
                }
            }
        } catch (JsonIOException jpe) {
            Log.w(TAG, "JSON processing exception while mapping changes", jpe);
        }
        if (source.getProcessing() != null) {
            dest.put("processing", asInteger(source.getProcessing()));
        }
        if (source.getFailed() != null) {
            dest.put("failed", asInteger(source.getFailed()));
        }
        if (source.getDone() != null) {
            dest.put("done", asInteger(source.getDone()));
        }
        if (source.getRetryCount() != null) {
            dest.put("retry_count", source.getRetryCount());
        }
        return dest;
    }

    @Override
    public TransactionModel fromCursor(String module, TransactionModel source, Cursor cursor, boolean fire) {
        source = super.fromCursor(module, source, cursor, fire);
        source.setProcessing(getBoolean(cursor, "processing"));
        source.setFailed(getBoolean(cursor, "failed"));
        source.setDone(getBoolean(cursor, "done"));
        source.setRetryCount(getLong(cursor, "retry_count"));
        // If the stored text cannot be parsed, the exception is logged and setChanges is not
        // called, so the status fields read above are still returned.
        String changeJson = getString(cursor, "changes");
        try {
            ApiSyncChangeSet delta = OBJECT_MAPPER.fromJson(changeJson, ApiSyncChangeSet.class);
            source.setChanges(delta);
        } catch (JsonSyntaxException se) {
            Log.w(TAG, "Syntax exception while mapping changes", se);
        }
        return source;
    }

    /**
     * Makes the same insert-or-update choice as the other access classes, but routes every step to
     * the given module's URIs.
     */
    public TransactionModel save(String module, TransactionModel data) {
        if (data == null) return null;
        Long id = data.getLocalId();
        if (id == null) {
            return create(module, data);
        }
        update(module, data);
        return get(module, id);
    }

    public TransactionModel create(String module, TransactionModel data) {
        ContentValues values = new ContentValues();
        // A null URI means the insert did not produce a row; it is logged and null is returned.
        Uri resourceUri = getContentResolver().insert(getContentUri(module), toContentValues(module, data, values));
        if (resourceUri != null) {
            long resourceId = EldeNorMessengerProvider.resourceId(resourceUri);
            return get(module, resourceId);
        } else {
            Log.w(TAG, "Failed to insert transaction into local database");
        }
        return null;
    }

    public int update(String module, TransactionModel data) {
        ContentValues values = new ContentValues();
        Long id = data.getLocalId();
        // ArgUtils.check enforces that the model has a local id before the row URI is built.
        ArgUtils.check(id != null, "Unable to locate transaction record in local db");
        Uri entityUri = getEntityUri(module, id);
        return getContentResolver().update(entityUri, toContentValues(module, data, values), null, null);
    }

    public int delete(String module, TransactionModel model) {
        Long id = model.getLocalId();
        return getContentResolver().delete(getEntityUri(module, id), null, null);
    }

    /**
     * Selects rows matching "done = 1 AND failed = -1", or whose retry_count equals the
     * eldenor_sync_max_retries resource value. Because SQL binds AND tighter than OR, a row at the
     * retry limit matches whatever its flags. Each match becomes a delete-by-_id operation, and
     * all of them run in one applyBatch call on the provider's authority.
     */
    public void deleteAllDoneTransactions(Context context, String module) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        List<TransactionModel> models = getAll(module, null, "done = 1 AND failed = -1 OR retry_count = " +
                context.getResources().getInteger(
                R.integer.eldenor_sync_max_retries), null,
                null, false);
        for (TransactionModel model : models) {
            ops.add(ContentProviderOperation
                    .newDelete(getContentUri(module))
                    .withSelection("_id = ? ",
                            new String[]{String.valueOf(model.getLocalId())})
                    .build());
        }
        // The batch is skipped when nothing matched.
        if (models.size() > 0) {
            try {
                ContentProviderResult[] results = getContentResolver().applyBatch(EldeNorMessengerProvider
                        .getAuthority(), ops);
                // Only the first operation's count is logged, which covers one row since each
                // operation selects a single _id.
                if (results != null && results.length > 0) {
                    ContentProviderResult result = results[0];
                    Log.e(TAG, "Deleted " + result.count + " transactions");
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to delete transactions in batch");
            }
        }
    }

}
