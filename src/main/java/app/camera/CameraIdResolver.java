package app.camera;

import android.hardware.camera2.CameraCharacteristics;

import java.util.List;

public final class CameraIdResolver {

    // With cameras "0" and "1" present: if "0" already faces back (for a back request) returns "1",
    // if "1" already faces front (for a front request) returns "0"; otherwise null.
    public static String findCameraIdByFacing(r.z_2 cameraSource, Integer lensFacing, List<String> cameraIds) {
        // A null facing always yields null.
        if (lensFacing == null) {
            return null;
        }
        // Only applies when both "0" and "1" are listed; LENS_FACING uses 0 for front and 1 for
        // back.
        if (cameraIds.contains("0") && cameraIds.contains("1")) {
            if (lensFacing == 1) {
                if (cameraSource.b("0").a(CameraCharacteristics.LENS_FACING) == 1) {
                    return "1";
                }
            } else if (lensFacing == 0 && cameraSource.b("1").a(CameraCharacteristics.LENS_FACING) == 0) {
                return "0";
            }
        }
        return null;
    }
}
