/*
 * Describes the policy_statements table to the data-access base class and converts between
 * PolicyStatementModel and ApiPolicyStatement. Unlike the other tables here, its user, client and
 * device columns hold server oids as TEXT rather than local integer keys, so there are no foreign
 * keys. Five columns (target, aspect, supported, overridden, synced) exist only in the local
 * table. They appear in the projections, defaults and table statement but are not copied by
 * toParent or fromParent.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.PolicyStatementAccess;
import co.eldenor.client.api.ApiPolicyStatement;

import java.util.HashMap;
import java.util.Map;

public class PolicyStatementModel$$OrmAccessor extends PolicyStatementAccess {

    public PolicyStatementModel$$OrmAccessor(Context context) {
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
        // FULL follows the column order of the table statement, with the local-only columns last.
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "user_oid",
            "client_oid",
            "device_oid",
            "name",
            "parameter",
            "status",
            "target",
            "aspect",
            "supported",
            "overridden",
            "synced"
        });
        return projectionMap;
    }
    
    @Override
    public Map<String,Object> initDefaults() {
        Map<String,Object> map = new HashMap<String,Object>();
        
        // status starts as created, supported and overridden as -1, and synced as 1; each entry
        // mirrors a DEFAULT clause in getTableDefinition.
        map.put("status", "created");
        map.put("supported", "-1");
        map.put("overridden", "-1");
        map.put("synced", "1");
        
        return map;
    }
    
    @Override
    public String getTableDefinition() {
        String projection = "CREATE TABLE policy_statements(";
        projection = projection + "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        
        projection = projection + "created_at TEXT,";

        projection = projection + "updated_at TEXT,";

        projection = projection + "oid TEXT UNIQUE,";
        
        // The three *_oid columns are TEXT with no REFERENCES clause, since they store server oids
        // rather than local row keys.
        projection = projection + "user_oid TEXT,";
        projection = projection + "client_oid TEXT,";
        projection = projection + "device_oid TEXT,";
        projection = projection + "name TEXT,";
        projection = projection + "parameter TEXT,";
        
        projection = projection + "status TEXT DEFAULT created,";
        
        projection = projection + "target TEXT,";
        projection = projection + "aspect TEXT,";
        projection = projection + "supported INTEGER DEFAULT -1,";
        projection = projection + "overridden INTEGER DEFAULT -1,";
        // Last column, so no trailing comma before the closing ");".
        projection = projection + "synced INTEGER DEFAULT 1";

        
        projection = projection + ");";
        
        return projection;
    }
    
    @Override
    public Map<String,String> getIndexDefinitions() {
        // No indexes are defined for this table.
        Map<String,String> map = new HashMap<String,String>();
        
        return map;
    }
    
    /**
     * Copies only the eleven fields the API class has; target, aspect, supported, overridden and
     * synced are not part of the result, and a null entity yields null.
     */
    @Override
    public ApiPolicyStatement toParent(PolicyStatementModel entity) {
        ApiPolicyStatement parent = null;
        if (entity != null) {
            parent = new ApiPolicyStatement();
            parent.setRef(entity.getRef());
            parent.setCreatedAt(entity.getCreatedAt());
            parent.setUpdatedAt(entity.getUpdatedAt());
            parent.setId(entity.getId());
            parent.setDestroy(entity.getDestroy());
            parent.setUser(entity.getUser());
            parent.setClient(entity.getClient());
            parent.setDevice(entity.getDevice());
            parent.setName(entity.getName());
            parent.setParameter(entity.getParameter());
            parent.setStatus(entity.getStatus());
        }
        return parent;
    }
        
    /**
     * A model built here has target, aspect, supported, overridden and synced all null, since
     * ApiPolicyStatement carries none of them; a null parent yields null.
     */
    @Override
    public PolicyStatementModel fromParent(ApiPolicyStatement parent) {
        PolicyStatementModel entity = null;
        if (parent != null) {
            entity = new PolicyStatementModel();
            entity.setRef(parent.getRef());
            entity.setCreatedAt(parent.getCreatedAt());
            entity.setUpdatedAt(parent.getUpdatedAt());
            entity.setId(parent.getId());
            entity.setDestroy(parent.getDestroy());
            entity.setUser(parent.getUser());
            entity.setClient(parent.getClient());
            entity.setDevice(parent.getDevice());
            entity.setName(parent.getName());
            entity.setParameter(parent.getParameter());
            entity.setStatus(parent.getStatus());
        }
        return entity;
    }
    
    @Override
    public String getDefaultSortOrder() {
        return "_id ASC";
    }
    
    @Override
    public String getName() {
        return "policy_statements";
    }

}
