/*
 * Holds the set of event names to forward and the relay they go to. Building it registers an
 * AllowedEventForwarder on the source, and that forwarder reads both fields on each event.
 */
package app.analytics;

import java.util.HashSet;

import app.connector.EventConnector;
import app.measurement.EventSource;
import app.relay.CallbackRelay;

public final class EventFilterRegistry {
    public final HashSet eventNames;
    public final EventConnector.Callback callback;

    public EventFilterRegistry(EventSource eventSource, CallbackRelay relay) {
        this.callback = relay;
        eventSource.addListener(new AllowedEventForwarder(this));
        this.eventNames = new HashSet();
    }
}
