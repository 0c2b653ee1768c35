/*
 * Listens to an event source and forwards only events whose names are in the registry's name set.
 * Each forwarded event is sent to the registry's callback relay with code 2, as a new bundle
 * holding the mapped name under "events". When the mapping yields null, the original name is sent
 * instead.
 */
package app.analytics;

import android.os.Bundle;

import java.util.HashSet;

import app.helpers.CoroutineHelpers;
import app.measurement.EventSource;
import app.names.EventNameTables;
import app.relay.CallbackRelay;

public final class AllowedEventForwarder implements EventSource.Listener {
    public final EventFilterRegistry registry;

    public AllowedEventForwarder(EventFilterRegistry eventFilterRegistry) {
        this.registry = eventFilterRegistry;
    }

    @Override
    public final void onEvent(long timestampMillis, Bundle bundle, String source, String name) {
        EventFilterRegistry eventFilterRegistry = this.registry;
        // Names not in the set are dropped without any callback, and the set is read on every
        // event.
        if (eventFilterRegistry.eventNames.contains(name)) {
            Bundle bundle2 = new Bundle();
            HashSet hashSet = BodySink.blockedNames;
            String mapped = CoroutineHelpers.mapName(name, EventNameTables.sourceNames, EventNameTables.targetNames);
            if (mapped == null) {
                mapped = name;
            }
            bundle2.putString("events", mapped);
            ((CallbackRelay) eventFilterRegistry.callback).send(2, bundle2);
        }
    }
}
