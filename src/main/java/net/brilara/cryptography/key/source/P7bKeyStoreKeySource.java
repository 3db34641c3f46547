/*
 * Keeps the certificates of a PKCS#7 (p7b) bundle in an in-memory BKS key store. Loading copies
 * the certificates of a CMS signed-data structure into that store, and storing writes the store's
 * certificates out as a new signed-data structure, so only certificates, not private keys, survive
 * a round trip.
 */
package net.brilara.cryptography.key.source;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSProcessableByteArray;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedData;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

/**
 * A source for certificate base keys.
 * Can be created from the p7b format.
 */
public class P7bKeyStoreKeySource extends AResourceKeySource<KeyStore> {

    public P7bKeyStoreKeySource(final File file) {
        super(file);
        setType(EKeySource.KEYSTORE);
    }

    public P7bKeyStoreKeySource(final URL url) {
        super(url);
        setType(EKeySource.KEYSTORE);
    }

    @Override
    protected KeyStore createKeySource() throws Exception {
        final KeyStore ks = KeyStore.getInstance("BKS", "BRILARA-BC");
        // A null stream makes the KeyStore API start an empty BKS store, here without a password.
        ks.load(null, null);
        return ks;
    }

    @Override
    protected KeyStore loadKeySource(final InputStream is) throws Exception {
        final CMSSignedData data = new CMSSignedData(is);
        final Store<X509CertificateHolder> certStore = data.getCertificates();
        // The certificate store of the signed data is handed to SmimeUtil to be turned into a BKS
        // store; signer information is not looked at.
        return SmimeUtil.convertToKeyStore(certStore, "BKS", null);
    }

    @Override
    protected void storeKeySource(final KeyStore source, final OutputStream os) throws Exception {
        // No signer is added to the generator, so the output carries certificates only; each alias
        // contributes the certificate that KeyStore.getCertificate returns for it, which for a key
        // entry is the first certificate of its chain.
        final CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        final Enumeration<String> aliases = source.aliases();
        while (aliases.hasMoreElements()) {
            final Certificate cert = source.getCertificate(aliases.nextElement());
            gen.addCertificate(new X509CertificateHolder(cert.getEncoded()));
        }
        // Empty content is passed because only the certificate set is wanted.
        final CMSSignedData data = gen.generate(new CMSProcessableByteArray(new byte[0]));
        os.write(data.getEncoded());
    }
}
