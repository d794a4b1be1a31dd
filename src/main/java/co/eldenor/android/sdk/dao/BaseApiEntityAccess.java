/*
 * Keeps locally stored copies of server entities in step with a content provider: it maps server
 * object ids (oid) to local row ids, and it inserts, updates, deletes and reads rows. Single saves
 * go through localId, then create or update, then a re-read with get. List saves split the input
 * into new and known entities, bulk-insert the new ones in batches of 50 first, then apply updates
 * as provider batch operations. The oid-to-local-id cache in mLocalIdMap is shared by all of these
 * paths and is pruned on delete and wipeCache. Subclasses convert to and from the parent type P
 * and can hook into the no-op lifecycle callbacks at the end.
 */
package co.eldenor.android.sdk.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.orm.ServerEntityAccessor;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.exception.TransactionUpdateException;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base data-access class pairing a locally stored entity type E with its server-side parent type
 * P, so that single and list converters, reference lookups and lifecycle hooks share one
 * implementation.
 */
public abstract class BaseApiEntityAccess<E extends ApiEntity & LocallyStored, P extends ApiEntity>
    extends BaseEntityAccess<E> implements ServerEntityAccessor<E, P> {

  private static final String TAG = "BaseApiEntityAccess";

  /**
   * Cache from "sdkUserId.oid" to local row id. It is created lazily on the first lookup, filled
   * only from database hits in localId and localIds, and pruned by wipeCache, delete and destroy
   * operations in bulkUpdate.
   */
  private Map<String, Long> mLocalIdMap;

  public BaseApiEntityAccess(Context context, Class<E> cls, String sdkUserId) {
    super(context, cls, sdkUserId);
  }

  // --------------------------------------------------------------
  // Lifecycle
  // --------------------------------------------------------------
  @Override
  public E fromCursor(String sdkUserId, E obj, Cursor cursor, boolean selectNested) {
    // Fills the server id, a ref built from the positive _id, and both timestamps; the
    // selectNested argument is not read here.
    obj.setId(getString(cursor, "oid"));

    Long id = getPositiveLong(cursor, "_id");
    String ref = getRef(sdkUserId, id);
    obj.setRef(ref);

    obj.setCreatedAt(getTimestamp(cursor, "created_at"));
    obj.setUpdatedAt(getTimestamp(cursor, "updated_at"));

    return obj;
  }

  /**
   * Same mapping as fromCursor but for links, and it uses getRefOrThrow, so a row whose _id cannot
   * form a ref fails instead of yielding a link without a ref.
   */
  private ApiEntityLink<P> linkFromCursor(String sdkUserId, ApiEntityLink<P> obj, Cursor cursor) {
    obj.setId(getString(cursor, "oid"));

    Long id = getPositiveLong(cursor, "_id");
    String ref = getRefOrThrow(sdkUserId, id);
    obj.setRef(ref);

    obj.setCreatedAt(getTimestamp(cursor, "created_at"));
    obj.setUpdatedAt(getTimestamp(cursor, "updated_at"));

    return obj;
  }

  // --------------------------------------------------------------
  // ContentValues / Cursor conversion
  // --------------------------------------------------------------
  public ContentValues toContentValues(String sdkUserId, E obj, ContentValues values) {
    // Only non-null fields are written, so an update through these values leaves the other columns
    // unchanged. For example, an entity with a ref and an oid but no timestamps produces just _id
    // and oid.
    Long id = localIdFromEntityRef(obj);
    if (id != null) {
      values.put("_id", id);
    }

    if (obj.getCreatedAt() != null) {
      values.put("created_at", asText(obj.getCreatedAt()));
    }

    if (obj.getUpdatedAt() != null) {
      values.put("updated_at", asText(obj.getUpdatedAt()));
    }

    if (obj.getId() != null) {
      values.put("oid", obj.getId());
    }

    return values;
  }

  /**
   * Null-tolerant: returns null for a null entity or a missing ref, and otherwise parses the local
   * id out of the ref.
   */
  private Long localIdFromEntityRef(ApiEntity obj) {
    return obj == null || obj.getRef() == null ? null : localIdFromRef(obj.getRef());
  }

  // --------------------------------------------------------------
  // Server Object Reference Handling / Cache Management
  // --------------------------------------------------------------
  @Override
  public void wipeCache() {
    // Clears entries for every user but keeps the map instance, so later lookups reuse it.
    if (mLocalIdMap != null) {
      mLocalIdMap.clear();
    }
  }

  @Override
  public void wipeCache(String sdkUserId) {
    // Removes each cache entry whose key starts with the given user id, since keys are built as
    // "sdkUserId.oid".
    if (mLocalIdMap == null) {
      return;
    }

    Iterator<Map.Entry<String, Long>> iter = mLocalIdMap.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, Long> entry = iter.next();
      if (entry.getKey().startsWith(sdkUserId)) {
        iter.remove();
      }
    }
  }

  /**
   * Gives each parent object that has a server id but no ref a ref built from its local id;
   * objects that already carry a ref are left alone.
   */
  public void updateRefs(String sdkUserId, Collection<P> objs) {
    if (objs == null || objs.isEmpty()) {
      return;
    }

    // The user-specific suffix is computed once and reused for every object in the loop.
    String suffix = getRefSuffix(sdkUserId);

    for (P obj : objs) {
      if (obj.getRef() == null && obj.getId() != null) {
        // This overload queries the database on a cache miss, so each unresolved object may cost
        // one query.
        Long localId = localId(sdkUserId, obj);
        String ref = getRef(localId, suffix);
        obj.setRef(ref);
      }
    }
  }

  /**
   * Resolves many oids at once and returns oid to local id only for those found, in the iteration
   * order of the input set. Blank oids are skipped, and with queryDb false only cached ids come
   * back.
   */
  public Map<String, Long> localIds(String sdkUserId, Set<String> oids, boolean queryDb) {
    if (oids == null || oids.isEmpty()) {
      return Collections.emptyMap();
    }

    ArgUtils.notBlank(sdkUserId, "sdkUserId");

    Map<String, Long> ids = new LinkedHashMap<>();

    for (String oid : oids) {
      if (StringUtils.isBlank(oid)) {
        continue;
      }

      // Same key format as localId and wipeCache, so the cache entries are shared across these
      // methods.
      String key = sdkUserId + "." + oid;

      Long localId;

      // On first use the map is created empty, so the cache read is skipped and the lookup falls
      // straight to the database.
      if (mLocalIdMap == null) {
        mLocalIdMap = new HashMap<String, Long>();
      } else {
        localId = mLocalIdMap.get(key);
        if (localId != null) {
          ids.put(oid, localId);
          continue;
        }
      }

      if (queryDb) {
        localId = serverToLocal(sdkUserId, oid);

        // Only hits are cached; a missing oid is queried again on every later call.
        if (localId != null) {
          mLocalIdMap.put(key, localId);
          ids.put(oid, localId);
        }
      }
    }

    // The result is read-only; callers must copy it to change it.
    return Collections.unmodifiableMap(ids);
  }

  /**
   * Convenience form that falls back to the database when the cache has no entry.
   */
  public Long localId(String sdkUserId, ApiEntity obj) {
    return localId(sdkUserId, obj, true);
  }

  /**
   * Resolution order: the entity's own local id for this table, then null for a blank oid, then
   * the cache, then a database query whose hit is cached. Returns null when none of these yields
   * an id.
   */
  public Long localId(String sdkUserId, ApiEntity obj, boolean queryDb) {
    if (obj == null) {
      return null;
    }

    Long localId = ApiEntityUtils.getLocalId(obj, getTable());
    if (localId != null) {
      return localId;
    }

    if (StringUtils.isBlank(obj.getId())) {
      return null;
    }

    ArgUtils.notBlank(sdkUserId, "sdkUserId");
    String key = sdkUserId + "." + obj.getId();

    // Lazy creation of the cache; the first lookup for any user never reads it.
    if (mLocalIdMap == null) {
      mLocalIdMap = new HashMap<String, Long>();
    } else {
      localId = mLocalIdMap.get(key);
      if (localId != null) {
        return localId;
      }
    }

    if (queryDb) {
      localId = serverToLocal(sdkUserId, obj.getId());
      if (localId != null) {
        mLocalIdMap.put(key, localId);
      }
    }

    return localId;
  }

  // --------------------------------------------------------------
  // Saving / Updating
  // --------------------------------------------------------------

  /**
   * Method for saving a sync-domain entity instance entering the system. If the
   * entity is already known to the local system it will be updated; Otherwise,
   * a new record(s) based on the content in the object will be created.
   *
   * @param obj     - the object to create or update
   * @return an instantiation of the saved object
   */
  public E save(String sdkUserId, E obj) {
    return save(sdkUserId, obj, false, false, true);
  }

  public E save(String sdkUserId, E obj, boolean updateOnly, boolean greedy, boolean lazy) {
    if (obj == null) {
      Log.w(TAG, "Save called with null entity");
      return null;
    }

    // Queries the database if needed, because the choice between create and update depends on
    // whether a row with this oid exists.
    Long localId = localId(sdkUserId, obj);

    // Unknown entity: a destroy flag or updateOnly means there is nothing to create, so null is
    // returned without touching the provider.
    if (localId == null) {
      if (Boolean.TRUE.equals(obj.getDestroy())) {
        Log.d(TAG, "Refusing to create entity because entity.destroy is true");
        return null;
      }
      if (updateOnly) {
        Log.w(TAG, "Refusing to create entity because updateOnly argument is true");
        return null;
      }
      return create(sdkUserId, obj, greedy, lazy);
    } else {
      // update needs the ref to build the row URI, so it is filled in from the resolved local id
      // first.
      if (obj.getRef() == null) {
        String ref = getRefOrThrow(sdkUserId, localId);
        obj.setRef(ref);
      }
      if (Boolean.TRUE.equals(obj.getDestroy())) {
        // A destroy flag deletes the row only when the subclass opts in; otherwise the flag is
        // logged and the entity is updated like any other.
        if (isDestroyOnUpdateSupported()) {
          delete(sdkUserId, obj);
          return null;
        } else {
          Log.d(TAG, "Ignoring destroy-on-update for table " + getTable());
        }
      }
      update(sdkUserId, obj, greedy, null, null);
      // Re-reads the row so the caller gets the stored state, including nested data when greedy is
      // true.
      return get(sdkUserId, localId, greedy, lazy);
    }
  }

  /**
   * @return number of entities created or updated
   */
  public int save(String sdkUserId, List<E> objs) {
    return save(sdkUserId, objs, false);
  }

  /**
   * Can be thought of as the "bulk upsert" method.
   *
   * @return number of entities created or updated
   */
  public int save(String sdkUserId, List<E> objs, boolean updateOnly) {
    // Returns 0 for null or empty input without touching the provider.
    if (CollectionUtils.isEmpty(objs)) {
      return 0;
    }

    int updatesCount = 0;

    // With updateOnly, the split is skipped and every entity goes to bulkUpdate, which drops those
    // that have no local row.
    if (!updateOnly) {
      List<E> toCreate = new ArrayList<>();
      List<E> forUpdate = new ArrayList<>();

      splitEntities(sdkUserId, objs, toCreate, forUpdate);

      if (toCreate.size() > 0) {
        // Creates run in chunks of 50, for example 120 entities give sublists 0 to 50, 50 to 100
        // and 100 to 120, and the loop stops at i = 3 because 150 is past the size.
        final int BATCH_SIZE = 50;
        for (int i = 0; toCreate.size() > i * BATCH_SIZE; i++) {
          updatesCount +=
              bulkCreate(sdkUserId, toCreate.subList(i * BATCH_SIZE, Math.min(
                  (i * BATCH_SIZE) + BATCH_SIZE, toCreate.size())));
        }
      }

      // Creates must finish before updates: later duplicates of a newly created oid are routed to
      // forUpdate and only find their local row once bulkCreate has inserted it.
      objs = forUpdate;
    }

    // Same 50-item chunking as above; the count adds rows reported by each bulkUpdate batch.
    if (CollectionUtils.isNotEmpty(objs)) {
      final int BATCH_SIZE = 50;
      for (int i = 0; objs.size() > i * BATCH_SIZE; i++) {
        updatesCount +=
            bulkUpdate(sdkUserId, objs.subList(i * BATCH_SIZE, Math.min(
                (i * BATCH_SIZE) + BATCH_SIZE, objs.size())));
      }
    }

    return updatesCount;
  }

  private void splitEntities(String sdkUserId, List<E> input, List<E> toCreate, List<E> forUpdate) {
    // A single entity is resolved with one direct lookup; larger lists use one IN query per 100
    // oids.
    if (input.size() <= 1) {
      sequentialSplitEntities(sdkUserId, input, toCreate, forUpdate);
    } else {
      batchSplitEntities(sdkUserId, input, toCreate, forUpdate);
    }
  }

  /**
   * Sorts entities by an oid lookup per entity: unknown and not destroyed go to toCreate, known
   * ones get a ref and go to forUpdate, and unknown destroyed ones are only counted.
   */
  private int sequentialSplitEntities(String sdkUserId, List<E> input, List<E> toCreate, List<E> forUpdate) {
    int updatesUpdate = 0;

    for (E obj : input) {
      Long localId = localId(sdkUserId, obj);

      if (localId == null) {
        if (Boolean.TRUE.equals(obj.getDestroy())) {
          updatesUpdate++;
        } else {
          toCreate.add(obj);
        }
      } else {
        if (obj.getRef() == null) {
          String ref = getRefOrThrow(sdkUserId, localId);
          obj.setRef(ref);
        }
        forUpdate.add(obj);
      }
    }

    return updatesUpdate;
  }

  /**
   * Two passes. The first resolves local ids from the entity or cache only (no query) and groups
   * the unresolved ones by oid. One batched lookup then sets refs on all matches, and the second
   * pass sorts every entity by whether it now has a ref.
   */
  private int batchSplitEntities(String sdkUserId, List<E> input, List<E> toCreate, List<E> forUpdate) {
    Map<String, List<E>> toLookUp = new LinkedHashMap<>();
    int updatesCount = 0;

    for (E obj : input) {
      // queryDb is false here so the database is hit only by the batched lookUpLocalIds call
      // below.
      Long localId = localId(sdkUserId, obj, false);

      if (localId != null) {
        if (obj.getRef() == null) {
          String ref = getRefOrThrow(sdkUserId, localId);
          obj.setRef(ref);
        }
      } else if (!StringUtils.isBlank(obj.getId())) {
        // Several input entities may share one oid; all of them are kept so the lookup can set the
        // same ref on each.
        if (!toLookUp.containsKey(obj.getId())) {
          toLookUp.put(obj.getId(), new ArrayList<E>());
        }
        toLookUp.get(obj.getId()).add(obj);
      } else {
        Log.w(TAG, "Unable to split entity without local id or oid");
      }
    }

    // Sets refs in place on every entity in toLookUp whose oid already has a local row.
    lookUpLocalIds(sdkUserId, toLookUp);

    Set<String> createdOids = new LinkedHashSet<>();

    for (E obj : input) {
      final String oid = obj.getId();

      // A ref at this point means the row exists, either from the first pass or from the batched
      // lookup.
      if (obj.getRef() != null) {
        forUpdate.add(obj);
      } else {
        if (Boolean.TRUE.equals(obj.getDestroy())) {
          updatesCount++;
        } else if (oid != null && createdOids.contains(oid)) {
          forUpdate.add(obj);
        } else {
          toCreate.add(obj);
        }
      }

      // Every oid seen is recorded, whichever list its entity went to.
      if (oid != null) {
        createdOids.add(oid);
      }
    }

    return updatesCount;
  }

  private void lookUpLocalIds(String sdkUserId, Map<String, List<E>> map) {
    if (map.isEmpty()) {
      return;
    }

    // Keys are copied to an array so they can be sliced into fixed-size chunks.
    String[] hashKeys = map.keySet().toArray(new String[map.keySet().size()]);

    // The number of entities looked up in a single query
    final int BATCH_SIZE = 100;
    Cursor cursor = null;

    // For example, 250 oids give chunks 0 to 100, 100 to 200 and 200 to 250, which matches the
    // limit of 100 checked in queryLocalIds.
    for (int i = 0; map.size() > i * BATCH_SIZE; i++) {
      String[] subset = Arrays.copyOfRange(hashKeys, (i * BATCH_SIZE),
          Math.min((i * BATCH_SIZE) + BATCH_SIZE, map.size()));

      cursor = queryLocalIds(sdkUserId, subset);

      // This call closes the cursor, so each chunk's cursor is released before the next query.
      appendLocalIdLookUpResults(sdkUserId, cursor, map);
    }
  }

  private void appendLocalIdLookUpResults(String sdkUserId, Cursor cursor, Map<String, List<E>> map) {
    try {
      if (cursor != null && cursor.moveToFirst()) {
        do {
          // Column 0 is _id and column 1 is oid, as set by the projection in queryLocalIds.
          Long localId = cursor.getLong(0);
          String hashKey = cursor.getString(1);
          String ref = getRefOrThrow(sdkUserId, localId);

          // The map is keyed by oid, so each returned row sets the same ref on every entity
          // sharing that oid.
          List<E> focus = map.get(hashKey);
          for (ApiEntity obj : focus) {
            obj.setRef(ref);
          }
        } while (cursor.moveToNext());
      }
    } finally {
      // Closed in finally so the cursor is released even when getRefOrThrow throws.
      CursorUtils.safeClose(cursor);
    }
  }

  /**
   * Fills server ids into links grouped by local id, querying at most 100 ids per provider call.
   */
  public void lookUpIds(String sdkUserId, Map<Long, List<ApiEntityLink<P>>> links) {
    if (links.isEmpty()) {
      return;
    }

    Long[] localIds = links.keySet().toArray(new Long[links.keySet().size()]);

    // The number of ids that we can look up in a single query
    final int ID_LOOKUP_BATCH_SIZE = 100;
    Cursor cursor = null;

    for (int i = 0; links.size() > i * ID_LOOKUP_BATCH_SIZE; i++) {
      // Avoid querying empty sets
      Long[] subset = Arrays.copyOfRange(localIds, (i * ID_LOOKUP_BATCH_SIZE),
          Math.min((i * ID_LOOKUP_BATCH_SIZE) + ID_LOOKUP_BATCH_SIZE, links.size()));

      cursor = queryIds(sdkUserId, subset);

      appendIdLookUpResults(sdkUserId, cursor, links);
    }
  }

  private void appendIdLookUpResults(String sdkUserId, Cursor cursor, Map<Long, List<ApiEntityLink<P>>> links) {
    try {
      if (cursor != null && cursor.moveToFirst()) {
        do {
          // Column order follows the projection of queryIds: _id, then oid.
          Long localId = cursor.getLong(0);
          String id = cursor.getString(1);
          String ref = getRefOrThrow(sdkUserId, localId);

          // Every link grouped under this local id receives the same server id.
          List<ApiEntityLink<P>> focus = links.get(localId);
          for (ApiEntityLink<P> link : focus) {
            link.setId(id);
          }
        } while (cursor.moveToNext());
      }
    } finally {
      CursorUtils.safeClose(cursor);
    }
  }

  /**
   * Inserts one row, sets the entity's ref from the new row id, and optionally saves nested data.
   * It then returns a fresh read of the row, or null when the provider returns no URI.
   */
  public E create(String sdkUserId, E obj, boolean greedy, boolean lazy) {
    ContentValues values = toContentValues(sdkUserId, obj, new ContentValues());

    onPreCreate(sdkUserId, obj, values, greedy);

    // Values may carry _id when the entity already has a ref, and onPreCreate may have changed
    // them before this insert.
    Uri uri = getContentResolver().insert(getContentUri(sdkUserId), values);
    if (uri != null) {
      Long id = EldeNorMessengerProvider.resourceId(uri);
      String ref = getRef(sdkUserId, id);
      obj.setRef(ref);

      if (greedy) {
        // Runs after setRef so nested saves can refer to the parent through its ref.
        saveNested(sdkUserId, obj);
      }

      E newObj = get(sdkUserId, localId(sdkUserId, obj), greedy, lazy);

      // The hook receives the re-read entity, not the input object.
      onPostCreate(sdkUserId, values, greedy, uri, newObj);

      return newObj;
    } else {
      Log.w(TAG, "Failed to create local entity record");
      return null;
    }
  }

  /**
   * Inserts all entities in one provider call. Nested data is not saved (greedy is false), and
   * refs are not set on the input objects.
   */
  public int bulkCreate(String sdkUserId, List<E> objs) {
    ContentValues[] values = new ContentValues[objs.size()];
    for (int i = 0; objs.size() > i; i++) {
      values[i] = toContentValues(sdkUserId, objs.get(i), new ContentValues());
      onPreCreate(sdkUserId, objs.get(i), values[i], false);
    }

    int rowsAffected = getContentResolver().bulkInsert(getContentUri(sdkUserId), values);
    // A count that differs from the array size returns 0, and onPostBulkCreate is then skipped.
    if (rowsAffected != objs.size()) {
      Log.w(TAG, "Number of inserted rows does not match bulkInsert array size");
      return 0;
    }

    onPostBulkCreate(sdkUserId, values);

    return rowsAffected;
  }

  public int update(String sdkUserId, E obj, boolean greedy) {
    return update(sdkUserId, obj, greedy, null, null);
  }

  /**
   * Needs a ref on the entity, because the target row URI is built from the local id parsed out of
   * it. The optional where clause and arguments are passed to the provider with that URI.
   */
  public int update(String sdkUserId, E obj, boolean greedy, String where, String[] selectionArgs) {
    Long localId = localIdFromEntityRef(obj);
    Uri uri = getEntityUri(sdkUserId, localId);

    ContentValues values = toContentValues(sdkUserId, obj, new ContentValues());

    onPreUpdate(sdkUserId, values, uri);

    int rowsAffected = getContentResolver().update(uri, values, where, selectionArgs);

    if (greedy) {
      // Rows written by nested saves count toward the result, so onPostUpdate also fires when only
      // nested data changed.
      rowsAffected += saveNested(sdkUserId, obj);
    }

    if (rowsAffected > 0) {
      onPostUpdate(sdkUserId, values, uri, rowsAffected);
    }

    return rowsAffected;
  }

  /**
   * Builds one batch operation per entity: entities without a local row are skipped, destroy flags
   * become deletes only when supported, and every other entity becomes an update of its row.
   */
  private int bulkUpdate(String sdkUserId, List<E> objs) {
    ArrayList<ContentProviderOperation> opList = new ArrayList<>();
    ArrayList<ContentValues> valuesList = new ArrayList<>();

    for (E obj : objs) {
      if (obj.getRef() == null) {
        Long localId = localId(sdkUserId, obj);

        if (localId == null) {
          Log.w(TAG, "Refusing to create entity during bulkApply");
          continue;
        } else {
          String ref = getRefOrThrow(sdkUserId, localId);
          obj.setRef(ref);
        }
      }

      if (Boolean.TRUE.equals(obj.getDestroy())) {
        if (isDestroyOnUpdateSupported()) {
          // The row is deleted through the entity's own local id, and its cache entry is removed
          // so later lookups do not return the deleted row.
          LocallyStored vtle = (LocallyStored) obj;
          opList.add(deleteOperationFor(sdkUserId, vtle.getLocalId()));
          if (mLocalIdMap != null) {
            mLocalIdMap.remove(sdkUserId + "." + obj.getId());
          }
        } else {
          Log.d(TAG, "Ignoring destroy-on-update for table " + getTable());
        }
      } else {
        final ContentValues values = toContentValues(sdkUserId, obj, new ContentValues());
        opList.add(updateOperationFor(sdkUserId, obj, values));
        // Only update values are collected, so onPostBulkUpdate never sees deleted entities.
        valuesList.add(values);
      }
    }

    return opList.isEmpty() ? 0 : doBulkUpdate(sdkUserId, opList, valuesList);
  }

  /**
   * Applies the same values to each listed local id as one batch; an empty collection returns 0
   * without a provider call.
   */
  public int bulkUpdate(String sdkUserId, Collection<Long> localIds, ContentValues values) {
    ArrayList<ContentProviderOperation> opList = new ArrayList<>();
    ArrayList<ContentValues> valuesList = new ArrayList<>();

    for (Long id : localIds) {
      opList.add(updateOperationFor(sdkUserId, id, values));
      valuesList.add(values);
    }

    return opList.isEmpty() ? 0 : doBulkUpdate(sdkUserId, opList, valuesList);
  }

  /**
   * Applies all operations in one applyBatch call and sums the counts of the results, deletes
   * included. Provider and batch failures are rethrown unchecked, and onPostBulkUpdate then does
   * not run.
   */
  private int doBulkUpdate(String sdkUserId, ArrayList<ContentProviderOperation> opList,
                           ArrayList<ContentValues> valuesList) {
    try {
      ContentProviderResult[] results =
          getContentResolver().applyBatch(EldeNorMessengerProvider.getAuthority(), opList);

      int updateCount = 0;
      for (ContentProviderResult result : results) {
        if (result.count != null) {
          updateCount += result.count;
        }
      }

      if (!valuesList.isEmpty()) {
        onPostBulkUpdate(sdkUserId, valuesList);
      }

      return updateCount;

    } catch (RemoteException | OperationApplicationException e) {
      throw new RuntimeException("Exception during call to applyBatch", e);
    }
  }

  public ContentProviderOperation updateOperationFor(String sdkUserId, E obj, ContentValues values) {
    return updateOperationFor(sdkUserId, localIdFromEntityRef(obj), values);
  }

  /**
   * onPreUpdate runs here, before the operation is built, so changes the hook makes to the values
   * go into the operation.
   */
  public ContentProviderOperation updateOperationFor(String sdkUserId, Long localId, ContentValues values) {
    Uri uri = getEntityUri(sdkUserId, localId);

    onPreUpdate(sdkUserId, values, uri);

    return ContentProviderOperation.newUpdate(uri)
        .withYieldAllowed(true)
        .withValues(values)
        .build();
  }

  /**
   * Deletes through the local id the entity holds, not through its ref or oid.
   */
  public int delete(String sdkUserId, E obj) {
    int rowsDeleted;

    LocallyStored vtle = (LocallyStored) obj;

    rowsDeleted = delete(sdkUserId, vtle.getLocalId());

    return rowsDeleted;
  }

  public int delete(String sdkUserId, Long localId) {
    Uri uri = getEntityUri(sdkUserId, localId);
    int rowsDeleted = getContentResolver().delete(uri, null, null);
    // Scans the whole cache and removes every key of this user that maps to the deleted id; the
    // dot in the prefix keeps the match to keys of this user id.
    if (mLocalIdMap != null) {
      Iterator<Map.Entry<String, Long>> iter = mLocalIdMap.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, Long> entry = iter.next();
        if (entry.getValue().equals(localId) && entry.getKey().startsWith(sdkUserId + ".")) {
          iter.remove();
        }
      }
    }
    return rowsDeleted;
  }

  /**
   * Yields are allowed between operations so a long batch need not hold the provider for its whole
   * run.
   */
  private ContentProviderOperation deleteOperationFor(String sdkUserId, Long localId) {
    Uri uri = getEntityUri(sdkUserId, localId);
    return ContentProviderOperation.newDelete(uri)
        .withYieldAllowed(true)
        .build();
  }

  // --------------------------------------------------------------
  // Entity Selection / Query
  // --------------------------------------------------------------

  public ApiEntityLink<P> getRawLink(Cursor cursor, String prefix) {
    int index = cursor.getColumnIndex(prefix);
    if (index == -1) {
      return null;
    }
    ApiEntityLink<P> link = new ApiEntityLink<>();
    link.setId(cursor.getString(index));
    return link;
  }

  /**
   * Builds a ref-only link for an entity that is already stored; a null entity or a missing ref
   * throws IllegalArgumentException.
   */
  public ApiEntityLink<P> getLink(P obj) {
    if (obj == null) {
      throw new IllegalArgumentException("Entity can not be null in getLink operation");
    }
    String ref = obj.getRef();
    if (ref == null) {
      throw new IllegalArgumentException("Entity _ref can not be null in getLink operation");
    }
    ApiEntityLink<P> link = new ApiEntityLink<>();
    link.setRef(ref);
    return link;
  }

  public ApiEntityLink<P> getLink(String sdkUserId, Long localId) {
    return getLink(sdkUserId, localId, true);
  }

  /**
   * With fetch false, a ref-only link is built without a query. Otherwise the row is read with the
   * LINK projection, and null is returned when no row has that _id.
   */
  public ApiEntityLink<P> getLink(String sdkUserId, Long localId, boolean fetch) {
    if (localId == null) {
      return null;
    }

    ApiEntityLink<P> link;
    Cursor cursor;

    if (!fetch) {
      link = new ApiEntityLink<>();
      link.setRef(getRefOrThrow(sdkUserId, localId));
      return link;
    } else {
      cursor =
          getCursor(sdkUserId, getProjection(ProjectionKind.LINK), EldeNorMessengerProvider.columnEq("_id"),
              EldeNorMessengerProvider.idAsArgs(localId), null);
    }

    try {
      if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
        link = new ApiEntityLink<>();

        return linkFromCursor(sdkUserId, link, cursor);
      } else {
        link = null;
      }
    } finally {
      CursorUtils.safeClose(cursor);
    }

    return link;
  }

  public E get(String sdkUserId, String oid) {
    return get(sdkUserId, oid, false);
  }

  public E get(String sdkUserId, String oid, boolean greedy) {
    return get(sdkUserId, oid, greedy, true);
  }

  /**
   * Looks the row up by server id, not by local id. Nested data is loaded only when greedy is
   * true, and lazy is passed to both fromCursor and loadNested.
   */
  public E get(String sdkUserId, String oid, boolean greedy, boolean lazy) {
    if (oid == null) {
      return null;
    }

    E obj;
    Cursor cursor = getContentResolver().query(getContentUri(sdkUserId),
        getDefaultProjection(), EldeNorMessengerProvider.columnEq("oid"),
        EldeNorMessengerProvider.oidAsArgs(oid), null);

    try {
      if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
        obj = init();

        obj = fromCursor(sdkUserId, obj, cursor, lazy);

        if (greedy) {
          obj = loadNested(sdkUserId, obj, lazy);
        }
      } else {
        obj = null;
      }
    } finally {
      CursorUtils.safeClose(cursor);
    }

    return obj;
  }

  /**
   * Reverse of serverToLocal: reads the oid column of the row at the given local id, and returns
   * null when the id is null or no row is found.
   */
  public String localToServer(String sdkUserId, Long localId) {
    if (localId == null) {
      return null;
    }

    String oid;
    Cursor cursor =
        getContentResolver().query(getEntityUri(sdkUserId, localId), new String[] {
            "oid"
        }, null,
            null, null);

    try {
      if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
        oid = getString(cursor, "oid");
      } else {
        oid = null;
      }
    } finally {
      CursorUtils.safeClose(cursor);
    }

    return oid;
  }

  /**
   * Does not consult the cache, and oid is checked with ArgUtils.notBlank before the query.
   * Returns null when no row has this oid.
   */
  public Long serverToLocal(String sdkUserId, String oid) {
    ArgUtils.notBlank(oid, "oid");

    Long localId;
    Cursor cursor = getContentResolver().query(getContentUri(sdkUserId), new String[] {
        "_id"
    },
        EldeNorMessengerProvider.columnEq("oid"), EldeNorMessengerProvider.oidAsArgs(oid), null);

    try {
      if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
        localId = getPositiveLong(cursor, "_id");
      } else {
        localId = null;
      }
    } finally {
      CursorUtils.safeClose(cursor);
    }

    return localId;
  }

  /**
   * Matches up to 100 oids with one IN clause, binding the oids as selection arguments.
   */
  private Cursor queryLocalIds(String sdkUserId, String[] subset) {
    ArgUtils.check(subset.length  <= 100, "oids.length must be <= 100");

    String[] projection = new String[] { "_id", "oid" };
    String inClause = getQuestionMarks(subset.length);
    return getContentResolver().query(getContentUri(sdkUserId), projection,
        "oid" + " IN (" + inClause + ")", subset, null);
  }

  /**
   * Splits the oids into groups of MAX_SQL_FN_ARGS, each its own IN clause, joined with OR, while
   * all values stay bound as selection arguments of one query.
   */
  private Cursor queryLocalIdsViaOr(String sdkUserId, String[] subset) {
    ArgUtils.check(subset.length < MAX_SQL_BINDINGS, "oids.length must be < " + MAX_SQL_BINDINGS);
    String[] projection = new String[] { "_id", "oid" };

    StringBuilder inClause = new StringBuilder("oid");

    for (int j = 0; subset.length > j * MAX_SQL_FN_ARGS; j++) {
      int endIndex = Math.min((j * MAX_SQL_FN_ARGS) + MAX_SQL_FN_ARGS - 1, subset.length - 1);
      if (j > 0) {
        inClause.append(" OR ").append("oid");
      }
      inClause.append(" IN (").append(getQuestionMarks(endIndex - (j * MAX_SQL_FN_ARGS))).append(")");
    }

    return getContentResolver().query(getContentUri(sdkUserId), projection, inClause.toString(),
        subset, null);
  }

  /**
   * Converts each Long to its decimal string at the same index, for example [5, 12] to ["5",
   * "12"].
   */
  public static String[] toSelectionArgs(Long[] subset) {
    String[] arr = new String[subset.length];

    for (int i = subset.length; i > 0; i--) {
      int index = i - 1;

      arr[index] = subset[index].toString();
    }

    return arr;
  }

  public static String[] toSelectionArgs(List<Long> subset) {
    String[] arr = new String[subset.size()];

    for (int i = subset.size(); i > 0; i--) {
      int index = i - 1;

      arr[index] = subset.get(index).toString();
    }

    return arr;
  }

  /**
   * Same as queryLocalIds but matches on _id, so the Long ids are converted to string selection
   * arguments.
   */
  private Cursor queryIds(String sdkUserId, Long[] subset) {
    ArgUtils.check(subset.length <= 100, "localIds.length must be <= 100");

    String[] projection = new String[] { "_id", "oid" };
    String inClause = getQuestionMarks(subset.length);
    return getContentResolver().query(getContentUri(sdkUserId), projection,
        "_id" + " IN (" + inClause + ")", toSelectionArgs(subset), null);
  }

  /**
   * OR-joined variant keyed on _id, split the same way as queryLocalIdsViaOr.
   */
  private Cursor queryIdsViaOr(String sdkUserId, Long[] localIds) {
    ArgUtils.check(localIds.length < MAX_SQL_BINDINGS, "localIds.length must be < " + MAX_SQL_BINDINGS);
    String[] projection = new String[] { "_id", "oid" };

    StringBuilder inClause = new StringBuilder("_id");

    for (int j = 0; localIds.length > j * MAX_SQL_FN_ARGS; j++) {
      int endIndex = Math.min((j * MAX_SQL_FN_ARGS) + MAX_SQL_FN_ARGS - 1, localIds.length - 1);
      if (j > 0) {
        inClause.append(" OR ").append("_id");
      }
      inClause.append(" IN (").append(getQuestionMarks(endIndex - (j * MAX_SQL_FN_ARGS))).append(")");
    }

    return getContentResolver().query(getContentUri(sdkUserId), projection, inClause.toString(),
        toSelectionArgs(localIds), null);
  }

  public List<ApiEntityLink<P>> resolveLinks(String sdkUserId, Map<Long, List<ApiEntityLink<P>>> orphanLinks) {
    // Fill in the server ids of the orphan links, then keep one link per local id
    lookUpIds(sdkUserId, orphanLinks);

    // Holds one link per local id; links lists that are empty are skipped.
    List<ApiEntityLink<P>> newLinks = new ArrayList<>(orphanLinks.size() + 1);

    for (Map.Entry<Long, List<ApiEntityLink<P>>> entry : orphanLinks.entrySet()) {
      if (!entry.getValue().isEmpty()) {
        ApiEntityLink<P> copy = new ApiEntityLink<>();
        // Only the first link of each group is copied, so the result has one entry per distinct
        // local id.
        copy.copyIdentityData(entry.getValue().get(0));
        newLinks.add(copy);
      }
    }

    return newLinks;
  }

  /**
   * True when a local value exists and differs from the server value, for example "a" against
   * null; a null local value is never reported as updated.
   */
  public boolean syncFieldUpdated(Object local, Object server) {
    return local != null && !local.equals(server);
  }

  /**
   * True only when the local value is missing and the server has one.
   */
  public boolean syncFieldSet(Object local, Object server) {
    return local == null && server != null;
  }

  // --------------------------------------------------------------
  // Entity Comparison / Batch Change Handling
  // --------------------------------------------------------------

  public List<E> dedupe(List<E> in) {
    // Null or empty input is returned as is, not copied.
    if (in == null || in.isEmpty()) {
      return in;
    }

    List<E> out = new ArrayList<>();
    Map<String, E> lookupTable = new HashMap<>();

    for (E e : in) {
      if (e == null) {
        continue;
      }

      // Entities without a server id cannot be matched, so all of them are kept.
      if (e.getId() == null) {
        out.add(e);
      } else {
        if (!lookupTable.containsKey(e.getId())) {
          out.add(e);
          lookupTable.put(e.getId(), e);
        } else {
          // A later duplicate is folded into the first one when merge accepts it; otherwise both
          // stay. For example, two entries for oid x with equal updatedAt give one entry, and
          // different updatedAt values give two.
          boolean merged = merge(lookupTable.get(e.getId()), e);

          if (!merged) {
            out.add(e);
          }
        }
      }
    }

    return out;
  }

  /**
   * @return true if 'b' has been merged into 'a'
   */
  public boolean merge(E a, E b) {
    // Merging needs both timestamps present and equal; fields of b other than the destroy flag are
    // not copied into a.
    boolean canMerge =
        a.getUpdatedAt() != null && b.getUpdatedAt() != null && a.getUpdatedAt().equals(
            b.getUpdatedAt());

    if (canMerge && Boolean.TRUE.equals(b.getDestroy())) {
      Log.d(TAG, "Merging destroy flag...");
      a.setDestroy(Boolean.TRUE);
    }

    return canMerge;
  }

  // --------------------------------------------------------------
  // Parent Converters and Base Class Conversion Implementations
  // --------------------------------------------------------------

  public List<E> fromParent(List<P> in) {
    // A null list gives null; each element, null or not, is passed to the single-object converter.
    if (in == null) {
      return null;
    } else {
      List<E> out = new ArrayList<>();

      for (P obj : in) {
        out.add(fromParent(obj));
      }

      return out;
    }
  }

  /**
   * Mirror of the list form of fromParent for the reverse direction.
   */
  public List<P> toParent(List<E> in) {
    if (in == null) {
      return null;
    } else {
      List<P> out = new ArrayList<>();

      for (E obj : in) {
        out.add(toParent(obj));
      }

      return out;
    }
  }

  @Override
  public abstract E fromParent(P model);

  @Override
  public abstract P toParent(E object);

  // --------------------------------------------------------------
  // Lifecycle Callbacks
  // --------------------------------------------------------------

  /**
   * Called before a new entity is inserted.
   */
  public void onPreCreate(String sdkUserId, E obj, ContentValues values, boolean greedy) {}

  /**
   * Called after a new entity was inserted.
   */
  public void onPostCreate(String sdkUserId, ContentValues values, boolean greedy, Uri uri,
                           E obj) {}

  /**
   * Called after entities were bulk inserted.
   */
  public void onPostBulkCreate(String sdkUserId, ContentValues[] values) {}

  /**
   * Called before an entity row is updated, either directly or as part of a batch operation.
   */
  public void onPreUpdate(String sdkUserId, ContentValues values, Uri uri) {}

  /**
   * Called only when the update plus nested saves reported at least one row.
   */
  public void onPostUpdate(String sdkUserId, ContentValues values, Uri uri, int rowsAffected) {}

  /**
   * Receives the values of the update operations only, after the batch has been applied.
   */
  public void onPostBulkUpdate(String sdkUserId, ArrayList<ContentValues> values) {}

  /**
   * Default returns false; subclasses may throw TransactionUpdateException from here.
   */
  public boolean onPreSync(String sdkUserId, ApiSyncChangeSet changeSet) throws TransactionUpdateException {
    return false;
  }

  /**
   * Indicates if it is valid to set the `destroy` field on the entity to true
   * when calling `save`
   */
  public boolean isDestroyOnUpdateSupported() {
    // With the default false, destroy flags are logged and ignored, and the entity is updated
    // instead.
    return false;
  }

  public void onSyncSuccess(String sdkUserId, ApiSyncChangeSet changeSet) {}

  public void onSyncFailure(String sdkUserId, ApiSyncChangeSet changeSet, boolean greedy) {}

  /**
   * Called when an entity is saved. Can be used to save nested resources.
   */
  public int saveNested(String sdkUserId, E obj) {
    // The returned count is added to the row count in update, so overrides should return rows
    // written.
    return 0;
  }
}
