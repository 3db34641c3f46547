package net.brilara.cryptography.key.source;

import net.brilara.cryptography.enums.EKeySource;

/**
 * A simple implementation for key sources.
 *
 * @param <T> The type for the key material source
 */
public class SimpleKeySource<T> implements IKeySource<T> {

    private T source;
    private EKeySource type;

    public SimpleKeySource() {
        // Source stays null until set, so getSource on a fresh instance returns null.
        setType(EKeySource.UNKNOWN);
    }

    public SimpleKeySource(final T source, final EKeySource type) {
        setSource(source);
        setType(type);
    }

    @Override
    public T getSource() {
        return source;
    }

    public void setSource(final T source) {
        this.source = source;
    }

    @Override
    public EKeySource getType() {
        return type;
    }

    public void setType(final EKeySource type) {
        this.type = type;
    }
}
