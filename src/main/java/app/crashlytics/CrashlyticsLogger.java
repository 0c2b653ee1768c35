/*
 * Receives analytics events and, for each one, asks Android's log whether the FirebaseCrashlytics
 * tag is loggable at debug level.
 */
package app.crashlytics;

import android.util.Log;

public final class CrashlyticsLogger implements AnalyticsEventListener {
    @Override
    public final void onEvent(AnalyticsEvent event) {
        Log.isLoggable("FirebaseCrashlytics", 3);
    }
}
