/*
 * A Callable that, when run, wraps the stored ProviderHost's payload in a new ProviderResult; the
 * payload is read at call time, not at construction.
 */
package app.proto;

import java.util.concurrent.Callable;

public final class ProviderCallable implements Callable {
    public final ProviderHost source;

    public ProviderCallable(ProviderHost host) {
        this.source = host;
    }

    @Override
    public final Object call() {
        ProviderHost host = this.source;
        return new ProviderResult(host.payload);
    }
}
