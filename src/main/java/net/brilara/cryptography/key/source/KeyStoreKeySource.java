/*
 * Reads and writes a java.security.KeyStore of a caller-chosen type through the provider named
 * BRILARA-BC, with one password for opening, creating and saving. The type and password given to
 * the constructor are kept for the object's life and reused by every load, create and store.
 */
package net.brilara.cryptography.key.source;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;

import net.brilara.cryptography.enums.EKeySource;

/**
 * A source for certificate base keys.
 * Can be created from key stores.
 */
public class KeyStoreKeySource extends AResourceKeySource<KeyStore> {

    private final String type;
    private final char[] password;

    public KeyStoreKeySource(final File file, final String type, final char[] password) {
        super(file);
        setType(EKeySource.KEYSTORE);
        this.type = type;
        this.password = password;
    }

    public KeyStoreKeySource(final URL url, final String type, final char[] password) {
        super(url);
        setType(EKeySource.KEYSTORE);
        this.type = type;
        this.password = password;
    }

    @Override
    protected KeyStore createKeySource() throws Exception {
        final KeyStore ks = KeyStore.getInstance(type, "BRILARA-BC");
        // Loading from a null stream is how the KeyStore API starts an empty store, used when the
        // base class finds neither an existing file nor a URL.
        ks.load(null, password);
        return ks;
    }

    @Override
    protected KeyStore loadKeySource(final InputStream is) throws Exception {
        final KeyStore ks = KeyStore.getInstance(type, "BRILARA-BC");
        ks.load(is, password);
        return ks;
    }

    @Override
    protected void storeKeySource(final KeyStore source, final OutputStream os) throws Exception {
        // The same password that opened the store protects it on saving.
        source.store(os, password);
    }
}
