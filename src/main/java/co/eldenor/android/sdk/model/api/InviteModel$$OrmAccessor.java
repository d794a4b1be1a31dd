/*
 * Maps InviteModel to the invites SQLite table for the ORM layer inherited from InviteAccess. It
 * supplies the LINK and FULL column lists, string defaults for the four flags, the CREATE TABLE
 * with three foreign keys, no indexes, the default sort order and the table name. It also converts
 * to and from ApiInvite. No InviteFields entry is localOnly, so the conversions copy every mapped
 * property, and the names and defaults must stay in step with that interface.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.InviteAccess;
import co.eldenor.client.api.ApiInvite;

import java.util.HashMap;
import java.util.Map;

public class InviteModel$$OrmAccessor extends InviteAccess {

    public InviteModel$$OrmAccessor (Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections () {

        final Map<ProjectionKind, String[]>    projections = new HashMap<>();

        // LINK keeps only the four shared columns. FULL lists all seventeen columns in table
        // order, so a new column belongs both here and in getTableDefinition.
        projections.put(ProjectionKind.LINK, new String[] {"_id", "created_at", "updated_at", "oid"});
        projections.put(ProjectionKind.FULL, new String[] {
                "_id", "created_at", "updated_at", "oid", "owner_id", "recipient_id", "organization_id",
                "name", "email", "mobile_phone", "request", "response", "status", "accepted", "declined",
                "cancelled", "blocked"
        });

        return projections;
    }

    @Override
    public Map<String, Object> initDefaults () {

        final Map<String, Object>    defaults = new HashMap<>();

        // Each flag defaults to "-1", the same value as its DEFAULT clause and its columnDefault
        // in InviteFields. A new flag needs an entry in all three places.
        defaults.put("accepted", "-1");
        defaults.put("declined", "-1");
        defaults.put("cancelled", "-1");
        defaults.put("blocked", "-1");

        return defaults;
    }

    @Override
    public String getTableDefinition() {

        final StringBuilder sql = new StringBuilder ();

        sql.append ("CREATE TABLE invites(");
        sql.append ("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append ("created_at TEXT,");
        sql.append ("updated_at TEXT,");
        sql.append ("oid TEXT UNIQUE,");
        // owner_id, recipient_id and organization_id are the columns behind the owner, recipient
        // and organization properties. The constraints at the end tie them to other tables.
        sql.append ("owner_id INTEGER,");
        sql.append ("recipient_id INTEGER,");
        sql.append ("organization_id INTEGER,");
        sql.append ("name TEXT,");
        sql.append ("email TEXT,");
        sql.append ("mobile_phone TEXT,");
        sql.append ("request TEXT,");
        sql.append ("response TEXT,");
        sql.append ("status TEXT,");
        sql.append ("accepted INTEGER DEFAULT -1,");
        sql.append ("declined INTEGER DEFAULT -1,");
        sql.append ("cancelled INTEGER DEFAULT -1,");
        sql.append ("blocked INTEGER DEFAULT -1,");
        // Both owner_id and recipient_id reference users(_id), so one invite row points at two
        // user rows.
        sql.append ("FOREIGN KEY (owner_id) REFERENCES users(_id),");
        sql.append ("FOREIGN KEY (recipient_id) REFERENCES users(_id),");
        // The final constraint has no comma before the closing parenthesis. New columns go above
        // the FOREIGN KEY lines, because SQLite requires table constraints after all column
        // definitions.
        sql.append ("FOREIGN KEY (organization_id) REFERENCES organizations(_id)");

        sql.append(");");

        return sql.toString();
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        // No index is declared for invites, so an empty map is returned rather than null.
        return new HashMap<>();
    }

    @Override
    public ApiInvite toParent(InviteModel value) {

        ApiInvite   child = null;

        // A null input returns null, here and in fromParent.
        if (value != null) {

            child = new ApiInvite();

            child.setRef(value.getRef());
            child.setCreatedAt(value.getCreatedAt());
            child.setUpdatedAt(value.getUpdatedAt());
            child.setId(value.getId());
            // destroy is copied between the objects even though the table has no column for it.
            child.setDestroy(value.getDestroy());

            child.setOwner(value.getOwner());
            child.setRecipient(value.getRecipient());
            child.setOrganization(value.getOrganization());
            child.setName(value.getName());
            child.setEmail(value.getEmail());
            child.setMobilePhone(value.getMobilePhone());
            child.setRequest(value.getRequest());
            child.setResponse(value.getResponse());
            child.setStatus(value.getStatus());
            child.setAccepted(value.getAccepted());
            child.setDeclined(value.getDeclined());
            child.setCancelled(value.getCancelled());
            child.setBlocked(value.getBlocked());
        }

        return child;
    }

    @Override
    public InviteModel fromParent(ApiInvite value) {

        InviteModel entity = null;

        if (value != null) {

            entity = new InviteModel();

            entity.setRef(value.getRef());
            entity.setCreatedAt(value.getCreatedAt());
            entity.setUpdatedAt(value.getUpdatedAt());
            entity.setId(value.getId());
            entity.setDestroy(value.getDestroy());

            entity.setOwner(value.getOwner());
            entity.setRecipient(value.getRecipient());
            entity.setOrganization(value.getOrganization());
            entity.setName(value.getName());
            entity.setEmail(value.getEmail());
            entity.setMobilePhone(value.getMobilePhone());
            entity.setRequest(value.getRequest());
            entity.setResponse(value.getResponse());
            entity.setStatus(value.getStatus());
            entity.setAccepted(value.getAccepted());
            entity.setDeclined(value.getDeclined());
            entity.setCancelled(value.getCancelled());
            // Unlike the device and group conversions, nothing is left out here, since
            // InviteFields marks no field localOnly.
            entity.setBlocked(value.getBlocked());
        }

        return entity;
    }

    @Override
    public String getDefaultSortOrder() {
        // Sorts by ascending local _id, which with AUTOINCREMENT gives insertion order.
        return "_id ASC";
    }

    @Override
    public String getName() {
        // This must equal the name in CREATE TABLE invites and the string InviteModel uses in
        // getTable and getLocalId.
        return "invites";
    }

}
