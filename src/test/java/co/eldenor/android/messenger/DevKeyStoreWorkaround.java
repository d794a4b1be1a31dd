package co.eldenor.android.messenger;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/** TEMPORARY (development only): JDK key stores refuse getEntry(alias, null) for key entries. */
public final class DevKeyStoreWorkaround extends KeyStoreSpi {
    private final KeyStore d;

    public DevKeyStoreWorkaround() throws Exception {
        d = KeyStore.getInstance("PKCS12", "SUN");
    }

    public static void install() {
        if (Security.getProvider("DevKS") == null) {
            Provider p = new Provider("DevKS", "1.0", "dev") {
            };
            p.put("KeyStore.PKCS12", DevKeyStoreWorkaround.class.getName());
            Security.insertProviderAt(p, 1);
        }
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) throws java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.UnrecoverableEntryException {
        if (protParam == null && d.isKeyEntry(alias)) {
            return new KeyStore.PrivateKeyEntry((PrivateKey) d.getKey(alias, null), d.getCertificateChain(alias));
        }
        return d.getEntry(alias, protParam);
    }

    @Override public Key engineGetKey(String a, char[] p) { try { return d.getKey(a, p); } catch (Exception e) { throw new RuntimeException(e); } }
    @Override public Certificate[] engineGetCertificateChain(String a) { try { return d.getCertificateChain(a); } catch (Exception e) { throw new RuntimeException(e); } }
    @Override public Certificate engineGetCertificate(String a) { try { return d.getCertificate(a); } catch (Exception e) { throw new RuntimeException(e); } }
    @Override public Date engineGetCreationDate(String a) { try { return d.getCreationDate(a); } catch (Exception e) { throw new RuntimeException(e); } }
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) throws java.security.KeyStoreException { d.setKeyEntry(a, k, p, c); }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) throws java.security.KeyStoreException { d.setKeyEntry(a, k, c); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) throws java.security.KeyStoreException { d.setCertificateEntry(a, c); }
    @Override public void engineDeleteEntry(String a) throws java.security.KeyStoreException { d.deleteEntry(a); }
    @Override public Enumeration<String> engineAliases() { try { return d.aliases(); } catch (Exception e) { throw new RuntimeException(e); } }
    @Override public boolean engineContainsAlias(String a) { try { return d.containsAlias(a); } catch (Exception e) { throw new RuntimeException(e); } }
    @Override public int engineSize() { try { return d.size(); } catch (Exception e) { throw new RuntimeException(e); } }
    @Override public boolean engineIsKeyEntry(String a) { try { return d.isKeyEntry(a); } catch (Exception e) { throw new RuntimeException(e); } }
    @Override public boolean engineIsCertificateEntry(String a) { try { return d.isCertificateEntry(a); } catch (Exception e) { throw new RuntimeException(e); } }
    @Override public String engineGetCertificateAlias(Certificate c) { try { return d.getCertificateAlias(c); } catch (Exception e) { throw new RuntimeException(e); } }
    @Override public void engineStore(OutputStream s, char[] p) throws java.io.IOException, java.security.NoSuchAlgorithmException, java.security.cert.CertificateException { try { d.store(s, p); } catch (java.security.KeyStoreException e) { throw new java.io.IOException(e); } }
    @Override public void engineLoad(InputStream s, char[] p) throws java.io.IOException, java.security.NoSuchAlgorithmException, java.security.cert.CertificateException { d.load(s, p); }
}
