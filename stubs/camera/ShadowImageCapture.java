package camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.util.Size;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ResolutionInfo;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.lifecycle.ProcessCameraProvider;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Stands in for the phone's cameras, which these machines lack. install() gives Robolectric's camera
 * shadows a back and a front camera with a flash unit, on which CameraX's Camera2 implementation
 * starts as on a phone (flash mode, torch and lens switch are CameraX's own). A preview surface and
 * a capture session never deliver a frame here, so this shadow of ImageCapture.takePicture takes the
 * picture: what the camera sees (scene) at the bound capture resolution, as a JPEG frame handed to the
 * callback. Registered for the tests in src/test/resources/robolectric.properties.
 */
@Implements(ImageCapture.class)
public class ShadowImageCapture {
    /** What the camera sees; a plain grey field when null. */
    public static Bitmap scene;

    @RealObject private ImageCapture realObject;

    /** Adds the back ("0") and front ("1") cameras and lets CameraX start anew on them. */
    public static void install() {
        scene = null;
        ProcessCameraProvider.shutdown();
        Context context = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT));
    }

    private static CameraCharacteristics characteristics(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 800, 600));
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        // The HAL's formats: BLOB (JPEG), IMPLEMENTATION_DEFINED (preview), YUV_420_888 (analysis)
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[] {0x21, 0x22, 0x23}) {
            streams.addOutputSize(format, new Size(800, 600)).addOutputSize(format, new Size(320, 240));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        return characteristics;
    }

    @Implementation
    protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
        ResolutionInfo resolution = realObject.getCamera() == null ? null : realObject.getResolutionInfo();
        if (resolution == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA,
                    "Not bound to a valid Camera [" + realObject + "]", null)));
            return;
        }
        Size size = resolution.getResolution();
        Bitmap frame = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        if (scene == null) frame.eraseColor(Color.GRAY);
        else new Canvas(frame).drawBitmap(scene, null, new Rect(0, 0, size.getWidth(), size.getHeight()), null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        ImageProxy image = new JpegFrame(jpeg.toByteArray(), size, resolution.getRotationDegrees());
        executor.execute(() -> callback.onCaptureSuccess(image));
    }

    /** A JPEG frame as CameraX delivers one: one plane holding the file's bytes. */
    private static class JpegFrame implements ImageProxy {
        private final ByteBuffer bytes;
        private final Size size;
        private final int rotation;
        private Rect crop;

        JpegFrame(byte[] jpeg, Size size, int rotation) {
            this.bytes = ByteBuffer.wrap(jpeg);
            this.size = size;
            this.rotation = rotation;
            this.crop = new Rect(0, 0, size.getWidth(), size.getHeight());
        }

        @Override public void close() {}
        @Override public Rect getCropRect() { return crop; }
        @Override public void setCropRect(Rect rect) { if (rect != null) crop = rect; }
        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return size.getWidth(); }
        @Override public int getHeight() { return size.getHeight(); }
        @Override public Image getImage() { return null; }

        @Override public PlaneProxy[] getPlanes() {
            return new PlaneProxy[] {new PlaneProxy() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return bytes.duplicate(); }
            }};
        }

        @Override public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
                @Override public long getTimestamp() { return 0; }
                @Override public int getRotationDegrees() { return rotation; }
                @Override public Matrix getSensorToBufferTransformMatrix() { return new Matrix(); }
                @Override public void populateExifData(ExifData.Builder exifBuilder) {}
            };
        }
    }
}
