/*
 * Maps the avatars table for the local ORM from the AvatarModel.AvatarFields constants. It
 * supplies link and full column lists, the CREATE TABLE statement with its column defaults, one
 * index on user_id, a newest-first sort, and conversion to and from ApiAvatar. The local-only
 * columns for content bytes and transfer state are part of the table, but neither conversion
 * copies them, so they exist only in the database and on the model.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.AvatarAccess;
import co.eldenor.client.api.ApiAvatar;

import java.util.HashMap;
import java.util.Map;

public class AvatarModel$$OrmAccessor extends AvatarAccess {
	public AvatarModel$$OrmAccessor(final Context context) {
		super(context);
	}
	
	@Override
	public Map<ProjectionKind, String[]> initProjections() {
		final Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
		projections.put(ProjectionKind.LINK, new String[] { 
			"_id", 
			"created_at",
			"updated_at",
			"oid"
		});
		// FULL has no content column, because that field is marked saveLocal false; locally the
		// image data sits only in content_bytes.
		projections.put(ProjectionKind.FULL, new String[] { 
			"_id", 
			"created_at",
			"updated_at",
			"oid",
			AvatarModel.AvatarFields.USER_ID,
			AvatarModel.AvatarFields.FILE_NAME,
			AvatarModel.AvatarFields.CONTENT_TYPE,
			AvatarModel.AvatarFields.CONTENT_BYTES,
			AvatarModel.AvatarFields.TRANSFERRING,
			AvatarModel.AvatarFields.TRANSFER_FAILED
		});
		return projections;
	}

	@Override
	public Map<String, Object> initDefaults() {
		final Map<String, Object> defaultMap = new HashMap<String, Object>();
		// Kept equal to the DEFAULT -1 clauses of the two transfer columns in getTableDefinition.
		defaultMap.put(AvatarModel.AvatarFields.TRANSFERRING, "-1");
		defaultMap.put(AvatarModel.AvatarFields.TRANSFER_FAILED, "-1");
		return defaultMap;
	}
	
	@Override
	public String getTableDefinition() {
		String names = "CREATE TABLE avatars(";
		names += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
		names += "created_at TEXT,";
		names += "updated_at TEXT,";
		names += "oid TEXT UNIQUE,";
		names += AvatarModel.AvatarFields.USER_ID + " INTEGER,";
		names += AvatarModel.AvatarFields.FILE_NAME + " TEXT,";
		names += AvatarModel.AvatarFields.CONTENT_TYPE + " TEXT,";
		// Image data is stored inline in the row as a BLOB.
		names += AvatarModel.AvatarFields.CONTENT_BYTES + " BLOB,";
		names += AvatarModel.AvatarFields.TRANSFERRING + " INTEGER DEFAULT -1,";
		names += AvatarModel.AvatarFields.TRANSFER_FAILED + " INTEGER DEFAULT -1,";
		names += "FOREIGN KEY (" + AvatarModel.AvatarFields.USER_ID + ") REFERENCES users(_id)";
		names += ");";
		return names;
	}
	
	@Override
	public Map<String, String> getIndexDefinitions() {
		final Map<String, String> indexes = new HashMap<String, String>();
		// The key is the index name and the value is its statement; IF NOT EXISTS lets the
		// statement run again without error.
		indexes.put("at_orm_avatars_user_id_idx", "CREATE INDEX IF NOT EXISTS at_orm_avatars_user_id_idx ON avatars(user_id)");
		return indexes;
	}

	@Override
	public ApiAvatar toParent(final AvatarModel entity) {
		ApiAvatar parent = null;
		if (entity != null) {
			parent = new ApiAvatar();
			parent.setRef(entity.getRef());
			parent.setCreatedAt(entity.getCreatedAt());
			parent.setUpdatedAt(entity.getUpdatedAt());
			parent.setId(entity.getId());
			parent.setDestroy(entity.getDestroy());
			parent.setUser(entity.getUser());
			parent.setFileName(entity.getFileName());
			// Only the server content field is carried over; contentBytes and the transfer fields
			// stay on the model.
			parent.setContent(entity.getContent());
			parent.setContentType(entity.getContentType());
		}
		return parent;
	}

	@Override
	public AvatarModel fromParent(final ApiAvatar parent) {
		// Null in gives null out, and the new model's local-only fields are left unset.
		AvatarModel entity = null;
		if (parent != null) {
			entity = new AvatarModel();
			entity.setRef(parent.getRef());
			entity.setCreatedAt(parent.getCreatedAt());
			entity.setUpdatedAt(parent.getUpdatedAt());
			entity.setId(parent.getId());
			entity.setDestroy(parent.getDestroy());
			entity.setUser(parent.getUser());
			entity.setFileName(parent.getFileName());
			entity.setContent(parent.getContent());
			entity.setContentType(parent.getContentType());
		}
		return entity;
	}
	
	@Override
	public String getDefaultSortOrder() {
		// Newest avatars come first, matching the sort given in the @Entity annotation.
		return "created_at DESC";
	}
	
	@Override
	public String getName() {
		return "avatars";
	}
}
