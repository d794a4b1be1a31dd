/*
 * Describes the local SQLite keys table to the KeyAccess base class and converts between KeyModel
 * and ApiKey. The base class receives the description through overridden hooks: column lists per
 * projection kind, default values, the CREATE TABLE text, index statements, the sort order and the
 * table name. Column names come from KeyModel.KeyFields plus the four shared columns. The
 * projection lists, defaults, table text and partial index must therefore all name the same
 * columns, and changing one without the others lets them drift apart.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.KeyAccess;
import co.eldenor.client.api.ApiKey;

import java.util.HashMap;
import java.util.Map;

public class KeyModel$$OrmAccessor extends KeyAccess
{
    public KeyModel$$OrmAccessor(Context context)
    {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections()
    {
        Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
        // LINK reads only the four shared columns that identify a row, which is enough to refer to
        // a key without loading its contents.
        projections.put(ProjectionKind.LINK,
                new String[] {
                        "_id",
                        "created_at",
                        "updated_at",
                        "oid"
                });
        // FULL adds every key column in the order of getTableDefinition, so a FULL read returns
        // all fourteen columns (four shared plus ten key columns).
        projections.put(ProjectionKind.FULL,
                new String[] {
                        "_id",
                        "created_at",
                        "updated_at",
                        "oid",
                        KeyModel.KeyFields.OWNER_ID,
                        KeyModel.KeyFields.DEVICE_ID,
                        KeyModel.KeyFields.PUB_KEY,
                        KeyModel.KeyFields.PUB_KEY_INFO,
                        KeyModel.KeyFields.CSR,
                        KeyModel.KeyFields.CERTIFICATE,
                        KeyModel.KeyFields.MESSAGING,
                        KeyModel.KeyFields.AUDIT,
                        KeyModel.KeyFields.REVOKED,
                        KeyModel.KeyFields.PRIVATE_KEY_EXISTS
                });
        return projections;
    }

    @Override
    public Map<String, Object> initDefaults()
    {
        // Each value is the same text as the column's DEFAULT clause and the columnDefault on
        // KeyModel.KeyFields, held as a String rather than a number, so an edit here must be
        // repeated in both places.
        Map<String, Object> defaults = new HashMap<String, Object>();
        defaults.put(KeyModel.KeyFields.MESSAGING, "0");
        defaults.put(KeyModel.KeyFields.AUDIT, "0");
        defaults.put(KeyModel.KeyFields.REVOKED, "-1");
        defaults.put(KeyModel.KeyFields.PRIVATE_KEY_EXISTS, "-1");
        return defaults;
    }

    @Override
    public String getTableDefinition()
    {
        // Each column line ends with a comma except the last FOREIGN KEY clause, because ");"
        // closes the list directly after it; a new column must keep that pattern.
        String stmt = "";
        stmt += "CREATE TABLE keys(";
        stmt += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        stmt += "created_at TEXT,";
        stmt += "updated_at TEXT,";
        stmt += "oid TEXT UNIQUE,";
        // owner_id and device_id are INTEGER because they hold the local _id of rows in users and
        // devices, as the foreign keys below state.
        stmt += KeyModel.KeyFields.OWNER_ID + " INTEGER,";
        stmt += KeyModel.KeyFields.DEVICE_ID + " INTEGER,";
        stmt += KeyModel.KeyFields.PUB_KEY + " TEXT,";
        stmt += KeyModel.KeyFields.PUB_KEY_INFO + " TEXT,";
        stmt += KeyModel.KeyFields.CSR + " TEXT,";
        stmt += KeyModel.KeyFields.CERTIFICATE + " TEXT,";
        stmt += KeyModel.KeyFields.MESSAGING + " INTEGER DEFAULT 0,";
        stmt += KeyModel.KeyFields.AUDIT + " INTEGER DEFAULT 0,";
        // Both columns start at -1, which matters for the index below: it takes rows whose revoked
        // is still -1 and whose private_key_exists is 1.
        stmt += KeyModel.KeyFields.REVOKED + " INTEGER DEFAULT -1,";
        stmt += KeyModel.KeyFields.PRIVATE_KEY_EXISTS + " INTEGER DEFAULT -1,";
        stmt +=  "FOREIGN KEY (" + KeyModel.KeyFields.OWNER_ID + ") " + "REFERENCES users(_id),";
        stmt +=  "FOREIGN KEY (" + KeyModel.KeyFields.DEVICE_ID + ") " + "REFERENCES devices(_id)";
        stmt += ");";
        return stmt;
    }

    @Override
    public Map<String, String> getIndexDefinitions()
    {
        Map<String, String> indexDefinitions = new HashMap<String, String>();
        // Only rows with private_key_exists = 1 and revoked = -1 enter this partial index, as on
        // the @Index of KeyModel.KeyFields. A row inserted with all defaults has
        // private_key_exists -1 and stays out until it is set to 1. IF NOT EXISTS lets the
        // statement run again without failing.
        indexDefinitions.put("at_orm_keys_local_not_revoked_idx", "CREATE INDEX IF NOT EXISTS at_orm_keys_local_not_revoked_idx ON keys(_id,oid,private_key_exists,revoked) WHERE private_key_exists = 1 AND revoked = -1");
        return indexDefinitions;
    }

    @Override
	public ApiKey toParent(KeyModel entity)
	{
        // Null in gives null out. Only the fields listed below are copied, so privateKeyExists
        // never reaches the ApiKey.
        if (entity != null)
        {
            ApiKey parentEntity = new ApiKey();
            parentEntity.setRef(entity.getRef());
            parentEntity.setCreatedAt(entity.getCreatedAt());
            parentEntity.setUpdatedAt(entity.getUpdatedAt());
            parentEntity.setId(entity.getId());
            parentEntity.setDestroy(entity.getDestroy());
            parentEntity.setOwner(entity.getOwner());
            parentEntity.setDevice(entity.getDevice());
            parentEntity.setPubKey(entity.getPubKey());
            parentEntity.setPubKeyInfo(entity.getPubKeyInfo());
            parentEntity.setCsr(entity.getCsr());
            parentEntity.setCertificate(entity.getCertificate());
            parentEntity.setMessaging(entity.getMessaging());
            parentEntity.setAudit(entity.getAudit());
            parentEntity.setRevoked(entity.getRevoked());
            return parentEntity;
        }
        return null;
	}

	@Override
	public KeyModel fromParent(ApiKey parentEntity)
	{
        if (parentEntity != null)
        {
            // Nothing here sets privateKeyExists, so it stays null on the returned model until a
            // caller sets it.
            KeyModel entity = new KeyModel();
            entity.setRef(parentEntity.getRef());
            entity.setCreatedAt(parentEntity.getCreatedAt());
            entity.setUpdatedAt(parentEntity.getUpdatedAt());
            entity.setId(parentEntity.getId());
            entity.setDestroy(parentEntity.getDestroy());
            entity.setOwner(parentEntity.getOwner());
            entity.setDevice(parentEntity.getDevice());
            entity.setPubKey(parentEntity.getPubKey());
            entity.setPubKeyInfo(parentEntity.getPubKeyInfo());
            entity.setCsr(parentEntity.getCsr());
            entity.setCertificate(parentEntity.getCertificate());
            entity.setMessaging(parentEntity.getMessaging());
            entity.setAudit(parentEntity.getAudit());
            entity.setRevoked(parentEntity.getRevoked());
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
        // Must match the name in getTableDefinition, the index statement and KeyModel.getTable.
        return "keys";
    }
}
