/*
 * Keeps the callback relay and attaches an EventLogForwarder to the event source at construction,
 * so later events from that source are checked for logging.
 */
package app.analytics;

import app.connector.EventConnector;
import app.measurement.EventSource;
import app.relay.CallbackRelay;

public final class EventLogRegistry {
    public final EventConnector.Callback callback;

    public EventLogRegistry(EventSource eventSource, CallbackRelay relay) {
        this.callback = relay;
        eventSource.addListener(new EventLogForwarder(this));
    }
}
