/*
 * Describes the org_enrollments table to the data-access base class: link and full column lists,
 * defaults, the CREATE TABLE statement, an empty index map, and field-by-field conversion between
 * OrgEnrollmentModel and ApiOrgEnrollment. Each enrollment row links a user to an organization by
 * their local _id. Three integer flags start at -1 when a row is written without them. Column
 * names, defaults and conversions must be kept in step with
 * OrgEnrollmentModel.OrgEnrollmentFields.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.OrgEnrollmentAccess;
import co.eldenor.client.api.ApiOrgEnrollment;

import java.util.HashMap;
import java.util.Map;

public class OrgEnrollmentModel$$OrmAccessor extends OrgEnrollmentAccess {

    public OrgEnrollmentModel$$OrmAccessor(Context context) {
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
        // FULL lists the columns in the order of the table statement: the four shared columns, the
        // two foreign keys, then the three flags.
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "user_id",
            "organization_id",
            "exclusive",
            "accepted",
            "approved"
        });
        return projectionMap;
    }
    
    @Override
    public Map<String,Object> initDefaults() {
        Map<String,Object> map = new HashMap<String,Object>();
        
        // Each flag column defaults to -1, the same values as the DEFAULT clauses in
        // getTableDefinition; values are given as strings, as in the other accessors.
        map.put("exclusive", "-1");
        map.put("accepted", "-1");
        map.put("approved", "-1");
        
        return map;
    }
    
    @Override
    public String getTableDefinition() {
        String projection = "CREATE TABLE org_enrollments(";
        projection = projection + "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        
        projection = projection + "created_at TEXT,";

        projection = projection + "updated_at TEXT,";

        projection = projection + "oid TEXT UNIQUE,";
        
        projection = projection + "user_id INTEGER,";
        projection = projection + "organization_id INTEGER,";
        
        projection = projection + "exclusive INTEGER DEFAULT -1,";
        projection = projection + "accepted INTEGER DEFAULT -1,";
        projection = projection + "approved INTEGER DEFAULT -1,";
        
        // user_id and organization_id refer to local _id keys in users and organizations; the last
        // clause has no trailing comma because ");" follows it directly.
        projection = projection + "FOREIGN KEY (user_id) REFERENCES users(_id),";
        
        projection = projection + "FOREIGN KEY (organization_id) REFERENCES organizations(_id)";

        
        projection = projection + ");";
        
        return projection;
    }
    
    /**
     * No indexes are declared for this table, so an empty map is returned rather than null.
     */
    @Override
    public Map<String,String> getIndexDefinitions() {
        Map<String,String> map = new HashMap<String,String>();
        
        return map;
    }
    
    /**
     * Builds a new ApiOrgEnrollment with all ten values copied; a null entity yields null.
     */
    @Override
    public ApiOrgEnrollment toParent(OrgEnrollmentModel entity) {
        ApiOrgEnrollment parent = null;
        if (entity != null) {
            parent = new ApiOrgEnrollment();
            parent.setRef(entity.getRef());
            parent.setCreatedAt(entity.getCreatedAt());
            parent.setUpdatedAt(entity.getUpdatedAt());
            parent.setId(entity.getId());
            parent.setDestroy(entity.getDestroy());
            parent.setUser(entity.getUser());
            parent.setOrganization(entity.getOrganization());
            parent.setExclusive(entity.getExclusive());
            parent.setAccepted(entity.getAccepted());
            parent.setApproved(entity.getApproved());
        }
        return parent;
    }
        
    /**
     * Inverse of toParent, with the same null rule.
     */
    @Override
    public OrgEnrollmentModel fromParent(ApiOrgEnrollment parent) {
        OrgEnrollmentModel entity = null;
        if (parent != null) {
            entity = new OrgEnrollmentModel();
            entity.setRef(parent.getRef());
            entity.setCreatedAt(parent.getCreatedAt());
            entity.setUpdatedAt(parent.getUpdatedAt());
            entity.setId(parent.getId());
            entity.setDestroy(parent.getDestroy());
            entity.setUser(parent.getUser());
            entity.setOrganization(parent.getOrganization());
            entity.setExclusive(parent.getExclusive());
            entity.setAccepted(parent.getAccepted());
            entity.setApproved(parent.getApproved());
        }
        return entity;
    }
    
    @Override
    public String getDefaultSortOrder() {
        // Ascending _id, which under AUTOINCREMENT keys follows insertion order.
        return "_id ASC";
    }
    
    @Override
    public String getName() {
        // Must equal the table name used in the CREATE TABLE statement and in OrgEnrollmentModel.
        return "org_enrollments";
    }

}
