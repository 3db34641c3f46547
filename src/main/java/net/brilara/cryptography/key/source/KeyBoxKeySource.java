/*
 * Wraps a GPG key box as a read-only key source: loading parses the file or URL stream into a
 * BcKeyBox, while creating or storing one throws. Through the base class's load() and store(),
 * those throws surface as IOExceptions, so an absent file with no URL fails instead of yielding an
 * empty box.
 */
package net.brilara.cryptography.key.source;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.bc.BcKeyBox;

/**
 * A source for PGP public keys.
 * Can be created from key boxes.
 */
public class KeyBoxKeySource extends AResourceKeySource<KeyBox> {

    public KeyBoxKeySource(final File file) {
        super(file);
        setType(EKeySource.KEYSTORE);
    }

    public KeyBoxKeySource(final URL url) {
        super(url);
        setType(EKeySource.KEYSTORE);
    }

    @Override
    protected KeyBox createKeySource() throws Exception {
        // Reached from load() only when the file does not exist and no URL was given.
        throw new RuntimeException("Cannot create a key box.");
    }

    @Override
    protected KeyBox loadKeySource(final InputStream is) throws Exception {
        return new BcKeyBox(is);
    }

    @Override
    protected void storeKeySource(final KeyBox source, final OutputStream os) throws Exception {
        throw new RuntimeException("Cannot store a key box.");
    }
}
