package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Data access object for TagGroup
 */

public abstract class TagGroupAccess extends BaseApiEntityAccess<TagGroupModel, ApiEntity> {

    private static final String TAG = TagGroupAccess.class.getSimpleName();

    public static final int UNSELECT = 0;
    public static final int SELECT = 1;


    private static final String[] NARROW_PROJECTION_TAG_GROUPS =
            {"selected", "key", "value", "type", "_id"};

    public TagGroupAccess(Context ctx) {
        super(ctx, TagGroupModel.class, "tag_groups");
    }

    @Override
    public TagGroupModel fromCursor(String authority, TagGroupModel model, Cursor cursor, boolean nested) {
        model = super.fromCursor(authority, model, cursor, nested);
        model.setKey(getString(cursor, "key"));
        model.setSelected(getInt(cursor, "selected"));
        model.setType(getString(cursor, "type"));
        model.setValue(getString(cursor, "value"));
        return model;
    }

    @Override
    public ContentValues toContentValues(String authority, TagGroupModel model, ContentValues values) {
        values = super.toContentValues(authority, model, values);
        // Null fields are skipped rather than written as NULL, so a partial model updates only the
        // columns it carries.
        if (model.getSelected() != null) {
            values.put("selected", model.getSelected());
        }
        if (model.getType() != null) {
            values.put("type", model.getType());
        }
        if (model.getValue() != null) {
            values.put("value", model.getValue());
        }

        return values;
    }

    @Override
    public void onPreCreate(String authority, TagGroupModel model, ContentValues insertValues, boolean insert) {
        // The key is always rebuilt from the value in lower case, so a model with a value ignores
        // any key set on it; the case-insensitive lookups below query this column with a
        // lowercased argument and depend on it.
        if (model.getValue() != null) {
            model.setKey(model.getValue().toLowerCase());
        }

        // Only written when non-null, so a create or update with neither value nor key leaves the
        // stored key untouched.
        if (model.getKey() != null) {
            insertValues.put("key", model.getKey());
        }

        super.onPreCreate(authority, model, insertValues, insert);
    }

    public CursorLoader getAllCursorLoader (Context context, String authority, String filter) {
        String selection = null;
        String[] selectionArgs = null;

        // If we were given a filter, then use it, ignoring the case
        if(!StringUtils.isBlank(filter)) {
            // The filter is wrapped in % wildcards for a substring match; any % or _ typed by the
            // user also act as wildcards.
            selectionArgs = new String[] {"%" + filter + "%"};
            // With no filter the selection stays null and every row of every type is returned, not
            // just the label types listed here.
            selection = "type IN ('pin', 'star', 'shared_label', 'private_label', 'label') AND value LIKE ?";
        }

        return getCursorLoader(context, authority, NARROW_PROJECTION_TAG_GROUPS, selection, selectionArgs, "type ASC, value ASC");
    }

    /**
     * Moves every row whose selected flag equals currentValue to newValue in one update, e.g.
     * SELECT to UNSELECT to clear all selections.
     */
    public void updateAllSelectValues(String authority, int currentValue, int newValue) {
        ContentValues cv = new ContentValues();
        cv.put("selected", newValue);
        // The int is concatenated into the clause, so no selection arguments are needed; for
        // example 1 becomes "selected = 1".
        String selWhere = "selected = " + currentValue;

        getContentResolver().update(getContentUri(authority), cv, selWhere, null);
    }

    public void updateTagGroupSelectedState(String authority, TagGroupModel tagGroup, int selected) {
        if(authority == null || tagGroup == null) {
            return;
        }

        // The passed model is changed in place before saving, so the caller's object reflects the
        // new state even if the update writes nothing.
        tagGroup.setSelected(selected);
        update(authority, tagGroup, false);
    }

    /**
     * checks to see if star and pin are in the db, if not add them.
     */
    public void addStarOrPinToGroupIfTheyDontExist(String authority) {
        if(!doesDbTagGroupHavePin(authority)) { //do we have a tag group for pin?
            TagGroupModel tagGroup = new TagGroupModel();
            tagGroup.setType("pin");
            tagGroup.setKey("pin");
            tagGroup.setValue("pin");
            save(authority, tagGroup);
        }

        if(!doesDbTagGroupHaveStar(authority)) { //do we have a tag group for star?
            TagGroupModel tagGroup = new TagGroupModel();
            tagGroup.setType("star");
            tagGroup.setKey("star");
            tagGroup.setValue("star");
            save(authority, tagGroup);
        }
    }

    /**
     * return true if is present in db.
     */

    public boolean doesDbTagGroupHaveStar(String authority) {
        return doesDbTagGroupModelHaveType(authority, "star");
    }

    /**
     * return true if is present in db.
     */

    public boolean doesDbTagGroupHavePin(String authority) {
        return doesDbTagGroupModelHaveType(authority, "pin");
    }

