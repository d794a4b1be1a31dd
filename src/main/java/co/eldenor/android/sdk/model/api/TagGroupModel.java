/*
 * Adds a tag group's local fields on top of the shared ApiEntity data. TagGroupFields names the
 * table columns, and its annotations drive the matching accessor. getLocalId asks ApiEntityUtils
 * for this entity's row id in tag_groups, instead of reading it from a field of its own.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiEntity;

/**
 * Local row of the "tag_groups" table: one label, star or pin value that tags point at. The key is
 * the lower-cased value, used for case-insensitive lookups, and selected is
 * {@link TagGroupAccess#SELECT} or {@link TagGroupAccess#UNSELECT}.
 */
public class TagGroupModel extends ApiEntity implements LocallyStored {

    private static final long serialVersionUID = 1L;

    private String key;
    /**
     * Boxed so that an unset value stays null instead of becoming 0.
     */
    private Integer selected;
    private String type;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getSelected() {
        return selected;
    }

    public void setSelected(Integer selected) {
        this.selected = selected;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public Long getLocalId() {
        return ApiEntityUtils.getLocalId(this, "tag_groups");
    }

    @Override
    public String getTable() {
        return "tag_groups";
    }

    /**
     * parentClass and daoParent decide the accessor's superclass and conversion type. Extending
     * ServerEntityColumns brings in _id, created_at, updated_at and oid.
     */
    @Entity(value = "tag_groups", parentClass = ApiEntity.class, daoParent = TagGroupAccess.class)
    public interface TagGroupFields extends ServerEntityColumns {
        @Field("key")
        String KEY = "key";

        // Unselected (0) by default, so the selected-group views skip a new group.
        @Field(value = "selected", columnDefault = "0")
        String SELECTED = "selected";

        @Field("type")
        String TYPE = "type";

        @Field("value")
        String VALUE = "value";
    }
}
