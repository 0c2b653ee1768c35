/*
 * Reacts to each completed capture by reading the capture session's current session config under
 * the session lock. It derives a single capture config from that config's f and passes it back to
 * the session's c as a one-element list. When the session has no config, the callback does
 * nothing.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import androidx.camera.camera2.internal.CaptureSession;

import java.util.Collections;

import logging.CameraLogger;
import util.CaptureConfigs;

public final class SessionCaptureCallback extends CameraCaptureSession.CaptureCallback
{
    public final CaptureSession captureSession;
    
    public SessionCaptureCallback(final CaptureSession captureSession) {
        this.captureSession = captureSession;
    }
    
    @Override
    public final void onCaptureCompleted(final CameraCaptureSession cameraCaptureSession, final CaptureRequest captureRequest, final TotalCaptureResult totalCaptureResult) {
        // The null check and the hand-off both happen under the session's lock a, so g cannot
        // change between them.
        synchronized (this.captureSession.a) {
            final androidx.camera.core.impl.r_2 g = this.captureSession.g;
            if (g == null) {
                return;
            }
            final androidx.camera.core.impl.f_2 f = g.f;
            CameraLogger.debug("CaptureSession");
            final CaptureSession captureSession = this.captureSession;
            captureSession.p.getClass();
            captureSession.c(Collections.singletonList(CaptureConfigs.derive(f)));
        }
    }
}
