/*
 * Stands in for the back camera in Robolectric tests of the camera screen. register installs a
 * camera with a 1.28 x 0.96 mm sensor of 640 x 480 pixels and clears what earlier tests left
 * behind. open then hands the screen's preview listener a surface. Each capture the Session shadow
 * sees releases one permit, and answer waits for that permit before delivering a test image to the
 * screen's camera. The Preview shadow returns copies of whatever bitmap show last stored.
 */
package com.ixvetro.dropometer.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.util.Size;
import android.util.SizeF;
import android.view.TextureView;
import android.widget.FrameLayout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextureView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Plays the back camera for the tests of the camera screen: registers it (640x480 pictures whose
 * sensor gives 0.01 mm per pixel at the image calibrator 5), opens it as the preview's surface
 * would, answers the screen's picture requests with the test's images and shows the test's frame
 * in the preview. Register Session and Preview with @Config(shadows = ...).
 */
public final class TestCamera {
    /**
     * Also the row stride of every plane that image builds, and the size every built Image
     * reports, whatever buffer it wraps.
     */
    public static final int WIDTH = 640, HEIGHT = 480;
    /**
     * Starts at zero and gains one permit per capture, so each answer consumes exactly one
     * request; it is static and shared by all tests, hence the drain in register.
     */
    private static final Semaphore requests = new Semaphore(0);
    /**
     * Volatile so a bitmap set by show on the test thread is seen by getBitmap on whichever thread
     * the screen reads the preview from.
     */
    private static volatile Bitmap frame;

    private TestCamera() {
    }

    /** The device side of a capture session: it counts the requests for pictures. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
            // The permit is released before the real capture runs, so a test blocked in answer
            // wakes as soon as the request is made.
            requests.release();
            return super.capture(request, callback, handler);
        }
    }

    /** The preview shows the frame the test set. */
    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        @Implementation
        protected Bitmap getBitmap() {
            Bitmap shown = frame;
            // A fresh immutable ARGB_8888 copy per call, so the screen never holds the test's own
            // bitmap; before any show it returns null.
            return shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    public static void register(Context context) {
        // Permits and the frame are static, so requests or frames from a previous test would
        // otherwise satisfy this one's answer or preview.
        requests.drainPermits();
        frame = null;
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // 1.28 mm / 640 = 0.96 mm / 480 = 0.002 mm per sensor pixel, square in both directions.
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(1.28f, 0.96f));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(WIDTH, HEIGHT));
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /** The preview's surface exists: the camera opens. On the main thread. */
    public static void open(FrameLayout frame) {
        TextureView preview = (TextureView) frame.getChildAt(0);
        // Needs the preview TextureView as the layout's first child with its listener already set
        // by the screen; texture name 0 is passed.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), frame.getWidth(), frame.getHeight());
    }

    public static void show(Bitmap preview) {
        frame = preview;
    }

    public static CameraV2 camera(Activity screen) throws Exception {
        // getDeclaredField searches only the activity's own class, so mCamera must be declared
        // there and not inherited.
        Field camera = screen.getClass().getDeclaredField("mCamera");
        camera.setAccessible(true);
        return (CameraV2) camera.get(screen);
    }

    /** Waits for the screen's next picture request and answers it with image. */
    public static void answer(Activity screen, Image image) throws Exception {
        // Fails after 20 seconds if the screen never called capture since the last answer or
        // register.
        assertTrue("no picture asked for", requests.tryAcquire(20, TimeUnit.SECONDS));
        camera(screen).deliver(image);
    }

    public static Image jpeg(Bitmap picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // JPEG bytes go in a single plane whose pixel stride is given as 0.
        return image(ImageFormat.JPEG, ByteBuffer.wrap(out.toByteArray()), 0);
    }

    /** A YUV_420_888 picture of zeros: the luma plane, then U and V interleaved in one buffer. */
    public static Image yuv() {
        ByteBuffer luma = ByteBuffer.allocate(WIDTH * HEIGHT);
        ByteBuffer chroma = ByteBuffer.allocate(WIDTH * HEIGHT / 2);
        // Both slices share the 153600-byte chroma buffer with pixel stride 2: U covers bytes 0 to
        // 153598 and V bytes 1 to 153599, each 153599 long. The limit is restored before
        // position(1), because the U slice lowered it to 153599 and V would otherwise lose its
        // last byte.
        return image(ImageFormat.YUV_420_888, luma, 1, chroma.position(0).limit(WIDTH * HEIGHT / 2 - 1).slice(), 2, chroma.limit(WIDTH * HEIGHT / 2).position(1).slice(), 2);
    }

    /** planes: each buffer followed by its pixel stride. */
    private static Image image(int format, Object... planes) {
        Image.Plane[] result = new Image.Plane[planes.length / 2];
        for (int i = 0; i < result.length; i++) {
            ByteBuffer buffer = (ByteBuffer) planes[2 * i];
            // Strides arrive boxed in the Object varargs and are unboxed here.
            int stride = (int) planes[2 * i + 1];
            result[i] = new Image.Plane() {
                @Override
                public int getRowStride() {
                    // For a chroma plane one row is 320 samples at stride 2, so 640 bytes; 240
                    // rows fill the 153600-byte buffer.
                    return WIDTH;
                }

                @Override
                public int getPixelStride() {
                    return stride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }
        return new Image() {
            @Override
            public int getFormat() {
                return format;
            }

            @Override
            public int getWidth() {
                return WIDTH;
            }

            @Override
            public int getHeight() {
                return HEIGHT;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Image.Plane[] getPlanes() {
                return result;
            }

            @Override
            public void close() {
            }
        };
    }
}
