package net.brilara.cryptography.key.source;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * A key source which should be load from a URL or file.
 *
 * @param <T> The type of the key source
 */
public abstract class AResourceKeySource<T> extends SimpleKeySource<T> {

    /**
     * Only one of file and url is ever set; the constructor used decides which path load and store
     * take.
     */
    private final File file;
    private final URL url;

    public AResourceKeySource(final File file) {
        this.file = file;
        this.url = null;
    }

    public AResourceKeySource(final URL url) {
        this.url = url;
        this.file = null;
    }

    /**
     * Order: an existing file is read first, then the URL, and only if neither applies is a new
     * empty source created. A file that does not exist yet therefore yields a fresh source that
     * store can later write.
     */
    public void load() throws IOException {
        if ((file != null) && file.exists()) {
            try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
                setSource(loadKeySource(is));
            } catch (final Exception e) {
                throw new IOException("Could not load key source from file: " + file, e);
            }
        } else if (url != null) {
            try (InputStream is = new BufferedInputStream(url.openStream())) {
                setSource(loadKeySource(is));
            } catch (final Exception e) {
                throw new IOException("Could not load key source from URL: " + url, e);
            }
        } else {
            try {
                setSource(createKeySource());
            } catch (final Exception e) {
                throw new IOException("Could not create key source.", e);
            }
        }
    }

    public void store() throws IOException {
        File outputFile = null;
        if (file != null) {
            outputFile = file;
        } else if (url != null) {
            // Only a file: URL converts to a File here; any other URL gives null and store fails
            // below.
            outputFile = FileUtils.toFile(url);
        }
        if (outputFile == null) {
            throw new IOException("No file resource given to store key source to.");
        }
        final File parent = outputFile.getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked; a directory that cannot be made surfaces as the
            // FileOutputStream failure.
            parent.mkdirs();
        }
        // The file is truncated on open, so a failing storeKeySource can leave it empty or partly
        // written.
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            storeKeySource(getSource(), os);
        } catch (final Exception e) {
            throw new IOException("Could not store key source to file: " + outputFile, e);
        }
    }

    /**
     * Create an empty key source
     *
     * @return The empty key source
     * @throws Exception on errors
     */
    protected abstract T createKeySource() throws Exception;

    /**
     * Load the key source from the given input stream.
     *
     * @param is The input stream to load from
     * @return The loaded key source
     * @throws Exception on errors
     */
    protected abstract T loadKeySource(InputStream is) throws Exception;

    /**
     * Store the key source to the given output stream.
     *
     * @param source The key source to store
     * @param os     The output stream where to store the key source
     * @throws Exception on errors
     */
    protected abstract void storeKeySource(T source, OutputStream os) throws Exception;
}
