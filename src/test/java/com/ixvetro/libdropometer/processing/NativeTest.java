/*
 * Calls the JNIWrapper native routines and Calculator directly on synthetic data. otsu3 must map
 * four grey bands to four opaque colours. getPhysicalData must recover the surface tension, volume
 * and b of a noisy water profile drawn from PendantDrop. Calculator, fed the same outline in
 * pixels through a Converter, must give that surface tension times 1000, and a second border must
 * leave the first fit unchanged. NV21ToRGB must turn a grey frame into equal RGB bytes with opaque
 * alpha.
 */
package com.ixvetro.libdropometer.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ixvetro.libdropometer.PendantDrop;
import com.ixvetro.libdropometer.model.PhysicData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    /**
     * GAMMA is the surface tension the fits must recover. PITCH is the length of one pixel: it
     * scales the outline passed to getPhysicalData and sizes the Converter.
     */
    private static final double GAMMA = 0.0728, PITCH = 0.01;
    // Water, its apex at pixel (300, 400)
    private static final PendantDrop WATER = new PendantDrop(GAMMA, 1.3, PITCH, 300, 400);

    @Test
    public void otsu3GivesOneColourPerGreyLevel() {
        int w = 40, h = 32;
        int[] greys = {160, 20, 230, 90};               // one per band of 8 rows
        byte[] rgba = new byte[w * h * 4];              // alpha stays 0, as preprocessImage leaves it
        for (int i = 0; i < w * h; i++) {
            // The band is i / w / 8. For example, pixel 400 lies in row 10 and so in band 1, grey
            // 20. Rows 0 to 7 are 160, rows 8 to 15 are 20, rows 16 to 23 are 230 and rows 24 to
            // 31 are 90.
            rgba[4 * i] = rgba[4 * i + 1] = rgba[4 * i + 2] = (byte) greys[i / w / 8];
        }
        Bitmap in = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads the bytes in the same R, G, B, A order that
        // copyPixelsToBuffer writes.
        in.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));

        Bitmap out = JNIWrapper.otsu3(in, w, h, 4);

        assertEquals(w, out.getWidth());
        assertEquals(h, out.getHeight());
        Set<Integer> colours = new HashSet<>();
        for (int band = 0; band < 4; band++) {
            int colour = out.getPixel(0, 8 * band);
            // Every pixel of a band must equal the band's first pixel, so each grey level maps to
            // exactly one colour.
            for (int i = 0; i < w * 8; i++) assertEquals(colour, out.getPixel(i % w, 8 * band + i / w));
            // Output alpha must be 0xFF even though every input alpha is 0.
            assertEquals(0xFF, colour >>> 24);
            colours.add(colour);
        }
        // Four distinct colours means no two grey levels fall into the same class.
        assertEquals(4, colours.size());
        // These pin the exact colours given to the darkest and the brightest level.
        assertEquals(0xFF307BFF, out.getPixel(0, 8));   // grey 20
        assertEquals(0xFFFFFFFF, out.getPixel(0, 16));  // grey 230
    }

    @Test
    public void getPhysicalDataFitsAWaterProfile() {
        List<Point> pixels = WATER.outline();
        // A fixed seed keeps the noise, and so the fitted values, the same on every run.
        Random noise = new Random(1);
        double[] xy = new double[2 * pixels.size()];
        for (int i = 0; i < pixels.size(); i++) {
            // Coordinates are measured from the axis and the apex, with y flipped to grow upwards
            // and scaled by PITCH, so pixel (310, 390) becomes (0.1, 0.1) before noise. The
            // Gaussian noise of 0.002 is a fifth of a pixel.
            xy[2 * i] = (pixels.get(i).x - WATER.axis) * PITCH + 0.002 * noise.nextGaussian();
            xy[2 * i + 1] = (WATER.apex - pixels.get(i).y) * PITCH + 0.002 * noise.nextGaussian();
        }

        double[] res = JNIWrapper.getPhysicalData(PendantDrop.G, PendantDrop.DRHO / 1000, xy, 0, -5, -5, 0);

        // The result is read as two halves of equal length, each of at least 10 entries. res[0] is
        // the surface tension, res[1] the volume, and the first entry of the second half is b. The
        // tolerances are 1% for the tension and b, and 2% for the volume.
        int center = res.length / 2;
        assertTrue(center >= 10 && res.length == 2 * center);
        assertEquals(GAMMA, res[0], 0.01 * GAMMA);
        assertEquals(WATER.b, res[center], 0.01 * WATER.b);
        assertEquals(WATER.volume, res[1], 0.02 * WATER.volume);
    }

    @Test
    public void calculatorGivesTheSurfaceTensionOfWater() throws Exception {
        List<Point> outline = WATER.outline();
        assertTrue(outline.size() >= 300);
        Bitmap image = Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888);
        // The Converter spans 600 * PITCH by 500 * PITCH, that is 6 by 5, over a 600x500 bitmap,
        // so one pixel is PITCH long, as in the previous test.
        Converter converter = new Converter(image, 600 * PITCH, 500 * PITCH);

        PhysicData data = new Calculator(Collections.singletonList(outline), converter, PendantDrop.G, PendantDrop.DRHO,
                true, -5, 0, true, 0).calculate(-1);

        // The surface tension comes out as GAMMA * 1000 = 72.8, within 1% (0.728).
        assertEquals(GAMMA * 1000, data.getSurfaceTension(), GAMMA * 10);

        // A right border of another liquid gives its angle alone: the left fit keeps its values
        List<Point> right = new PendantDrop(0.05, 1.3, PITCH, 300, 400).outline();
        // The original outline goes first in the list. A tolerance of 1e-9 on tension and volume
        // shows that both come from the first border alone.
        PhysicData both = new Calculator(Arrays.asList(outline, right), converter, PendantDrop.G, PendantDrop.DRHO,
                true, -5, 0, true, 0).calculate(-1);
        assertEquals(data.getSurfaceTension(), both.getSurfaceTension(), 1e-9);
        assertEquals(data.getVolume(), both.getVolume(), 1e-9);
    }

    @Test
    public void nv21GreyFrameGivesGreyPixels() {
        int w = 8, h = 6;
        // 8 * 6 * 2 = 96 bytes, while a frame needs only 8 * 6 * 3 / 2 = 72, so the extra bytes
        // must be ignored.
        byte[] nv21 = new byte[w * h * 2];              // longer than the w*h*3/2 of the frame
        // Luma bytes are i * 37 cast to a byte, so they wrap: i = 7 gives 259, stored as 3. Every
        // chroma byte is 128, the neutral value, so each pixel must come out as the plain grey of
        // its luma.
        for (int i = 0; i < nv21.length; i++) nv21[i] = (byte) (i < w * h ? i * 37 : 128);

        byte[] rgba = JNIWrapper.NV21ToRGB(w, h, nv21);

        assertEquals(w * h * 4, rgba.length);
        for (int i = 0; i < w * h; i++) {
            // R, G and B must each equal the luma byte exactly, with alpha 255.
            for (int c = 0; c < 3; c++) assertEquals(nv21[i], rgba[4 * i + c]);
            assertEquals((byte) 255, rgba[4 * i + 3]);
        }
    }
}
