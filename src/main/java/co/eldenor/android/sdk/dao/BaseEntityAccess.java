/*
 * Gives one entity type a data-access layer over a content provider. Every call builds a content
 * URI from an sdkUserId and the table name, queries through the ContentResolver, and maps each
 * cursor row into a fresh entity: init() creates the entity and the subclass's fromCursor fills
 * it. Projections and defaults come from subclass hooks on first use and are then cached in
 * fields. Lookups by a list of ids are split into batches whose size normalize sets, so each IN
 * clause stays under MAX_SQL_FN_ARGS; the rows go into an insertion-ordered map keyed by the first
 * projected column. Helpers also convert cursor values to tri-state booleans, UTC text timestamps
 * and bitmaps.
 */
package co.eldenor.android.sdk.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import co.eldenor.android.orm.BaseEntityAccessor;
import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.orm.annotation.Orm;
import co.eldenor.android.sdk.dao.extractor.ResultExtractor;
import co.eldenor.android.sdk.database.EldeNorMessengerDbHelper;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.loaders.DefaultLoader;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiEntityLink;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Subclasses supply the row mapping (fromCursor), the projections and the defaults; everything
 * else here works generically on entity type E and table mTable.
 */
@Orm
public abstract class BaseEntityAccess<E> implements BaseEntityAccessor {

    private static final String TAG = BaseEntityAccess.class.getName();

    /**
     * Number of placeholders precomputed in QMS, so getQuestionMarks only works for counts from 1
     * up to this value.
     */
    protected static final int MAX_SQL_BINDINGS = 999;

    /**
     * Upper bound on keys bound in a single batched IN query; the batch loops derive their sizes
     * from it and the query overloads guard against exceeding it.
     */
    protected static final int MAX_SQL_FN_ARGS = 100;

    protected static final boolean BATCH_VIA_OR = false;

    /**
     * One SimpleDateFormat shared by every instance; SimpleDateFormat is not thread-safe, so
     * asText and asTimestamp lock on it before using it.
     */
    private final static DateFormat TIMESTAMP_FORMAT = createISODateFormat();
    /**
     * Built once at class load with 999 comma-separated placeholders (1997 characters), so later
     * calls take a substring instead of building a new string.
     */
    private final static String QMS = generateQuestionMarks(MAX_SQL_BINDINGS);

    /**
     * Rounds a batch size down so that only a few distinct placeholder counts occur: 0–10 stay as
     * they are, 11–100 drop to a multiple of 10 (86 → 80), 101–900 drop to a multiple of 100 (347
     * → 300), and anything above 900 becomes 900. Because the loops normalize the remainder too, a
     * remainder of 45 is taken as 40 and then 5.
     */
    private static int normalize(int size) {
        if (size <= 10) {
            return size;
        }
        if (size <= 100) {
            return size - (size % 10);
        }
        if (size > 900) {
            return 900;
        }
        return size - (size % 100);
    }

    /**
     * Writes millisecond precision and a numeric offset; with the zone fixed to UTC, the offset is
     * always +0000. Locale.US keeps the digits ASCII whatever the device locale.
     */
    private static DateFormat createISODateFormat() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Produces n placeholders joined by commas, e.g. n=3 gives "?,?,?"; n of 0 or less gives an
     * empty string.
     */
    private static String generateQuestionMarks(int n) {
        StringBuilder sb = new StringBuilder(n > 0 ? "?" : "");
        for (int i = n - 1; i > 0; --i) {
            sb.append(",?");
        }
        return sb.toString();
    }

    //================================================================================
    //region Entity lifecycle
    //================================================================================

    public static String getQuestionMarks(int n) {
        // n placeholders take 2n−1 characters of QMS, e.g. n=3 gives substring(0, 5) = "?,?,?".
        // Values of n above MAX_SQL_BINDINGS run past the end of QMS, and substring throws for
        // them.
        return n > 0 ? QMS.substring(0, (n * 2) - 1) : "";
    }

    /**
     * Inner class bound to this accessor: for every row it creates a new entity with init() and
     * fills it through the four-argument fromCursor, using the user id and link flag captured at
     * construction. collect queries with its projection.
     */
    public class EntityExtractor extends ResultExtractor<E> {

        private String sdkUserId;
        private boolean resolveLinks;

