/*
 * Lets an adapter switch an admin mode on and off and report it.
 */
package co.eldenor.android.messenger.common.adapter;

public interface AdminModeAdapter {

    void setAdminMode(boolean adminDeleteAll);
    boolean getAdminMode();
}
