// Stand-in for OpenCV's Android Utils, which no host package ships: copies pixels between a Bitmap
// and an RGBA Mat as the raw RGBA bytes, alpha included and never premultiplied or divided out.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;

public class Utils {

    /** Fills mat with the bitmap as CV_8UC4, R, G, B, A. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        Bitmap argb = bmp.getConfig() == Bitmap.Config.ARGB_8888 ? bmp : bmp.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer bytes = ByteBuffer.allocate(argb.getWidth() * argb.getHeight() * 4);
        argb.copyPixelsToBuffer(bytes);
        mat.create(argb.getHeight(), argb.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, bytes.array());
    }

    /** Writes an 8-bit mat of 1, 3 or 4 channels (grey, RGB, RGBA) of the bitmap's size into it. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat.cols() != bmp.getWidth() || mat.rows() != bmp.getHeight() || mat.depth() != CvType.CV_8U)
            throw new IllegalArgumentException("mat " + mat + " does not fit the bitmap");
        Mat rgba = mat;
        if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        }
        byte[] bytes = new byte[bmp.getWidth() * bmp.getHeight() * 4];
        rgba.get(0, 0, bytes);
        if (rgba != mat)
            rgba.release();
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
    }
}
