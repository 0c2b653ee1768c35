/*
 * Wraps one of three deferred camera actions in a Runnable that holds four untyped arguments and a
 * selector. The selector decides how the arguments are cast in run: kind 0 applies a use-case
 * update to a Camera2CameraImpl, kind 1 forwards capture progress to a wrapped callback, and any
 * other kind forwards a capture failure.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import androidx.camera.camera2.internal.Camera2CameraImpl;

import compat.CaptureCallbacks;

public final class CameraCallbackRunnable implements Runnable {
    /**
     * Chosen once at construction. Only 0 and 1 are matched explicitly; every other value runs the
     * failure branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * The creator must pass the arguments in the order run expects for the given kind, because
     * nothing is checked until run casts them.
     */
    public CameraCallbackRunnable(final Object o, final Object o2, final Object o3, final Object o4, int kind) {
        this.kind = kind;
        this.first = o;
        this.second = o2;
        this.third = o3;
        this.fourth = o4;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // A wrong kind or argument order shows up here as a ClassCastException on the
                // executing thread, not at construction.
                final Camera2CameraImpl camera2CameraImpl = (Camera2CameraImpl)this.first;
                final String s = (String)this.second;
                final androidx.camera.core.impl.r_2 sessionConfig = (androidx.camera.core.impl.r_2)this.third;
                final androidx.camera.core.impl.t_2 config = (androidx.camera.core.impl.t_2)this.fourth;
                camera2CameraImpl.r("Use case " + s + " UPDATED");
                camera2CameraImpl.l.e(s, sessionConfig, config);
                camera2CameraImpl.I();
                break;
            }
            case 1: {
                final CaptureCallbacks.ExecutorCallback wrapper = (CaptureCallbacks.ExecutorCallback)this.first;
                final CameraCaptureSession cameraCaptureSession = (CameraCaptureSession)this.second;
                final CaptureRequest captureRequest = (CaptureRequest)this.third;
                final CaptureResult captureResult = (CaptureResult)this.fourth;
                // The callback runs on whichever thread executes this Runnable, not on the thread
                // that created it.
                wrapper.callback.onCaptureProgressed(cameraCaptureSession, captureRequest, captureResult);
                break;
            }
            default: {
                // Reached for every kind except 0 and 1, so fourth must be a CaptureFailure for
                // those kinds.
                final CaptureCallbacks.ExecutorCallback wrapper = (CaptureCallbacks.ExecutorCallback)this.first;
                final CameraCaptureSession cameraCaptureSession2 = (CameraCaptureSession)this.second;
                final CaptureRequest captureRequest2 = (CaptureRequest)this.third;
                final CaptureFailure captureFailure = (CaptureFailure)this.fourth;
                wrapper.callback.onCaptureFailed(cameraCaptureSession2, captureRequest2, captureFailure);
                break;
            }
        }
    }
}
