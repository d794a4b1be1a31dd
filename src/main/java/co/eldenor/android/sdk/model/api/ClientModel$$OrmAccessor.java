/*
 * Maps the clients table for the local ORM from the ClientModel.ClientFields constants. It
 * supplies link and full column lists, defaults for signed_in and client_data_max_age, the CREATE
 * TABLE statement with foreign keys to users and devices, sorting by row id, and conversion to and
 * from ApiClient. The two local-only columns, synced_at and initial_sync_marker, are in the table
 * and in the full projection, but toParent and fromParent do not copy them.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.ClientAccess;
import co.eldenor.client.api.ApiClient;

import java.util.HashMap;
import java.util.Map;

public class ClientModel$$OrmAccessor extends ClientAccess {

	public ClientModel$$OrmAccessor(final Context context) {
		super(context);
	}

	@Override
	public Map<ProjectionKind, String[]> initProjections() {
		final Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
		// LINK carries only the shared base columns.
		projections.put(ProjectionKind.LINK, new String[] {
				"_id", "created_at", 
				"updated_at", "oid"
		});
		// FULL lists every column of the table, in the same order that getTableDefinition declares
		// them.
		projections.put(ProjectionKind.FULL, new String[] {
				"_id", "created_at", 
				"updated_at", "oid", 
				ClientModel.ClientFields.OWNER_ID, ClientModel.ClientFields.DEVICE_ID, 
				ClientModel.ClientFields.NAME, ClientModel.ClientFields.SIGNED_IN, 
				ClientModel.ClientFields.CALLOUT_OVERRIDE, ClientModel.ClientFields.SYNCED_AT, 
				ClientModel.ClientFields.INITIAL_SYNC_MARKER, ClientModel.ClientFields.CLIENT_DATA_MAX_AGE, 
				ClientModel.ClientFields.CONFERENCE_PROVIDER, ClientModel.ClientFields.CONFERENCE_MODE, 
				ClientModel.ClientFields.MIC_ENABLED, ClientModel.ClientFields.CAM_ENABLED
		});
		return projections;
	}

	@Override
	public Map<String, Object> initDefaults() {
		final Map<String, Object> defaultMap = new HashMap<String, Object>();
		// Each default here must match the DEFAULT clause of the same column in
		// getTableDefinition: -1 for signed_in and 0 for client_data_max_age.
		defaultMap.put(ClientModel.ClientFields.SIGNED_IN, "-1");
		defaultMap.put(ClientModel.ClientFields.CLIENT_DATA_MAX_AGE, "0");
		return defaultMap;
	}

	@Override
	public String getTableDefinition() {
		String names = "CREATE TABLE clients(";
		names += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
		names += "created_at TEXT,";
		names += "updated_at TEXT,";
		names += "oid TEXT UNIQUE,";
		names += ClientModel.ClientFields.OWNER_ID + " INTEGER,";
		names += ClientModel.ClientFields.DEVICE_ID + " INTEGER,";
		names += ClientModel.ClientFields.NAME + " TEXT,";
		// An INTEGER column with default -1, so a row inserted without this column reads back -1.
		names += ClientModel.ClientFields.SIGNED_IN + " INTEGER DEFAULT -1,";
		names += ClientModel.ClientFields.CALLOUT_OVERRIDE + " TEXT,";
		names += ClientModel.ClientFields.SYNCED_AT + " TEXT,";
		names += ClientModel.ClientFields.INITIAL_SYNC_MARKER + " TEXT,";
		names += ClientModel.ClientFields.CLIENT_DATA_MAX_AGE + " INTEGER DEFAULT 0,";
		names += ClientModel.ClientFields.CONFERENCE_PROVIDER + " TEXT,";
		names += ClientModel.ClientFields.CONFERENCE_MODE + " TEXT,";
		names += ClientModel.ClientFields.MIC_ENABLED + " TEXT,";
		names += ClientModel.ClientFields.CAM_ENABLED + " TEXT,";
		// owner_id points at users(_id) and device_id points at devices(_id), the integer keys of
		// those tables.
		names += "FOREIGN KEY (" + ClientModel.ClientFields.OWNER_ID + ") REFERENCES users(_id),";
		names += "FOREIGN KEY (" + ClientModel.ClientFields.DEVICE_ID + ") REFERENCES devices(_id)";
		names += ");";
		return names;
	}

	@Override
	public Map<String, String> getIndexDefinitions() {
		final Map<String, String> indexes = new HashMap<String, String>();
		return indexes;
	}

	@Override
	public ApiClient toParent(final ClientModel entity) {
		// A null entity returns null. The copy covers the base properties and every column except
		// the local-only synced_at and initial_sync_marker.
		ApiClient parent = null;
		if (entity != null) {
			parent = new ApiClient();
			parent.setRef(entity.getRef());
			parent.setCreatedAt(entity.getCreatedAt());
			parent.setUpdatedAt(entity.getUpdatedAt());
			parent.setId(entity.getId());
			parent.setDestroy(entity.getDestroy());
			parent.setOwner(entity.getOwner());
			parent.setDevice(entity.getDevice());
			parent.setName(entity.getName());
			parent.setSignedIn(entity.getSignedIn());
			parent.setCalloutOverride(entity.getCalloutOverride());
			parent.setClientDataMaxAge(entity.getClientDataMaxAge());
			parent.setConferenceProvider(entity.getConferenceProvider());
			parent.setConferenceMode(entity.getConferenceMode());
			parent.setMicEnabled(entity.getMicEnabled());
			parent.setCamEnabled(entity.getCamEnabled());
		}
		return parent;
	}

	@Override
	public ClientModel fromParent(final ApiClient parent) {
		// Mirrors toParent: null in gives null out, and initialSyncMarker is left unset on the new
		// model.
		ClientModel entity = null;
		if (parent != null) {
			entity = new ClientModel();
			entity.setRef(parent.getRef());
			entity.setCreatedAt(parent.getCreatedAt());
			entity.setUpdatedAt(parent.getUpdatedAt());
			entity.setId(parent.getId());
			entity.setDestroy(parent.getDestroy());
			entity.setOwner(parent.getOwner());
			entity.setDevice(parent.getDevice());
			entity.setName(parent.getName());
			entity.setSignedIn(parent.getSignedIn());
			entity.setCalloutOverride(parent.getCalloutOverride());
			entity.setClientDataMaxAge(parent.getClientDataMaxAge());
			entity.setConferenceProvider(parent.getConferenceProvider());
			entity.setConferenceMode(parent.getConferenceMode());
			entity.setMicEnabled(parent.getMicEnabled());
			entity.setCamEnabled(parent.getCamEnabled());
		}
		return entity;
	}

	@Override
	public String getDefaultSortOrder() {
		// AUTOINCREMENT ids rise with each insert, so rows come back in the order they were added.
		return "_id ASC";
	}

	@Override
	public String getName() {
		// Same table name as the CREATE TABLE statement and ClientModel.getTable.
		return "clients";
	}
}
