/*
 * Turns rows of the contact invites view into ContactInviteView objects. It maps the invite's
 * parties and contact details, its request and response text, its status, and its accepted,
 * declined, cancelled and blocked flags, along with the owner's and recipient's names and logins.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.model.view.ContactInviteView;

public abstract class ContactInviteViewAccess extends BaseViewModelAccess<ContactInviteView> {

	public ContactInviteViewAccess(Context context) {
		super(context, ContactInviteView.class, "contact_invites_view");
	}

	@Override
	public ContactInviteView fromCursor(String selfMemberUserOid, ContactInviteView obj, Cursor cursor, boolean cloneObj) {
		// The base fields come first from super.fromCursor. Each status flag is read separately
		// with getBoolean, apart from the status text.
		obj = super.fromCursor(selfMemberUserOid, obj, cursor, cloneObj);
		obj.setOwnerId(getPositiveLong(cursor, "owner_id"));
		obj.setRecipientId(getPositiveLong(cursor, "recipient_id"));
		obj.setOrganizationId(getPositiveLong(cursor, "organization_id"));
		obj.setName(getString(cursor, "name"));
		obj.setEmail(getString(cursor, "email"));
		obj.setMobilePhone(getString(cursor, "mobile_phone"));
		obj.setRequest(getString(cursor, "request"));
		obj.setResponse(getString(cursor, "response"));
		obj.setStatus(getString(cursor, "status"));
		obj.setAccepted(getBoolean(cursor, "accepted"));
		obj.setDeclined(getBoolean(cursor, "declined"));
		obj.setCancelled(getBoolean(cursor, "cancelled"));
		obj.setBlocked(getBoolean(cursor, "blocked"));
		obj.setOwnerName(getString(cursor, "owner_name"));
		obj.setOwnerLogin(getString(cursor, "owner_login"));
		obj.setRecipientName(getString(cursor, "recipient_name"));
		obj.setRecipientLogin(getString(cursor, "recipient_login"));
		return obj;
	}
}
