/*
 * Supplies the storage description for the organizations table: link and full projections, an
 * empty defaults map, a CREATE TABLE statement holding the shared columns plus name, no indexes,
 * and conversion between OrganizationModel and ApiOrganization. Rows in this table are the target
 * of the organization_id foreign key in org_enrollments.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.OrganizationAccess;
import co.eldenor.client.api.ApiOrganization;

import java.util.HashMap;
import java.util.Map;

public class OrganizationModel$$OrmAccessor extends OrganizationAccess {

    public OrganizationModel$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind,String[]> initProjections() {
        Map<ProjectionKind,String[]> projectionMap = new HashMap<ProjectionKind,String[]>();
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });
        // FULL differs from LINK only by the name column.
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "name"
        });
        return projectionMap;
    }
    
    @Override
    public Map<String,Object> initDefaults() {
        // No column declares a default, so the map stays empty.
        Map<String,Object> map = new HashMap<String,Object>();
        
        return map;
    }
    
    @Override
    public String getTableDefinition() {
        String projection = "CREATE TABLE organizations(";
        projection = projection + "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        
        projection = projection + "created_at TEXT,";

        projection = projection + "updated_at TEXT,";

        projection = projection + "oid TEXT UNIQUE,";
        
        // name is the last column and has no trailing comma; there are no foreign keys to append.
        projection = projection + "name TEXT";
        
        projection = projection + ");";
        
        return projection;
    }
    
    @Override
    public Map<String,String> getIndexDefinitions() {
        // Empty: there are no indexes beyond the primary key and the one SQLite creates for the
        // UNIQUE constraint on oid.
        Map<String,String> map = new HashMap<String,String>();
        
        return map;
    }
    
    /**
     * Copies the six values into a new ApiOrganization and returns null for a null entity;
     * fromParent below does the same in reverse.
     */
    @Override
    public ApiOrganization toParent(OrganizationModel entity) {
        ApiOrganization parent = null;
        if (entity != null) {
            parent = new ApiOrganization();
            parent.setRef(entity.getRef());
            parent.setCreatedAt(entity.getCreatedAt());
            parent.setUpdatedAt(entity.getUpdatedAt());
            parent.setId(entity.getId());
            parent.setDestroy(entity.getDestroy());
            parent.setName(entity.getName());
        }
        return parent;
    }
        
    @Override
    public OrganizationModel fromParent(ApiOrganization parent) {
        OrganizationModel entity = null;
        if (parent != null) {
            entity = new OrganizationModel();
            entity.setRef(parent.getRef());
            entity.setCreatedAt(parent.getCreatedAt());
            entity.setUpdatedAt(parent.getUpdatedAt());
            entity.setId(parent.getId());
            entity.setDestroy(parent.getDestroy());
            entity.setName(parent.getName());
        }
        return entity;
    }
    
    @Override
    public String getDefaultSortOrder() {
        return "_id ASC";
    }
    
    @Override
    public String getName() {
        // Same string as the CREATE TABLE target and OrganizationModel.getTable.
        return "organizations";
    }

}
