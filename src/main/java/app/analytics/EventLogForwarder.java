/*
 * Forwards each event that has a non-null source and a name not in BodySink's blocked set to the
 * registry's relay with code 3. The name, the timestamp in milliseconds and the original parameter
 * bundle are packed into a new bundle for that call.
 */
package app.analytics;

import android.os.Bundle;

import app.measurement.EventSource;
import app.relay.CallbackRelay;

public final class EventLogForwarder implements EventSource.Listener {
    public final EventLogRegistry registry;

    public EventLogForwarder(EventLogRegistry eventLogRegistry) {
        this.registry = eventLogRegistry;
    }

    @Override
    public final void onEvent(long timestampMillis, Bundle bundle, String source, String name) {
        EventLogRegistry eventLogRegistry = this.registry;
        // An event is skipped when its source is null or when its name is blocked, whichever check
        // fails first.
        if (source != null && !BodySink.blockedNames.contains(name)) {
            Bundle bundle2 = new Bundle();
            bundle2.putString("name", name);
            bundle2.putLong("timestampInMillis", timestampMillis);
            bundle2.putBundle("params", bundle);
            ((CallbackRelay) eventLogRegistry.callback).send(3, bundle2);
        }
    }
}
