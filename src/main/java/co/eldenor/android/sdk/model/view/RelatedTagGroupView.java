/*
 * Carries one row of related_tag_groups_view as a serializable bean holding type and value, plus a
 * selected field that no column fills. The nested RelatedTagGroupViewFields interface gives the
 * ORM the view name, the VIEW scope and the access class, and maps _id, type and value to
 * properties.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.RelatedTagGroupViewAccess;

/**
 * Row of related_tag_groups_view: an unselected tag group found on the items that carry every
 * selected group. Its local id is the tag group's _id. The view has no oid or timestamp columns.
 */
public class RelatedTagGroupView extends BaseViewModel {
    /**
     * Kept fixed so that serialized rows stay compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    private String type;
    private String value;
    /**
     * Not a column of the view, so it stays null for rows read from it.
     */
    private Integer selected;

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

    public Integer getSelected() {
        return selected;
    }

    public void setSelected(Integer selected) {
        this.selected = selected;
    }

    /**
     * Unlike the other view field interfaces, this one does not extend ServerEntityColumns. _ID is
     * therefore declared here and bound to the localId property, which this class does not itself
     * declare.
     */
    @Entity(
        value = "related_tag_groups_view",
        scope = Scope.VIEW,
        daoParent = RelatedTagGroupViewAccess.class
    )
    public interface RelatedTagGroupViewFields {
        @Field("localId")
        String _ID = "_id";

        @Field("type")
        String TYPE = "type";

        @Field("value")
        String VALUE = "value";
    }
}
