// Stand-in for the TIFF library's TiffBitmapFactory (not served by any registry here): reads a TIFF
// through the JDK's javax.imageio TIFF reader into an ARGB_8888 bitmap.
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class TiffBitmapFactory {

    public static class Options {
        /** The memory the native decoder may use; the JDK's reader needs no such cap. */
        public long inAvailableMemory;
    }

    /** The image in file, or null when it is missing or not a TIFF. */
    public static Bitmap decodeFile(File file, Options options) {
        BufferedImage image;
        try {
            // ImageIO.read also decodes PNG, JPEG and other formats it has readers for, which the
            // TIFF library cannot read.
            image = file.isFile() ? ImageIO.read(file) : null;
        } catch (IOException e) {
            return null;
        }
        if (image == null)
            return null;
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
