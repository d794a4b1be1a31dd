/*
 * Lets an ApiContact be stored locally in the contacts table. The nested interface pairs each
 * column with its API property and carries the foreign keys, column defaults, indexes and sort
 * order. The overrides report the table name.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.ContactAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiContact;

public class ContactModel extends ApiContact implements LocallyStored {

	@Entity(value = "contacts", daoParent = ContactAccess.class, parentClass = ApiContact.class, sort = "display_name COLLATE NOCASE ASC")
    @Indexes({
            @Index(columns = {"owner_id", "messaging_contact" }),
            @Index(columns = {"user_id", "messaging_contact", "audit_contact" }),
            @Index(columns = {"user_id", "display_name" })
    })
	public interface ContactFields extends ServerEntityColumns {
		// OWNER_ID and USER_ID both name users as foreignKey, matching the two FOREIGN KEY clauses
		// in the table SQL.
		@Field(value = "owner", foreignKey = "users") String OWNER_ID = "owner_id";
		@Field(value = "user", foreignKey = "users") String USER_ID = "user_id";
		@Field(value = "displayName") String DISPLAY_NAME = "display_name";
		// Each columnDefault appears both as a DEFAULT clause in the table SQL and as an entry in
		// the accessor's defaults map.
		@Field(value = "approved", columnDefault = "-1") String APPROVED = "approved";
		@Field(value = "messagingContact", columnDefault = "0") String MESSAGING_CONTACT = "messaging_contact";
		@Field(value = "auditContact", columnDefault = "0") String AUDIT_CONTACT = "audit_contact";
	}

	@Override
	public Long getLocalId() {
		return ApiEntityUtils.getLocalId(this, "contacts");
	}

	@Override
	public String getTable() {
		return "contacts";
	}
	
}
