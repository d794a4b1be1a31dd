/*
 * Describes the local management_actions table to the ManagementActionAccess base class and
 * converts between ManagementActionModel and ApiManagementAction. The base class gets column lists
 * per projection kind, defaults, the CREATE TABLE text, an index map, the sort order and the table
 * name through overridden hooks. Column names come from
 * ManagementActionModel.ManagementActionFields plus the four shared columns. Projections, defaults
 * and table text therefore stay in step only if all are edited together.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.ManagementActionAccess;
import co.eldenor.client.api.ApiManagementAction;

import java.util.HashMap;
import java.util.Map;

public class ManagementActionModel$$OrmAccessor extends ManagementActionAccess
{
    public ManagementActionModel$$OrmAccessor(Context context)
    {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections()
    {
        Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
        // LINK holds the four shared columns only, enough to identify a row.
        projections.put(ProjectionKind.LINK,
                new String[] {
                        "_id",
                        "created_at",
                        "updated_at",
                        "oid"
                });
        // FULL adds the seven action columns in table order, eleven columns in all.
        projections.put(ProjectionKind.FULL,
                new String[] {
                        "_id",
                        "created_at",
                        "updated_at",
                        "oid",
                        ManagementActionModel.ManagementActionFields.USER_OID,
                        ManagementActionModel.ManagementActionFields.CLIENT_OID,
                        ManagementActionModel.ManagementActionFields.DEVICE_OID,
                        ManagementActionModel.ManagementActionFields.NAME,
                        ManagementActionModel.ManagementActionFields.PARAMETER,
                        ManagementActionModel.ManagementActionFields.STATUS,
                        ManagementActionModel.ManagementActionFields.SYNCED
                });
        return projections;
    }

    @Override
    public Map<String, Object> initDefaults()
    {
        Map<String, Object> defaults = new HashMap<String, Object>();
        // Mirrors the DEFAULT clauses below and the columnDefault values on the model. The status
        // default equals STATUS_SCHEDULED, and synced defaults to "1".
        defaults.put(ManagementActionModel.ManagementActionFields.STATUS, "scheduled");
        defaults.put(ManagementActionModel.ManagementActionFields.SYNCED, "1");
        return defaults;
    }

    @Override
    public String getTableDefinition()
    {
        String stmt = "";
        stmt += "CREATE TABLE management_actions(";
        stmt += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        stmt += "created_at TEXT,";
        stmt += "updated_at TEXT,";
        stmt += "oid TEXT UNIQUE,";
        // The user, client and device columns are declared FieldType.STRING on the model, so they
        // are TEXT here and carry no foreign key clause.
        stmt += ManagementActionModel.ManagementActionFields.USER_OID + " TEXT,";
        stmt += ManagementActionModel.ManagementActionFields.CLIENT_OID + " TEXT,";
        stmt += ManagementActionModel.ManagementActionFields.DEVICE_OID + " TEXT,";
        stmt += ManagementActionModel.ManagementActionFields.NAME + " TEXT,";
        stmt += ManagementActionModel.ManagementActionFields.PARAMETER + " TEXT,";
        stmt += ManagementActionModel.ManagementActionFields.STATUS + " TEXT DEFAULT scheduled,";
        // Last column takes no trailing comma, since ");" follows directly.
        stmt += ManagementActionModel.ManagementActionFields.SYNCED + " INTEGER DEFAULT 1";
        stmt += ");";
        return stmt;
    }

    @Override
    public Map<String, String> getIndexDefinitions()
    {
        // No @Index is declared for this entity, so the map is returned empty.
        Map<String, String> indexDefinitions = new HashMap<String, String>();
        return indexDefinitions;
    }

    @Override
	public ApiManagementAction toParent(ManagementActionModel entity)
	{
        // Null in gives null out. synced is not copied, so it never reaches the
        // ApiManagementAction.
        if (entity != null)
        {
            ApiManagementAction parentEntity = new ApiManagementAction();
            parentEntity.setRef(entity.getRef());
            parentEntity.setCreatedAt(entity.getCreatedAt());
            parentEntity.setUpdatedAt(entity.getUpdatedAt());
            parentEntity.setId(entity.getId());
            parentEntity.setDestroy(entity.getDestroy());
            parentEntity.setUser(entity.getUser());
            parentEntity.setClient(entity.getClient());
            parentEntity.setDevice(entity.getDevice());
            parentEntity.setName(entity.getName());
            parentEntity.setParameter(entity.getParameter());
            parentEntity.setStatus(entity.getStatus());
            return parentEntity;
        }
        return null;
	}

	@Override
	public ManagementActionModel fromParent(ApiManagementAction parentEntity)
	{
        if (parentEntity != null)
        {
            // Nothing here sets synced, so the returned model holds null until a caller sets it.
            ManagementActionModel entity = new ManagementActionModel();
            entity.setRef(parentEntity.getRef());
            entity.setCreatedAt(parentEntity.getCreatedAt());
            entity.setUpdatedAt(parentEntity.getUpdatedAt());
            entity.setId(parentEntity.getId());
            entity.setDestroy(parentEntity.getDestroy());
            entity.setUser(parentEntity.getUser());
            entity.setClient(parentEntity.getClient());
            entity.setDevice(parentEntity.getDevice());
            entity.setName(parentEntity.getName());
            entity.setParameter(parentEntity.getParameter());
            entity.setStatus(parentEntity.getStatus());
            return entity;
        }
        return null;
    }

	@Override
	public String getDefaultSortOrder()
	{
        // Ascending _id, which with AUTOINCREMENT follows insertion order.
        return "_id ASC";
	}

    @Override
    public String getName()
    {
        // Must match the table in getTableDefinition and ManagementActionModel.getTable.
        return "management_actions";
    }
}
