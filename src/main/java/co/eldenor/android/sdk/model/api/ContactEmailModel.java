/*
 * Lets an ApiContactEmail be stored locally in contact_emails. The nested interface pairs each
 * column name with the API property it holds, and the two overrides report the table name.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.sdk.dao.api.ContactEmailAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiContactEmail;

public class ContactEmailModel extends ApiContactEmail implements LocallyStored {

	@Entity(value = "contact_emails", daoParent = ContactEmailAccess.class, parentClass = ApiContactEmail.class)
	public interface ContactEmailFields extends ServerEntityColumns {
		/**
		 * foreignKey names the contacts table, matching the FOREIGN KEY clause on contact_id in
		 * the accessor's table SQL.
		 */
		@Field(value = "contact", foreignKey = "contacts") String CONTACT_ID = "contact_id";
		@Field(value = "type") String TYPE = "type";
		@Field(value = "label") String LABEL = "label";
		@Field(value = "address") String ADDRESS = "address";
	}

	@Override
	public Long getLocalId() {
		// Passes the same table name that getTable returns and the accessor's getName reports.
		return ApiEntityUtils.getLocalId(this, "contact_emails");
	}

	@Override
	public String getTable() {
		return "contact_emails";
	}
	
}
