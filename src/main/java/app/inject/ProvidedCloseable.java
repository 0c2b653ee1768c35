/*
 * Closing gets the event store from the ComponentImpl's provider and closes it, and any failure is
 * rethrown unchecked through sneakyThrow.
 */
package app.inject;

import java.io.Closeable;

import app.persistence.EventStore;

public abstract class ProvidedCloseable implements Closeable {

    @Override
    public final void close() {
        try {
            // The cast requires this object to be a ComponentImpl; if it is not, the
            // ClassCastException is caught and rethrown.
            EventStore eventStore = (EventStore) ((ComponentImpl) this).eventStoreProvider.get();
            eventStore.close();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows the throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
