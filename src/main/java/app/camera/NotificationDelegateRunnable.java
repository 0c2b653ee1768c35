/*
 * Carries one of two jobs: turning the torch on or off through a TorchController, or configuring
 * the app's notification delegate. Each of the two constructors fixes the kind, and completer
 * holds a Completer or a TaskCompletion to match.
 */
package app.camera;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import androidx.appcompat.widget.h0_2;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import tasks.TaskCompletion;

public final class NotificationDelegateRunnable implements Runnable
{
    /**
     * 0 selects the torch path. Any other value takes the notification path, which casts target to
     * Context.
     */
    public final int kind;
    public final Object target;
    public final boolean enabled;
    /**
     * Its type depends on kind, so it is cast only inside the matching branch.
     */
    public final Object completer;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ((TorchController)this.target).setTorch((CallbackToFutureAdapter.Completer)this.completer, this.enabled);
                break;
            }
            default: {
                final Context context = (Context)this.target;
                final boolean enabled = this.enabled;
                final TaskCompletion completion = (TaskCompletion)this.completer;
                try {
                    int n = 0;
                    // The delegate is configured only when the calling uid equals the app's own
                    // uid. Otherwise just an error naming the package is logged.
                    if (Binder.getCallingUid() == context.getApplicationInfo().uid) {
                        n = 1;
                    }
                    if (n == 0) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append("error configuring notification delegate for package ");
                        sb.append(context.getPackageName());
                        Log.e("FirebaseMessaging", sb.toString());
                    }
                    else {
                        Context context2;
                        // Falls back to the given context when it has no application context.
                        if ((context2 = context.getApplicationContext()) == null) {
                            context2 = context;
                        }
                        // Mode 0 is MODE_PRIVATE. apply writes the flag asynchronously.
                        final SharedPreferences.Editor edit = context2.getSharedPreferences("com.google.firebase.messaging", 0).edit();
                        edit.putBoolean("proxy_notification_initialized", true);
                        edit.apply();
                        final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                        if (enabled) {
                            h0_2.l(notificationManager);
                        }
                        else if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                            h0_2.A(notificationManager);
                        }
                    }
                }
                finally {
                    // The completion always gets a null result, even when an exception escapes the
                    // try. Waiters are released, and the exception still propagates.
                    completion.setResult(null);
                }
                break;
            }
        }
    }
    
    public NotificationDelegateRunnable(final TorchController target, final CallbackToFutureAdapter.Completer completer, final boolean enabled) {
        this.kind = 0;
        this.target = target;
        this.completer = completer;
        this.enabled = enabled;
    }
    
    /**
     * The argument order differs from the torch constructor, with the flag before the completion.
     */
    public NotificationDelegateRunnable(final Context target, final boolean enabled, final TaskCompletion completion) {
        this.kind = 1;
        this.target = target;
        this.enabled = enabled;
        this.completer = completion;
    }
}
