package com.ixvetro.libdropometer.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ixvetro.libdropometer.edgeDetection.EdgeDetection;
import com.ixvetro.libdropometer.model.PhysicData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    // Water: apex radius (mm), gravity (m/s²), density difference (g/cm³), surface tension (N/m).
    private static final double B = 1.3, G = 9.8, DRHO = 0.9982, GAMMA = 0.0728;
    private static final double PITCH = 0.01;          // mm per pixel
    private static final int AXIS = 300, APEX = 400;   // image column of the axis, row of the apex

    @Test
    public void otsu3GivesOneColourPerGreyLevel() {
        int w = 40, h = 32;
        int[] greys = {160, 20, 230, 90};               // one per band of 8 rows
        byte[] rgba = new byte[w * h * 4];              // alpha stays 0, as preprocessImage leaves it
        for (int i = 0; i < w * h; i++) {
            rgba[4 * i] = rgba[4 * i + 1] = rgba[4 * i + 2] = (byte) greys[i / w / 8];
        }
        Bitmap in = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        in.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));

        Bitmap out = JNIWrapper.otsu3(in, w, h, 4);

        assertEquals(w, out.getWidth());
        assertEquals(h, out.getHeight());
        Set<Integer> colours = new HashSet<>();
        for (int band = 0; band < 4; band++) {
            int colour = out.getPixel(0, 8 * band);
            for (int i = 0; i < w * 8; i++) assertEquals(colour, out.getPixel(i % w, 8 * band + i / w));
            assertEquals(0xFF, colour >>> 24);
            colours.add(colour);
        }
        assertEquals(4, colours.size());
        assertEquals(0xFF307BFF, out.getPixel(0, 8));   // grey 20
        assertEquals(0xFFFFFFFF, out.getPixel(0, 16));  // grey 230
    }

    @Test
    public void getPhysicalDataFitsAWaterProfile() {
        List<Point> pixels = new ArrayList<>();
        double volume = pendantDrop(pixels);
        Random noise = new Random(1);
        double[] xy = new double[2 * pixels.size()];
        for (int i = 0; i < pixels.size(); i++) {
            xy[2 * i] = (pixels.get(i).x - AXIS) * PITCH + 0.002 * noise.nextGaussian();
            xy[2 * i + 1] = (APEX - pixels.get(i).y) * PITCH + 0.002 * noise.nextGaussian();
        }

        double[] res = JNIWrapper.getPhysicalData(G, DRHO / 1000, xy, 0, -5, -5, 0);

        int center = res.length / 2;
        assertTrue(center >= 10 && res.length == 2 * center);
        assertEquals(GAMMA, res[0], 0.01 * GAMMA);
        assertEquals(B, res[center], 0.01 * B);
        assertEquals(volume, res[1], 0.02 * volume);
    }

    @Test
    public void calculatorGivesTheSurfaceTensionOfWater() throws Exception {
        List<Point> outline = new ArrayList<>();
        pendantDrop(outline);
        assertTrue(outline.size() >= 300);
        Bitmap image = Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888);
        Converter converter = new Converter(image, 600 * PITCH, 500 * PITCH);

        PhysicData data = new Calculator(Collections.singletonList(outline), converter, G, DRHO,
                true, -5, 0, true, 0).calculate(-1);

        assertEquals(GAMMA * 1000, data.getSurfaceTension(), GAMMA * 10);
    }

    @Test
    public void nv21GreyFrameGivesGreyPixels() {
        int w = 8, h = 6;
        byte[] nv21 = new byte[w * h * 2];              // longer than the w*h*3/2 of the frame
        for (int i = 0; i < nv21.length; i++) nv21[i] = (byte) (i < w * h ? i * 37 : 128);

        byte[] rgba = JNIWrapper.NV21ToRGB(w, h, nv21);

        assertEquals(w * h * 4, rgba.length);
        for (int i = 0; i < w * h; i++) {
            for (int c = 0; c < 3; c++) assertEquals(nv21[i], rgba[4 * i + c]);
            assertEquals((byte) 255, rgba[4 * i + 3]);
        }
    }

    /**
     * Integrates the water drop's profile (RK4 in arc length from the apex, z up) until phi reaches
     * 120°, adds its outline to out as image pixels (y down, apex at (AXIS, APEX)), top rows first,
     * and returns its volume in mm³.
     */
    private static double pendantDrop(List<Point> out) {
        double c = DRHO / 1000 * G / GAMMA, ds = PITCH / 20, volume = 0;   // c in 1/mm²
        double[] s = new double[3];                                         // x, z, phi (mm, rad)
        Set<Point> points = new LinkedHashSet<>();
        while (s[2] < Math.toRadians(120)) {
            double[] k = new double[3], sum = new double[3];
            for (int stage = 0; stage < 4; stage++) {
                double w = stage == 0 ? 0 : stage == 3 ? ds : ds / 2;
                double x = s[0] + w * k[0], z = s[1] + w * k[1], phi = s[2] + w * k[2];
                k = new double[] {Math.cos(phi), Math.sin(phi),
                        2 / B - c * z - (x > 0 ? Math.sin(phi) / x : 1 / B)};
                for (int i = 0; i < 3; i++) sum[i] += (stage == 0 || stage == 3 ? 1 : 2) * k[i] / 6;
            }
            double x0 = s[0], z0 = s[1];
            for (int i = 0; i < 3; i++) s[i] += ds * sum[i];
            volume += Math.PI * (x0 * x0 + s[0] * s[0]) / 2 * (s[1] - z0);
            int px = (int) Math.round(s[0] / PITCH), py = APEX - (int) Math.round(s[1] / PITCH);
            points.add(new Point(AXIS + px, py));
            points.add(new Point(AXIS - px, py));
        }
        out.addAll(points);
        Collections.sort(out, EdgeDetection.comparator);
        return volume;
    }
}
