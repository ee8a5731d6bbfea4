/*
 * Turns a camera crop into a black-and-white edge map with OpenCV. The native library is loaded
 * once, when the class is first used. getUCM is static and builds its native Mats anew on each
 * call, always releasing them, so calls share no image state. The blurred grey crop is split by
 * Otsu into a bright and a dark class, and the gap between the two class means sets both Canny
 * thresholds. Constructing an instance only records the application context in a static field.
 */
package com.ixvetro.libdropometer.edgeDetection;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvetro.libdropometer.service.IxvetroLogger;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Edge maps of camera crops for the real-time contact-angle guides: OpenCV Canny edges, opaque
 * white on opaque black, of the crop's size.
 */
public class ExperimentalEdgeDetector {
    private static final String TAG = "ExperimentalEdgeDetector";
    private static final String OPENCV_LIBRARY = "opencv_java3";
    /**
     * Side of the Gaussian kernel that smooths the grey crop before Canny.
     */
    private static final int BLUR = 5;
    /**
     * Lowest upper Canny threshold, so that flat crops give no edges from noise.
     */
    private static final double MIN_THRESHOLD = 20;
    /**
     * Static and volatile, so all instances share one value and the last constructor that got a
     * context wins; it holds the application context, never the context passed in.
     */
    private static volatile Context context;

    static {
        // The library may already be loaded (ImageAnalyzer loads the same name); a failure is only
        // logged and getUCM then returns null.
        try {
            System.loadLibrary(OPENCV_LIBRARY);
        } catch (Throwable e) {
            IxvetroLogger.writeLine(TAG, "Could not load native library: " + e.getMessage());
        }
    }

    /**
     * Keeps the application context; never throws.
     */
    public ExperimentalEdgeDetector(Context c) {
        try {
            if (c != null && c.getApplicationContext() != null) {
                context = c.getApplicationContext();
            }
        } catch (RuntimeException e) {
            IxvetroLogger.writeLine(TAG, "No application context: " + e.getMessage());
        }
    }

    /**
     * Edge map of crop, same size: grey, Gaussian blur, then Canny. The thresholds follow the
     * crop's contrast, the difference of the mean grey levels of its two Otsu classes c: a step of
     * height c peaks near 3c in Canny's gradient, so (c/2, c) keeps it and drops weaker texture.
     * Edges are 0xFFFFFFFF, the rest 0xFF000000. Thread-safe; null on failure.
     */
    public static Bitmap getUCM(Bitmap crop) {
        // Null, recycled, or narrower or shorter than 3 pixels gives null before any native code
        // runs.
        if (crop == null || crop.isRecycled() || crop.getWidth() < 3 || crop.getHeight() < 3) {
            return null;
        }
        // The slots start null, so the finally block releases only the Mats actually created, even
        // when construction fails partway.
        Mat[] mats = new Mat[4];
        try {
            // Created inside the try: without the native library the first Mat already throws
            for (int i = 0; i < mats.length; i++) {
                mats[i] = new Mat();
            }
            Mat rgba = mats[0];
            Mat grey = mats[1];
            Mat classes = mats[2];
            Mat edges = mats[3];
            Utils.bitmapToMat(crop, rgba);
            Imgproc.cvtColor(rgba, grey, Imgproc.COLOR_RGBA2GRAY);
            Imgproc.GaussianBlur(grey, grey, new Size(BLUR, BLUR), 0);
            // classes becomes a mask: 255 where the blurred grey is above Otsu's threshold, 0
            // elsewhere.
            Imgproc.threshold(grey, classes, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
            double bright = Core.mean(grey, classes).val[0];
            // Inverting the mask in place turns it into the dark class, so the bright mean must be
            // read before this line.
            Core.bitwise_not(classes, classes);
            double dark = Core.mean(grey, classes).val[0];
            // Example: class means 180 and 60 give high 120 and low 60; a contrast of 10 is raised
            // to the floor, giving 20 and 10.
            double high = Math.max(MIN_THRESHOLD, bright - dark);
            Imgproc.Canny(grey, edges, high / 2, high);
            Bitmap res = Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888);
            // res has the crop's size, which is also the size of edges, so the sizes match for the
            // copy; the one-channel edges become opaque grey pixels.
            Utils.matToBitmap(edges, res);
            return res;
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            IxvetroLogger.writeLine(TAG, "Edge map failed: " + e.getMessage());
            return null;
        } finally {
            for (Mat mat : mats) {
                if (mat != null) {
                    mat.release();
                }
            }
        }
    }
}
