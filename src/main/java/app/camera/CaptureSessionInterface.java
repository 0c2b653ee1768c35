/*
 * Declares a capture session contract: opening against a camera device with an asynchronous
 * result, holding a session config and capture configs, issuing or cancelling requests, and
 * closing or releasing.
 */
package app.camera;

import android.hardware.camera2.CameraDevice;

import java.util.List;

import async.AsyncResult;

public interface CaptureSessionInterface
{
    void cancelIssuedCaptureRequests();
    
    void close();
    
    List<androidx.camera.core.impl.f_2> getCaptureConfigs();
    
    androidx.camera.core.impl.r_2 getSessionConfig();
    
    void issueCaptureRequests(final List<androidx.camera.core.impl.f_2> captureConfigs);
    
    AsyncResult<Void> open(final androidx.camera.core.impl.r_2 sessionConfig, final CameraDevice cameraDevice, final androidx.camera.camera2.internal.o_2 opener);
    
    /**
     * Returns a raw AsyncResult, so callers get no result type.
     */
    AsyncResult release();
    
    void setSessionConfig(final androidx.camera.core.impl.r_2 sessionConfig);
}
