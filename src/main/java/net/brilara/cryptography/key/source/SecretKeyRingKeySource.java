/*
 * Persists a collection of PGP secret key rings: loading hands parsing to PgpUtil.loadSecretKeys,
 * creating yields an empty collection for when neither an existing file nor a URL is available,
 * and storing writes the collection's own encoding to the stream.
 */
package net.brilara.cryptography.key.source;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * A source for PGP secret keys.
 * Can be created from secret key files.
 */
public class SecretKeyRingKeySource extends AResourceKeySource<PGPSecretKeyRingCollection> {

    public SecretKeyRingKeySource(final File file) {
        super(file);
        setType(EKeySource.KEYSTORE);
    }

    public SecretKeyRingKeySource(final URL url) {
        super(url);
        setType(EKeySource.KEYSTORE);
    }

    @Override
    protected PGPSecretKeyRingCollection createKeySource() throws Exception {
        return new PGPSecretKeyRingCollection(Collections.emptyList());
    }

    @Override
    protected PGPSecretKeyRingCollection loadKeySource(final InputStream is) throws Exception {
        return PgpUtil.loadSecretKeys(is);
    }

    @Override
    protected void storeKeySource(final PGPSecretKeyRingCollection source, final OutputStream os) throws Exception {
        // The collection encodes itself in binary form; no ASCII armour is applied here.
        source.encode(os);
    }
}
