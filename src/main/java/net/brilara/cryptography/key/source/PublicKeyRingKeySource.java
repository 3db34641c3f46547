/*
 * Persists a collection of PGP public key rings: loading hands parsing to PgpUtil.loadPublicKeys,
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
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

/**
 * A source for PGP public keys.
 * Can be created from public key files.
 */
public class PublicKeyRingKeySource extends AResourceKeySource<PGPPublicKeyRingCollection> {

    public PublicKeyRingKeySource(final File file) {
        super(file);
        setType(EKeySource.KEYSTORE);
    }

    public PublicKeyRingKeySource(final URL url) {
        super(url);
        setType(EKeySource.KEYSTORE);
    }

    @Override
    protected PGPPublicKeyRingCollection createKeySource() throws Exception {
        return new PGPPublicKeyRingCollection(Collections.emptyList());
    }

    @Override
    protected PGPPublicKeyRingCollection loadKeySource(final InputStream is) throws Exception {
        return PgpUtil.loadPublicKeys(is);
    }

    @Override
    protected void storeKeySource(final PGPPublicKeyRingCollection source, final OutputStream os) throws Exception {
        // The collection encodes itself in binary form; no ASCII armour is applied here.
        source.encode(os);
    }
}