        public EntityExtractor(String sdkUserId, String[] projection, boolean resolveLinks) {
            super(projection);
            this.sdkUserId = sdkUserId;
            this.resolveLinks = resolveLinks;
        }

        @Override
        public E fromCursor(Cursor cursor) {
            return BaseEntityAccess.this.fromCursor(sdkUserId, BaseEntityAccess.this.init(), cursor, resolveLinks);
        }

    }

    /**
     * The check fails for any value other than exactly "base", including null.
     */
    public void requireBaseSdkUserId(String sdkUserId) {
        if (!"base".equals(sdkUserId)) {
            throw new IllegalArgumentException("Policy statements may only be bulkCreated in the global db");
        }
    }


    /**
     * Filled on the first getProjection call from initProjections and reused afterwards; reads and
     * the fill happen under the getProjection lock.
     */
    private Map<ProjectionKind, String[]> mProjections;
    /**
     * Cached result of initDefaults, built on the first getDefaults call.
     */
    private Map<String, Object> mDefaults;
    private Context mContext;
    private Class<E> mEntityClass;
    private String mTable;

    public BaseEntityAccess(Context context, Class<E> entityClass, String table) {
        mContext = context;
        mEntityClass = entityClass;
        mTable = table;
    }

    /**
     * Creates a blank entity by reflection, so E needs an accessible no-argument constructor; the
     * two checked reflection failures are rethrown unchecked.
     */
    public E init() {
        try {
            return mEntityClass.newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot init entity instance", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Cannot init entity instance", e);
        }
    }

    /**
     * The cached column map is ignored and links are always resolved.
     */
    public E fromCursor(String sdkUserId, E instance, Cursor cursor, Map<String, Integer> cachedMap) {
        return fromCursor(sdkUserId, instance, cursor, true);
    }

    /**
     * getAll and appendResults call this overload with a column-name-to-index map built from the
     * projection; by default the map is dropped, and only resolveLinks is passed on.
     */
    public E fromCursor(String sdkUserId, E instance, Cursor cursor, Map<String, Integer> cachedMap, boolean resolveLinks) {
        return fromCursor(sdkUserId, instance, cursor, resolveLinks);
    }

    /**
     * Receives a blank instance from init() and returns the populated entity; resolveLinks is
     * passed through from the public getters.
     */
    public abstract E fromCursor(String sdkUserId, E instance, Cursor cursor, boolean resolveLinks);

    public Context getContext() {
        return mContext;
    }

    public String getTable() {
        return mTable;
    }

    public Uri getContentUri(String sdkUserId) {
        return Uri.parse("content://" + EldeNorMessengerProvider.getAuthority() + "/" + sdkUserId + "/" + mTable);
    }

    public Uri getEntityUri(String sdkUserId, Long id) {
        // Local ids start at 1; null, zero and negative ids are rejected here before any URI is
        // built.
        if (id == null || id < 1) {
            throw new IllegalArgumentException("Illegal local id value: " + id);
        }
        return Uri.withAppendedPath(getContentUri(sdkUserId), id.toString());
    }

    //endregion


    //================================================================================
    //region Base for subclasses
    //================================================================================

    @Override
    public Map<String, Object> getDefaults() {
        // Built once and then returned as the same map object on every later call.
        if (mDefaults == null) {
            mDefaults = initDefaults();
        }
        return mDefaults;
    }

    public abstract Map<String, Object> initDefaults();

    @Override
    public String[] getDefaultProjection() {
        // The FULL projection kind also serves as the projection whenever a caller passes null.
        return getProjection(ProjectionKind.FULL);
    }

    @Override
    public abstract Map<ProjectionKind, String[]> initProjections();

    @Override
    public String getDefaultSortOrder() {
        return "_id ASC";
    }

    /**
     * Adds a substring match on column to an existing selection and arguments; a blank query
     * returns the input pair unchanged. Example: ("status=?", ["1"]) with column "name" and query
     * "ab" gives ("status=? AND (name LIKE ?)", ["1", "%ab%"]). An empty selection gives just
     * "name LIKE ?".
     */
    public Pair<String, String[]> appendSearchArgs(Pair<String, String[]> sw, String column, String query) {
        if (StringUtils.isBlank(query)) {
            return sw;
        }
        String[] args = sw.second;
        String selection = sw.first;
        String fragment = column + " LIKE ?";
        selection = !StringUtils.isBlank(selection) ? (selection + " AND (" + fragment + ")") : fragment;
        args = DatabaseUtils.appendSelectionArgs(args, new String[]{"%" + query + "%"});
        return new Pair<>(selection, args);
    }

    //endregion

    //================================================================================
    //region Projections
    //================================================================================

    public synchronized String[] getProjection(ProjectionKind key) {
        // Synchronized so that initProjections runs once and callers see the finished map; a kind
        // that initProjections did not supply throws instead of returning null.
        if (mProjections == null) {
            mProjections = initProjections();
        }
        String[] projection = mProjections.get(key);
        if (projection == null) {
            throw new IllegalArgumentException("Invalid projection key: " + key);
        }
        return projection;
    }

    //endregion

    //================================================================================
    //region Entity accessors
    //================================================================================

    public ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    public String getRefSuffix(String sdkUserId) {
        // Builds ":<table>:<incarnation>" from the incarnation stored for this user; without one,
        // no ref can be formed and the method throws.
        String suffix = EldeNorMessengerDbHelper.getIncarnation(sdkUserId);
        if (suffix == null) {
            throw new RuntimeException("Unable to generate ref suffix");
        }
        return ":" + getTable() + ":" + suffix;
    }

    public String getRef(Long localId, String sdkUserId) {
        // Argument order tells the two getRef overloads apart: this one appends the raw sdkUserId
        // to the id with no table suffix, while getRef(String, Long) appends getRefSuffix. Both
        // return null for null or non-positive ids.
        if (localId != null && localId >= 1) {
            return localId + sdkUserId;
        } else {
            return null;
        }
    }

    public String getRef(String sdkUserId, Long localId) {
        if (localId != null && localId >= 1) {
            return localId + getRefSuffix(sdkUserId);
        } else {
            return null;
        }
    }

    /**
     * Same format as getRef(String, Long), but throws instead of returning null for a missing or
     * non-positive id.
     */
    public String getRefOrThrow(String sdkUserId, Long localId) {
        if (localId == null || localId < 1) {
            throw new IllegalArgumentException("Illegal local id value: " + localId);
        }
        return localId + getRefSuffix(sdkUserId);
    }

    public Long localIdFromRef(String ref) {
        // A null ref gives null; any other ref is parsed by ApiEntityUtils.extractLocalId.
        return ref == null ? null : ApiEntityUtils.extractLocalId(ref);
    }

    public Long getPositiveLong(Cursor cursor, String columnName) {
        // Treats zero and negative values like a missing column, so callers get either a valid
        // local id or null.
        Long value = getLong(cursor, columnName);
        return (value != null && value <= 0) ? null : value;
    }

    public Integer getInt(Cursor cursor, String columnName) {
        // getColumnIndex returns -1 for a column absent from the projection; these getters then
        // return null rather than throwing, so one mapping can serve narrower projections.
        int column = cursor.getColumnIndex(columnName);
        return column == -1 ? null : cursor.getInt(column);
    }

    public Long getLong(Cursor cursor, String columnName) {
        int column = cursor.getColumnIndex(columnName);
        return column == -1 ? null : cursor.getLong(column);
    }

    public String getString(Cursor cursor, String columnName) {
        int column = cursor.getColumnIndex(columnName);
        return column == -1 ? null : cursor.getString(column);
    }

    public Boolean getBoolean(Cursor cursor, String columnName) {
        int column = cursor.getColumnIndex(columnName);
        // Decodes the tri-state integer encoding through asBoolean.
        return column == -1 ? null : asBoolean(cursor.getInt(column));
    }

    public Date getTimestamp(Cursor cursor, String columnName) {
        // Timestamps are stored as text in TIMESTAMP_FORMAT; a value that does not parse throws
        // IllegalArgumentException through asTimestamp.
        return asTimestamp(getString(cursor, columnName));
    }

    public byte[] getBytes(Cursor cursor, String columnName) {
        int column = cursor.getColumnIndex(columnName);
        // An absent column and a blob too large to load both end in null; running out of memory is
        // only logged.
        if (column != -1) {
            try {
                return cursor.getBlob(column);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Ran out of memory while getting blob from cursor", e);
            }
        }
        return null;
    }

    public Bitmap getBitmap(Cursor cursor, String columnName) {
        return asBitmap(getBytes(cursor, columnName));
    }

    public int asInteger(Boolean value) {
        // Tri-state encoding: null → 0, true → 1, false → -1. asBoolean reverses it (0 → null,
        // positive → true, negative → false), so false is stored as -1 and 0 means unset.
        return value == null ? 0 : (value ? 1 : -1);
    }

    public Boolean asBoolean(int value) {
        return value == 0 ? null : (value > 0);
    }

    public static String asText(Date date) {
        if (date == null) {
            return null;
        }
        // Holds the shared format's lock while formatting, because the instance is static and
        // shared across threads.
        synchronized (TIMESTAMP_FORMAT) {
            return TIMESTAMP_FORMAT.format(date);
        }
    }

    public Date asTimestamp(String value) {
        // Null and blank text both mean "no timestamp" rather than a parse failure.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            synchronized (TIMESTAMP_FORMAT) {
                return TIMESTAMP_FORMAT.parse(value);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("Failed to parse value as a timestamp", e);
        }
    }

    public Bitmap asBitmap(byte[] value) {
        if (value == null) {
            return null;
        }
        try {
            // BitmapFactory returns null for bytes it cannot decode; running out of memory is
            // logged and also yields null.
            return BitmapFactory.decodeByteArray(value, 0, value.length);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Ran out of memory while decoding bitmap as a byte array", e);
        }
        return null;
    }

    /**
     * Hook for subclasses to load child data; the default returns parent unchanged, and get calls
     * it only when resolveDependencies is true.
     */
    public E loadNested(String sdkUserId, E parent, boolean resolveLinks) {
        return parent;
    }

    public E get(String sdkUserId, Long id) {
        // Shorthand that resolves links but not nested dependencies.
        return get(sdkUserId, id, false, true);
    }

    public E get(String sdkUserId, Long id, boolean resolveDependencies, boolean resolveLinks) {
        // A null id returns null, but a zero or negative id reaches getEntityUri and throws.
        if (id == null) {
            return null;
        }
        Uri modelUri = getEntityUri(sdkUserId, id);
        String[] projection = getDefaultProjection();
        Cursor cursor = getContentResolver().query(modelUri, projection, null, null, null);
        try {
            // A null cursor and an empty result both count as not found; the finally block closes
            // the cursor on every path.
            if (cursor == null || !cursor.moveToFirst() || cursor.getCount() <= 0) {
                return null;
            }
            E instance = init();
            instance = fromCursor(sdkUserId, instance, cursor, resolveLinks);
            // Optionally resolve nested dependencies of the loaded entity.
            return resolveDependencies ? loadNested(sdkUserId, instance, resolveLinks) : instance;
        } finally {
            CursorUtils.safeClose(cursor);
        }
    }

    /**
     * Maps only the first matching row with links resolved; a null projection falls back to the
     * FULL projection.
     */
    public E getFirst(String sdkUserId, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            projection = getDefaultProjection();
        }
        Cursor cursor = getContentResolver().query(getContentUri(sdkUserId), projection, selection, selectionArgs, sortOrder);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                E instance = init();
                try {
                    return fromCursor(sdkUserId, instance, cursor, true);
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught during call to fromCursor()", e);
                }
            }
        } finally {
            CursorUtils.safeClose(cursor);
        }
        return null;
    }

    public Date getMinTimestamp(String sdkUserId, String sql_fn, String selection, String[] selectionArgs) {
        // sql_fn is inserted into the SQL as it stands. Values written by asText are all in UTC
        // with the same offset, so the text MIN and MAX follow time order. No matching row gives
        // null.
        String field = "MIN(" + sql_fn + ") AS min_ts";
        return asTimestamp(getFirstColumnValueAsString(sdkUserId, new String[]{field}, selection, selectionArgs));
    }

    public Date getMaxTimestamp(String sdkUserId, String sql_fn, String selection, String[] selectionArgs) {
        String field = "MAX(" + sql_fn + ") AS max_ts";
        return asTimestamp(getFirstColumnValueAsString(sdkUserId, new String[]{field}, selection, selectionArgs));
    }

    public long getCount(String sdkUserId, String selection, String[] selectionArgs) {
        // Returns 0 when the provider returns no cursor or no row.
        String field = "COUNT(1) AS matching_count";
        return getFirstColumnValueAsLong(sdkUserId, new String[]{field}, selection, selectionArgs);
    }

    public long getSum(String sdkUserId, String column, String selection, String[] selectionArgs) {
        // The column expression goes into the SQL as it stands; a missing cursor or row gives 0.
        String field = "SUM(" + column + ") AS matching_count";
        return getFirstColumnValueAsLong(sdkUserId, new String[]{field}, selection, selectionArgs);
    }

    public String getLastId(String sdkUserId, String selection, String[] selectionArgs) {
        String field = "MAX(oid) AS last_oid";
        return getFirstColumnValueAsString(sdkUserId, new String[]{field}, selection, selectionArgs);
    }

    /**
     * True as soon as one row matches; no column values are read.
     */
    public boolean hasData(String sdkUserId, String[] projection, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(getContentUri(sdkUserId), projection, selection, selectionArgs, null);
            if (cursor == null) {
                return false;
            }
            if (!cursor.moveToFirst()) {
                return false;
            }
            return true;
        } finally {
            CursorUtils.safeClose(cursor);
        }
    }

    /**
     * Reads column 0 of the first row, which is why the aggregate helpers above pass a
     * single-expression projection.
     */
    public long getFirstColumnValueAsLong(String sdkUserId, String[] projection, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(getContentUri(sdkUserId), projection, selection, selectionArgs, null);
            if (cursor == null) {
                return 0;
            }
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getLong(0);
        } finally {
            CursorUtils.safeClose(cursor);
        }
    }

    public String getFirstColumnValueAsString(String sdkUserId, String[] projection, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(getContentUri(sdkUserId), projection, selection, selectionArgs, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            CursorUtils.safeClose(cursor);
        }
    }

    /**
     * Joins the values' string forms straight into the SQL with no placeholders: ("_id", [3, 7])
     * gives "_id IN (3,7)", and an empty collection gives "_id IN ()".
     */
    public String inIdsSelection(String column, Collection values) {
        return column + " IN (" + TextUtils.join(",", values) + ")";
    }

    public List<E> getAll(String sdkUserId) {
        // Every row with the FULL projection, the provider's default order and links resolved.
        return getAll(sdkUserId, null, null, null, null, true);
    }

    public List<E> getAllIn(String sdkUserId, Collection<Long> ids, boolean resolveLinks) {
        return getAllIn(sdkUserId, "_id", ids, resolveLinks);
    }

    public List<E> getAllIn(String sdkUserId, String[] projection, String column, Collection<Long> ids, boolean resolveLinks) {
        // This guard matters: given an empty id collection, the batched getAll applies no id
        // filter and returns every row, while these wrappers return an empty list.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        } else {
            return getAll(sdkUserId, column, ids, projection, null, null, null, resolveLinks);
        }
    }

    public List<E> getAllIn(String sdkUserId, String column, Collection<Long> ids, boolean resolveLinks) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        } else {
            return getAll(sdkUserId, column, ids, null, null, null, null, resolveLinks);
        }
    }

    public List<E> getAllIn(String sdkUserId, String column, Collection<Long> ids, String selection, boolean resolveLinks) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        } else {
            return getAll(sdkUserId, column, ids, null, selection, null, null, resolveLinks);
        }
    }

    /**
     * Main single-query loader; a null projection means FULL. The cached map gives each projection
     * column its index for fromCursor, and every row gets its own init() instance. A null cursor
     * or no rows returns an empty, modifiable list.
     */
    public List<E> getAll(String sdkUserId, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean resolveLinks) {
        if (projection == null) {
            projection = getDefaultProjection();
        }
        List<E> results = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(getContentUri(sdkUserId), projection, selection, selectionArgs, sortOrder);
            if (cursor == null || !cursor.moveToFirst()) {
                return results;
            }
            Map<String, Integer> cachedMap = new HashMap<>();
            for (int i = 0; i < projection.length; i++) {
                cachedMap.put(projection[i], i);
            }
            do {
                results.add(fromCursor(sdkUserId, init(), cursor, cachedMap, resolveLinks));
            } while (cursor.moveToNext());
        } finally {
            CursorUtils.safeClose(cursor);
        }
        return results;
    }

    public List<E> getAll(String sdkUserId, String column, Collection<String> values, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            projection = getDefaultProjection();
        }
        // An empty value list means no id filter: the call returns all rows that match selection,
        // and only in this case is sortOrder applied.
        if (CollectionUtils.isEmpty(values)) {
            return getAll(sdkUserId, projection, selection, selectionArgs, sortOrder, false);
        }

        // Batch size is MAX_SQL_FN_ARGS minus a reserve of 10 and the caller's own argument count.
        // Example: 2 selection args give 88, normalized to 80; 205 values are then queried as
        // batches of 80, 80, 40 and 5. Batched queries here pass no sort order and map with
        // resolveLinks false.
        int sql_max = MAX_SQL_FN_ARGS;
        int used_by_selection = selectionArgs == null ? 0 : selectionArgs.length;
        int max_values = sql_max - (10 + used_by_selection);

        // Keyed by the long in column 0 (_id) so a row returned by two batches is kept once; the
        // map keeps the order in which rows first arrive.
        Map<Long, E> results = new LinkedHashMap<>();

        String[] keys = values.toArray(new String[values.size()]);
        int n = normalize(max_values);
        Cursor cursor;

        int i = 0;
        while (values.size() > i) {
            if (i + n > values.size()) {
                n = normalize(values.size() - i);
            }
            cursor = query(sdkUserId, column, Arrays.copyOfRange(keys, i, i + n), projection, selection, selectionArgs);
            appendResults(sdkUserId, cursor, projection, results, false);
            i += n;
        }
        return new ArrayList<>(results.values());
    }


    //endregion


    //================================================================================
    //region Local ID queries
    //================================================================================

    public List<E> getAll(String sdkUserId, String column, Collection<Long> ids, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean resolveLinks) {
        if (projection == null) {
            projection = getDefaultProjection();
        }
        // An empty id collection means no id filter, so the call returns all rows that match
        // selection.
        if (CollectionUtils.isEmpty(ids)) {
            return getAll(sdkUserId, projection, selection, selectionArgs, sortOrder, resolveLinks);
        }

        // Batches exactly as the string-valued getAll does, but passes sortOrder and resolveLinks
        // into each batch. Ordering therefore holds within a batch; across batches, rows appear in
        // batch order.
        int sql_max = MAX_SQL_FN_ARGS;
        int used_by_selection = selectionArgs == null ? 0 : selectionArgs.length;
        int max_ids = sql_max - (10 + used_by_selection);

        Map<Long, E> results = new LinkedHashMap<>();

        Long[] keys = ids.toArray(new Long[ids.size()]);
        int n = normalize(max_ids);
        Cursor cursor;

        int i = 0;
        while (ids.size() > i) {
            if (i + n > ids.size()) {
                n = normalize(ids.size() - i);
            }
            cursor = query(sdkUserId, column, Arrays.copyOfRange(keys, i, i + n), projection, selection, selectionArgs, sortOrder);
            appendResults(sdkUserId, cursor, projection, results, resolveLinks);
            i += n;
        }
        return new ArrayList<>(results.values());
    }

    /**
     * Streams results into a collector instead of building entities: the selector's ids go out in
     * normalized batches, with a selection sized for each batch and the argument slice from i to
     * i+nn. The reserve is the selector's own used-argument count, not the fixed 10 that getAll
     * uses. With no ids, a single query runs with getSelection(0).
     */
    public <D> void collect(String sdkUserId, SelectorByIds ids, String sortOrder, ResultExtractor<D> collector) {
        int n = ids.getIds().size();
        if (n > 0) {
            int max_ids = MAX_SQL_FN_ARGS - ids.getUsedArguments();
            int nn = normalize(max_ids);
            int i = 0;
            while (n > i) {
                if (i + nn > n) {
                    nn = normalize(n - i);
                }
                collector.append(query(sdkUserId, collector.getProjection(), ids.getSelection(nn), ids.getSelectionArgs(i, i + nn), sortOrder));
                i += nn;
            }
        } else {
            collector.append(query(sdkUserId, collector.getProjection(), ids.getSelection(0), ids.getSelectionArgs(0, 0), sortOrder));
        }
    }

    /**
     * Builds "column IN (?,…)" with one placeholder per key and binds the keys. Projection[0] must
     * be _id because appendResults reads column 0 as the row key. No sort order is passed.
     */
    private Cursor query(String sdkUserId, String column, String[] keys, String[] projection, String selection, String[] selectionArgs) {
        ArgUtils.check(keys.length <= MAX_SQL_FN_ARGS, "oids.length must be <= " + MAX_SQL_FN_ARGS);
        ArgUtils.check(projection != null && projection.length > 0, "projection can not be null or empty");
        ArgUtils.check("_id".equals(projection[0]), "only _id is supported as projection[0]");
        String selectionSQL = (new StringBuilder(column)).append(" IN (").append(getQuestionMarks(keys.length)).append(')').toString();
        return query(sdkUserId, selectionSQL, keys, projection, selection, selectionArgs, null);
    }

    /**
     * Long-id version of the keyed query: it converts the ids to string arguments and, unlike the
     * String overload, passes sortOrder through.
     */
    private Cursor query(String sdkUserId, String column, Long[] ids, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ArgUtils.check(ids.length <= MAX_SQL_FN_ARGS, "localIds.length must be <= " + MAX_SQL_FN_ARGS);
        ArgUtils.check(projection != null && projection.length > 0, "projection can not be null or empty");
        ArgUtils.check("_id".equals(projection[0]), "only _id is supported as projection[0]");
        String selectionSQL = (new StringBuilder(column)).append(" IN (").append(getQuestionMarks(ids.length)).append(')').toString();
        return query(sdkUserId, selectionSQL, BaseApiEntityAccess.toSelectionArgs(ids), projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Plain query that still insists on _id first, since collect's cursors come through here.
     */
    private Cursor query(String sdkUserId, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ArgUtils.check(projection != null && projection.length > 0, "projection can not be null or empty");
        ArgUtils.check("_id".equals(projection[0]), "only _id is supported as projection[0]");
        return getContentResolver().query(getContentUri(sdkUserId), projection, selection, selectionArgs, sortOrder);
    }

    private Cursor queryViaOr(String sdkUserId, String column, String[] keys, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ArgUtils.check(keys.length < MAX_SQL_BINDINGS, "oids.length must be < " + MAX_SQL_BINDINGS);
        ArgUtils.check(projection != null && projection.length > 0, "projection can not be null or empty");
        ArgUtils.check("_id".equals(projection[0]), "only _id is supported as projection[0]");
        StringBuilder selectionSQL = new StringBuilder(column);
        int n = 0;
        while (keys.length > n * MAX_SQL_FN_ARGS) {
            int maxOidIndex = Math.min(n * MAX_SQL_FN_ARGS + MAX_SQL_FN_ARGS - 1, keys.length - 1);
            if (n > 0) {
                selectionSQL.append(" OR ").append(column);
            }
            selectionSQL.append(" IN (").append(getQuestionMarks(maxOidIndex - n * MAX_SQL_FN_ARGS)).append(')');
            ++n;
        }
        return query(sdkUserId, selectionSQL.toString(), keys, projection, selection, selectionArgs);
    }

    private Cursor queryViaOr(String sdkUserId, String column, Long[] ids, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ArgUtils.check(ids.length < MAX_SQL_BINDINGS, "localIds.length must be < " + MAX_SQL_BINDINGS);
        ArgUtils.check(projection != null && projection.length > 0, "projection can not be null or empty");
        ArgUtils.check("_id".equals(projection[0]), "only _id is supported as projection[0]");
        StringBuilder selectionSQL = new StringBuilder(column);
        int n = 0;
        while (ids.length > n * MAX_SQL_FN_ARGS) {
            int maxOidIndex = Math.min(n * MAX_SQL_FN_ARGS + MAX_SQL_FN_ARGS - 1, ids.length - 1);
            if (n > 0) {
                selectionSQL.append(" OR ").append(column);
            }
            selectionSQL.append(" IN (").append(getQuestionMarks(maxOidIndex - n * MAX_SQL_FN_ARGS)).append(')');
            ++n;
        }
        return query(sdkUserId, selectionSQL.toString(), BaseApiEntityAccess.toSelectionArgs(ids), projection, selection, selectionArgs, sortOrder);
    }

    private Cursor query(String sdkUserId, String selectionSQL, String[] selectionArgs, String[] projection, String extraSelection, String[] extraSelectionArgs, String sortOrder) {
        // The caller's selection comes first and its arguments go first, so each placeholder binds
        // in the order it appears. Example: extra "a=?" with ["x"] and keys [1, 2] give "(a=?) AND
        // (_id IN (?,?))" with ["x", "1", "2"].
        String selection = StringUtils.isBlank(extraSelection) ? selectionSQL : '(' + extraSelection + ") AND (" + selectionSQL + ")";
        if (extraSelectionArgs != null) {
            selectionArgs = DatabaseUtils.appendSelectionArgs(extraSelectionArgs, selectionArgs);
        }
        return getContentResolver().query(getContentUri(sdkUserId), projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Returns an open cursor over the whole table; the caller owns it and must close it.
     */
    public Cursor getCursor(String sdkUserId) {
        return getCursor(sdkUserId, null, null, null, null);
    }

    public Cursor getCursorById(String sdkUserId, long id) {
        return getCursor(sdkUserId, null, EldeNorMessengerProvider.columnEq("_id"), EldeNorMessengerProvider.idAsArgs(id), null);
    }

    /**
     * Resolves through EldeNorOrm.context() rather than this accessor's own context; a null
     * projection means FULL.
     */
    public Cursor getCursor(String sdkUserId, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Uri uri = getContentUri(sdkUserId);
        projection = projection == null ? getDefaultProjection() : projection;
        return EldeNorOrm.context().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public DefaultLoader getCursorLoader(Context context, String sdkUserId, String[] projection, String selection, String[] selectionArgs, String order) {
        return getCursorLoader(context, sdkUserId, projection, selection, selectionArgs, order, null);
    }

    /**
     * The limit is appended to the sort order, since the loader has no separate limit argument:
     * order "_id ASC" with limit "20" becomes "_id ASC LIMIT 20".
     */
    public DefaultLoader getCursorLoader(Context context, String sdkUserId, String[] projection, String selection, String[] selectionArgs, String order, String limit) {
        Uri uri = getContentUri(sdkUserId);
        projection = projection == null ? getDefaultProjection() : projection;
        if (limit != null) {
            order = order + " LIMIT " + limit;
        }
        return new DefaultLoader(context, uri, projection, selection, selectionArgs, order);
    }

    @Override
    public void fixTimestamps(String sdkUserId) {
        // Invokes the provider's "fix_timestamps" call on the authority, passing this table's
        // content URI for the user as the string argument.
        Uri authority = Uri.parse("content://" + EldeNorMessengerProvider.getAuthority());
        String mimeType = getContentUri(sdkUserId).toString();
        getContentResolver().call(authority, "fix_timestamps", mimeType, null);
    }

    @Override
    public boolean hasDuplicates(String sdkUserId) {
        Uri authority = Uri.parse("content://" + EldeNorMessengerProvider.getAuthority());
        String mimeType = getContentUri(sdkUserId).toString();
        // Only a non-null bundle whose "result" flag is true counts as duplicates; a missing
        // bundle means false.
        Bundle result = getContentResolver().call(authority, "has_duplicates", mimeType, null);
        return result != null && result.getBoolean("result");
    }

    /**
     * Closes the cursor in every case. Each row's key is the long in column 0; ids already in the
     * map are skipped, so the first batch that returns a row keeps it and later copies are not
     * mapped again.
     */
    private void appendResults(String sdkUserId, Cursor cursor, String[] projection, Map<Long, E> results, boolean resolveLinks) {
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            Map<String, Integer> cachedMap = new HashMap<>();
            for (int i = 0; i < projection.length; i++) {
                cachedMap.put(projection[i], i);
            }
            do {
                Long id = cursor.getLong(0);
                if (!results.containsKey(id)) {
                    results.put(id, fromCursor(sdkUserId, init(), cursor, cachedMap, resolveLinks));
                }
            } while (cursor.moveToNext());
        } finally {
            CursorUtils.safeClose(cursor);
        }
    }

    public static boolean sameByRef(ApiEntityLink p1, ApiEntityLink p2) {
        // Two links match only when both exist, both refs are non-blank and the refs are equal;
        // two null links or two blank refs are not considered the same.
        return p1 != null && p2 != null && !StringUtils.isBlank(p1.getRef()) && !StringUtils.isBlank(p2.getRef()) && p1.getRef().equals(p2.getRef());
    }

    //endregion

}
