/*
 * A factory whose id chooses what get builds. Id 0 yields an EventRuntime from two clocks, a
 * scheduler, an uploader and a work initializer. Any other id yields an EventStoreImpl from the
 * same clocks, a store config, a schema manager and a name provider. The three constructor
 * providers are cast to different types depending on id, so each must be paired with the id it is
 * meant for.
 */
package app.inject;

import app.clock.Clock;
import app.clock.EventClockFactory;
import app.clock.UptimeClockFactory;
import app.di.Provider;
import app.factory.Factory;
import app.persistence.EventStoreImpl;
import app.persistence.SchemaManager;
import app.persistence.StoreConfig;
import app.scheduling.Scheduler;
import app.uploader.Uploader;
import app.uploader.WorkInitializer;

public final class SwitchingProvider implements Factory {
    public final int id;
    public final Provider eventClockProvider;
    public final Provider uptimeClockProvider;
    public final Provider schedulerOrConfigProvider;
    public final Provider uploaderOrSchemaProvider;
    public final Provider initializerOrNameProvider;

    public SwitchingProvider(Factory schedulerOrConfig, Provider uploaderOrSchema, Provider initializerOrName, int i) {
        // Both clock providers come from singleton holders rather than arguments, so every
        // instance shares the same two clock factories.
        EventClockFactory eventClock = EventClockFactory.InstanceHolder.INSTANCE;
        UptimeClockFactory uptimeClock = UptimeClockFactory.InstanceHolder.INSTANCE;
        this.id = i;
        this.eventClockProvider = eventClock;
        this.uptimeClockProvider = uptimeClock;
        this.schedulerOrConfigProvider = schedulerOrConfig;
        this.uploaderOrSchemaProvider = uploaderOrSchema;
        this.initializerOrNameProvider = initializerOrName;
    }

    @Override
    public final Object get() {
        int i = this.id;
        // Every call asks the providers again, so whether results are shared depends on those
        // providers.
        if (i == 0) {
            Clock eventClock = (Clock) this.eventClockProvider.get();
            Clock uptimeClock = (Clock) this.uptimeClockProvider.get();
            Scheduler scheduler = (Scheduler) this.schedulerOrConfigProvider.get();
            Uploader uploader = (Uploader) this.uploaderOrSchemaProvider.get();
            WorkInitializer initializer = (WorkInitializer) this.initializerOrNameProvider.get();
            return new EventRuntime(eventClock, uptimeClock, scheduler, uploader, initializer);
        } else {
            Clock eventClock = (Clock) this.eventClockProvider.get();
            Clock uptimeClock = (Clock) this.uptimeClockProvider.get();
            Object config = this.schedulerOrConfigProvider.get();
            Object schemaManager = this.uploaderOrSchemaProvider.get();
            // Here the third provider is passed on unresolved, so the store can ask it for the
            // name later.
            Provider nameProvider = this.initializerOrNameProvider;
            return new EventStoreImpl(eventClock, uptimeClock, (StoreConfig) config, (SchemaManager) schemaManager, nameProvider);
        }
    }
}
