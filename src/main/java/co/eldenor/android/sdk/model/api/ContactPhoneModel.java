/*
 * Lets an ApiContactPhone be stored locally in contact_phones. The nested interface pairs each
 * column with its API property, and the overrides report the table name.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.sdk.dao.api.ContactPhoneAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiContactPhone;

public class ContactPhoneModel extends ApiContactPhone implements LocallyStored {

	@Entity(value = "contact_phones", daoParent = ContactPhoneAccess.class, parentClass = ApiContactPhone.class)
	public interface ContactPhoneFields extends ServerEntityColumns {
		/**
		 * The contacts foreignKey matches the FOREIGN KEY clause on contact_id in the accessor's
		 * table SQL.
		 */
		@Field(value = "contact", foreignKey = "contacts") String CONTACT_ID = "contact_id";
		@Field(value = "type") String TYPE = "type";
		@Field(value = "label") String LABEL = "label";
		@Field(value = "number") String NUMBER = "number";
	}

	@Override
	public Long getLocalId() {
		// Uses the same table name as getTable and the accessor's getName.
		return ApiEntityUtils.getLocalId(this, "contact_phones");
	}

	@Override
	public String getTable() {
		return "contact_phones";
	}
	
}
