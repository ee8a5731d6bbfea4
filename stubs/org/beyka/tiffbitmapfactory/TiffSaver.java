// Stand-in for the TIFF library's TiffSaver (not served by any registry here): writes the bitmap's
// ARGB pixels as a TIFF through the JDK's javax.imageio TIFF writer.
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class TiffSaver {

    public static class SaveOptions {
        public CompressionScheme compressionScheme = CompressionScheme.NONE;
        public String author;
        public String copyright;
    }

    /** Writes b to file (replacing it); false when the file could not be written. */
    public static boolean saveBitmap(File file, Bitmap b, SaveOptions options) {
        int w = b.getWidth();
        int h = b.getHeight();
        int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);

        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
        if (!writers.hasNext())
            return false;
        ImageWriter writer = writers.next();
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (options.compressionScheme != CompressionScheme.NONE) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(options.compressionScheme.imageIoName);
            }
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }
}
