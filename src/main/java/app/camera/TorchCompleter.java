/*
 * Adapts a torch request to a future. When the completer is attached, it schedules the torch
 * change on the controller's executor and returns a label for the future.
 */
package app.camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class TorchCompleter implements CallbackToFutureAdapter.Resolver
{
    public final TorchController camera;
    public final boolean enabled;

    public TorchCompleter(final TorchController camera, final boolean enabled) {
        this.camera = camera;
        this.enabled = enabled;
    }

    @Override
    public final String attachCompleter(final CallbackToFutureAdapter.Completer completer) {
        final TorchController camera = this.camera;
        final boolean enabled = this.enabled;
        // The change runs later on the executor, and the returned label includes the flag, for
        // example "enableTorch: true".
        camera.executor.execute(new NotificationDelegateRunnable(camera, completer, enabled));
        return "enableTorch: " + enabled;
    }
}
