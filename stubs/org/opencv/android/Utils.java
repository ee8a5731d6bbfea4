// Stand-in for OpenCV's Android Utils, which no host package ships: copies pixels between a Bitmap
// and an RGBA Mat as the raw RGBA bytes, alpha included and never premultiplied or divided out.
// A host bitmap may keep its bytes as B, G, R, A; those are swapped to and from R, G, B, A.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;

public class Utils {
    private static final boolean BGRA = storesBgra();

    private static boolean storesBgra() {
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.eraseColor(Color.BLUE);
        ByteBuffer bytes = ByteBuffer.allocate(4);
        probe.copyPixelsToBuffer(bytes);
        return bytes.get(0) != 0;
    }

    /** Fills mat with the bitmap as CV_8UC4, R, G, B, A. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        // Any config is copied to ARGB_8888 here, while OpenCV's Utils takes only ARGB_8888 and
        // RGB_565 bitmaps.
        Bitmap argb = bmp.getConfig() == Bitmap.Config.ARGB_8888 ? bmp : bmp.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer bytes = ByteBuffer.allocate(argb.getWidth() * argb.getHeight() * 4);
        argb.copyPixelsToBuffer(bytes);
        mat.create(argb.getHeight(), argb.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, bytes.array());
        if (BGRA)
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2RGBA);
    }

    /** Writes an 8-bit mat of 1, 3 or 4 channels (grey, RGB, RGBA) of the bitmap's size into it. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat.cols() != bmp.getWidth() || mat.rows() != bmp.getHeight() || mat.depth() != CvType.CV_8U)
            throw new IllegalArgumentException("mat " + mat + " does not fit the bitmap");
        Mat rgba = new Mat();
        if (mat.channels() == 1)
            Imgproc.cvtColor(mat, rgba, BGRA ? Imgproc.COLOR_GRAY2BGRA : Imgproc.COLOR_GRAY2RGBA);
        else if (mat.channels() == 3)
            Imgproc.cvtColor(mat, rgba, BGRA ? Imgproc.COLOR_RGB2BGRA : Imgproc.COLOR_RGB2RGBA);
        else if (BGRA)
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGBA2BGRA);
        else
            mat.copyTo(rgba);
        byte[] bytes = new byte[bmp.getWidth() * bmp.getHeight() * 4];
        rgba.get(0, 0, bytes);
        rgba.release();
        // The bytes are always 4 per pixel whatever bmp's config, while OpenCV's Utils also fills
        // RGB_565 bitmaps.
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
    }
}
