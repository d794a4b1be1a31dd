package co.eldenor.android.sdk.crypto.keystore;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.util.FileUtils;

/**
 * A specialization of {@link AppLocalCredentialStore} whose keystore password
 * is set directly rather than obtained from the user.
 */
public class ManagedCredentialStore extends AppLocalCredentialStore {

    /**
     * Stays null until setPassword is called, and getKeyStorePassword returns that null.
     */
    private String mPassword;


    public void setPassword(String password) {
        mPassword = password;
    }


    public boolean deleteKeyStore(String aliasHash) {
        // Uses the same name as getKeyStoreFileName, e.g. "abc" becomes "abc-managed.jks".
        String keyStoreFileName = getKeyStoreFileName(aliasHash);
        return FileUtils.delete(EldeNorOrm.context(), keyStoreFileName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKeyStorePassword() {
        return mPassword;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKeyStoreFileName(String hashString) {
        return hashString + "-managed.jks";
    }

}
