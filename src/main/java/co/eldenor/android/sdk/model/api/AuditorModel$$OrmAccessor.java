/*
 * Maps the auditors table for the local ORM. It supplies the column lists for link and full reads,
 * the CREATE TABLE statement, empty default and index maps, the default sort, and conversion
 * between AuditorModel rows and ApiAuditor objects. The two user reference column names come from
 * AuditorModel.AuditorFields, so the projections and the table definition use the same names as
 * those constants.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.AuditorAccess;
import co.eldenor.client.api.ApiAuditor;

import java.util.HashMap;
import java.util.Map;

public class AuditorModel$$OrmAccessor extends AuditorAccess {

	public AuditorModel$$OrmAccessor(final Context context) {
		super(context);
	}

	@Override
	public Map<ProjectionKind, String[]> initProjections() {
		final Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
		// LINK reads only the four base columns shared by the entity tables here; FULL adds the
		// two user reference columns.
		projections.put(ProjectionKind.LINK, new String[] {
				"_id", "created_at", "updated_at", "oid"
		});
		projections.put(ProjectionKind.FULL, new String[] {
				"_id", "created_at", "updated_at",
				"oid", AuditorModel.AuditorFields.AUDITEE_USER_ID,
				AuditorModel.AuditorFields.AUDITOR_USER_ID
		});
		return projections;
	}

	@Override
	public Map<String, Object> initDefaults() {
		// No column declares a default, so this map stays empty.
		final Map<String, Object> defaultMap = new HashMap<String, Object>();
		return defaultMap;
	}

	@Override
	public String getTableDefinition() {
		String names = "CREATE TABLE auditors(";
		names += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
		names += "created_at TEXT,";
		names += "updated_at TEXT,";
		names += "oid TEXT UNIQUE,";
		names += AuditorModel.AuditorFields.AUDITEE_USER_ID + " INTEGER,";
		names += AuditorModel.AuditorFields.AUDITOR_USER_ID + " INTEGER,";
		// Both user columns point at users(_id), the integer key of the users table.
		names += "FOREIGN KEY (" + AuditorModel.AuditorFields.AUDITEE_USER_ID + ") REFERENCES users(_id),";
		names += "FOREIGN KEY (" + AuditorModel.AuditorFields.AUDITOR_USER_ID + ") REFERENCES users(_id)";
		names += ");";
		return names;
	}

	@Override
	public Map<String, String> getIndexDefinitions() {
		final Map<String, String> indexes = new HashMap<String, String>();
		return indexes;
	}

	@Override
	public ApiAuditor toParent(final AuditorModel entity) {
		// A null entity yields null rather than an empty ApiAuditor.
		ApiAuditor parent = null;
		if (entity != null) {
			parent = new ApiAuditor();
			parent.setRef(entity.getRef());
			parent.setCreatedAt(entity.getCreatedAt());
			parent.setUpdatedAt(entity.getUpdatedAt());
			parent.setId(entity.getId());
			parent.setDestroy(entity.getDestroy());
			parent.setAuditee(entity.getAuditee());
			parent.setAuditor(entity.getAuditor());
		}
		return parent;
	}

	@Override
	public AuditorModel fromParent(final ApiAuditor parent) {
		// Copies the same seven properties as toParent in the other direction; null in gives null
		// out.
		AuditorModel entity = null;
		if (parent != null) {
			entity = new AuditorModel();
			entity.setRef(parent.getRef());
			entity.setCreatedAt(parent.getCreatedAt());
			entity.setUpdatedAt(parent.getUpdatedAt());
			entity.setId(parent.getId());
			entity.setDestroy(parent.getDestroy());
			entity.setAuditee(parent.getAuditee());
			entity.setAuditor(parent.getAuditor());
		}
		return entity;
	}

	@Override
	public String getDefaultSortOrder() {
		return "_id ASC";
	}

	@Override
	public String getName() {
		return "auditors";
	}
}