    public boolean doesDbTagGroupModelHaveType(String authority, String type) {
        String selection = EldeNorMessengerProvider.columnEq("type");
        String[] selectionArgs = {type};
        // Loads every matching row just to test for presence; Boolean.FALSE is passed as the last
        // argument of getAll.
        List<TagGroupModel> tagGroups = getAll(authority, null, selection, selectionArgs, null, Boolean.FALSE);
        if(tagGroups.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive, unlike the SQL filters elsewhere that compare type against lowercase
     * literals.
     */
    public static boolean isTagGroupTypeStarOrPin(String type) {
        if(type != null &&
                (type.equalsIgnoreCase("star") || type.equalsIgnoreCase("pin"))) {
            return true;
        }
        return false;
    }

    /**
     * Get the value to display to the user. If a TagGroup is Star or Pin then we use the type. Otherwise the value.
     * @param tagGroup
     * @return The string to displays as the label to the user.
     */
    public static String getTagGroupAsLabel(TagGroupModel tagGroup) {
        String tagString = "";

        if(!isTagGroupTypeStarOrPin(tagGroup.getType()) && tagGroup.getValue() != null) {
            tagString = tagGroup.getValue();
        } else {
            tagString = tagGroup.getType();
        }
        return tagString;
    }

    public TagGroupModel getFirstByType(String authority, String type) {
        if(type == null) {
            return null;
        }

        final String selection = EldeNorMessengerProvider.columnEq("type");
        final String[] selectionArgs = new String[] { type };

        return getFirst(authority, null, selection, selectionArgs, null);
    }

    public TagGroupModel getFirstByValueAndType(String authority, String value, String type) {
        // Only type is checked; a null value is bound as the first argument as given.
        if(type == null) {
            return null;
        }

        final String selection = "value = ? AND type = ?";
        final String[] selectionArgs = new String[] {value, type };

        return getFirst(authority, null, selection, selectionArgs, null);
    }

    /*
    * Returns a cursor to all tag groups of type shared tags.
    * */
    public CursorLoader getAllSharedTags(Context ctx, String authority, String filter) {
        String selection = null;
        String[] selectionArgs = null;

        // If we were given a filter, then use it, ignoring the case
        if(!StringUtils.isBlank(filter)) {
            // Unlike getAllCursorLoader, the type restriction applies whether or not a filter is
            // given.
            selection = "type = 'shared_label' AND value LIKE ?";
            selectionArgs = new String[] {"%" + filter + "%"};
        } else {
            selection = "type = 'shared_label'";
        }
        return getCursorLoader(ctx, authority, null, selection, selectionArgs, "type ASC, value ASC", null);
    }
    /*
    * Returns a cursor to all tag groups of type private tags.
    * */
    public CursorLoader getAllPrivateTags(Context ctx, String authority, String filter) {
        String selection = null;
        String[] selectionArgs = null;

        // If we were given a filter, then use it, ignoring the case
        if(!StringUtils.isBlank(filter)) {
            // Both 'private_label' and 'label' are treated as private tags.
            selection = "type IN ('private_label', 'label') AND value LIKE ?";
            selectionArgs = new String[] {"%" + filter + "%"};
        } else {
            selection = "type IN ('private_label', 'label')";
        }
        return getCursorLoader(ctx, authority, null, selection, selectionArgs, "type ASC, value ASC", null);
    }

    /**
     * @param context application context
     * @param authority user authority
     * @return Cursor that can be iterated for TagGroupModel records with an effective type of pin or star.
     */
    public CursorLoader getStarAndPinTags(Context context, String authority) {
        String selection = "type IN ('pin', 'star') ";
        String[] selectionArgs = null;

        return getCursorLoader(context, authority, null, selection, selectionArgs, "type ASC, value ASC", null);
    }

    /**
     * Will get a tag group by value. String match is case insensitive
     */
    public TagGroupModel getFirstLabelByValueIgnoreCase(String authority, String value) {
        if(value == null) {
            return null;
        }

        // Matches against the lowercased key column, so 'Work' and 'work' find the same row, as
        // long as keys were written through onPreCreate.
        String selection = "type IN ('pin', 'star', 'shared_label', 'private_label', 'label') AND " + EldeNorMessengerProvider.columnEq("key");
        String[] selectionArgs = {value.toLowerCase()};

        return getFirst(authority, NARROW_PROJECTION_TAG_GROUPS, selection, selectionArgs, null);
    }

    public TagGroupModel getFirstLabelByValue(String authority, String value, boolean sharedLabel) {
        if(value == null) {
            return null;
        }

        // Only the label type is switched by sharedLabel; pin, star and plain label rows match
        // either way.
        String selection = "type IN ('pin', 'star', '" + (sharedLabel ? "shared_label" : "private_label") + "', 'label') AND " + EldeNorMessengerProvider.columnEq("key");
        String[] selectionArgs = {value.toLowerCase()};

        return getFirst(authority, NARROW_PROJECTION_TAG_GROUPS, selection, selectionArgs, null);
    }

    public TagGroupModel getTagGroupById(String authority, Long groupId) {
        String selection = EldeNorMessengerProvider.columnEq("_id");
        // A null groupId becomes the string "null" and matches no numeric id.
        String[] selectionArgs = {String.valueOf(groupId)};

        return getFirst(authority, NARROW_PROJECTION_TAG_GROUPS, selection, selectionArgs, null);
    }

    /**
     * Deletes a tag group if no more tag models for that group are found.
     */
    public void deleteTagGroup(String authority, TagGroupModel group) {
        if(authority == null || group == null) {
            return;
        }

        //Does another tag model reference this group?
        if(EldeNorOrm.tagModelAccess().getFirstByTagGroupId(authority, group.getLocalId()) == null) { //no other tag uses this group. delete it.
            delete(authority, group);
        }
    }

    public List<TagGroupModel> convertCursorToList(SdkContext sdkContext, Cursor cursor) {
        List<TagGroupModel> list = new ArrayList<TagGroupModel>();

        // A null or empty cursor yields an empty list, never null.
        if(cursor != null && cursor.moveToFirst()) {
            HashSet<Object> initSet = new HashSet<>();
            while(!cursor.isAfterLast()) {
                TagGroupModel model = new TagGroupModel();

                // The user id from sdkContext serves as the authority, and nested is true.
                model = fromCursor(sdkContext.getUserId(), model, cursor, true);
                list.add(model);
                cursor.moveToNext();
            }
        }

        return list;
    }
}
