/*
 * Builds a synthetic pendant drop whose size and volume follow from the surface tension. The
 * constructor integrates the profile once and stores its points. outline, needleRadius, top and
 * photo all read those points, converting millimetres to image pixels with pitch and placing them
 * by axis and apex. Tests compare the library's detection against these known values.
 */
package com.ixvetro.libdropometer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.ixvetro.libdropometer.edgeDetection.EdgeDetection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A liquid's drop hanging from a needle, for the tests: its Young–Laplace profile, integrated with
 * RK4 in arc length from the apex (z up) until it narrows above its equator to 60 % of its width, its outline in image pixels and a
 * photo of it, dark on a light background, the needle as wide as the profile's top.
 */
public final class PendantDrop {
    public static final double G = 9.8;
    /**
     * Density difference in g/cm³: times 1000 gives kg/m³, which is why the constructor divides by
     * 1000.
     */
    public static final double DRHO = 0.9982;
    // The preprocessing's dark threshold, 75, lies midway, so blurring moves no edge.
    private static final int DARK = 20, LIGHT = 130;

    /** Surface tension (N/m), apex radius (mm), mm per pixel, volume (mm³). */
    public final double gamma, b, pitch, volume;
    /** Image column of the axis, image row of the apex. */
    public final int axis, apex;
    private final List<double[]> profile = new ArrayList<>();

    public PendantDrop(double gamma, double b, double pitch, int axis, int apex) {
        this.gamma = gamma;
        this.b = b;
        this.pitch = pitch;
        this.axis = axis;
        this.apex = apex;
        // For water (gamma 0.0728): c = 0.0009982 * 9.8 / 0.0728 ≈ 0.134 per mm². The step is a
        // twentieth of a pixel, 0.0005 mm at pitch 0.01.
        double c = DRHO / 1000 * G / gamma, ds = pitch / 20, v = 0;   // c in 1/mm²
        double[] s = new double[3];                                   // x, z, phi (mm, rad)
        double equator = 0;
        // Keeps stepping until phi has reached 90 degrees, where x stops growing, and x has since
        // fallen to 60 % of the widest x seen.
        while (s[2] < Math.PI / 2 || s[0] > 0.6 * equator) {
            double[] k = new double[3], sum = new double[3];
            for (int stage = 0; stage < 4; stage++) {
                // Classic RK4 stages: the start point, twice the midpoint using the previous
                // stage's slopes, then the full step.
                double w = stage == 0 ? 0 : stage == 3 ? ds : ds / 2;
                double x = s[0] + w * k[0], z = s[1] + w * k[1], phi = s[2] + w * k[2];
                // The apex has x = 0, where sin(phi)/x tends to 1/b, so there dphi/ds = 2/b - 1/b
                // = 1/b.
                k = new double[] {Math.cos(phi), Math.sin(phi),
                        2 / b - c * z - (x > 0 ? Math.sin(phi) / x : 1 / b)};
                for (int i = 0; i < 3; i++) sum[i] += (stage == 0 || stage == 3 ? 1 : 2) * k[i] / 6;
            }
            double x0 = s[0], z0 = s[1];
            for (int i = 0; i < 3; i++) s[i] += ds * sum[i];
            // Trapezoid rule on the disc area between the two heights.
            v += Math.PI * (x0 * x0 + s[0] * s[0]) / 2 * (s[1] - z0);
            // Points are stored only after each step, so the apex (0, 0) is not in the profile and
            // the last point is the top.
            profile.add(new double[] {s[0], s[1]});
            equator = Math.max(equator, s[0]);
        }
        volume = v;
    }

    /** The outline's pixels on both sides, top rows first as EdgeDetection.comparator sorts them. */
    public List<Point> outline() {
        // Many twentieth-pixel steps round to the same pixel, and at px = 0 both sides coincide;
        // the set keeps each pixel once in first-seen order.
        Set<Point> points = new LinkedHashSet<>();
        for (double[] p : profile) {
            // Image rows grow downward, so height above the apex is subtracted: z = 0.5 mm at
            // pitch 0.01 is 50 rows above it.
            int px = (int) Math.round(p[0] / pitch), py = apex - (int) Math.round(p[1] / pitch);
            points.add(new Point(axis + px, py));
            points.add(new Point(axis - px, py));
        }
        List<Point> out = new ArrayList<>(points);
        Collections.sort(out, EdgeDetection.comparator);
        return out;
    }

    /** Half the needle's width in pixels. */
    public double needleRadius() {
        return profile.get(profile.size() - 1)[0] / pitch;
    }

    /** The image row where the drop meets the needle. */
    public double top() {
        return apex - profile.get(profile.size() - 1)[1] / pitch;
    }

    public Bitmap photo(int width, int height) {
        Path path = new Path();
        // Runs from the image's top row down the needle's left edge, round the profile from top to
        // apex and back up the right side, then up the needle to row 0.
        path.moveTo((float) (axis - needleRadius()), 0);
        for (int i = profile.size() - 1; i >= 0; i--)
            path.lineTo((float) (axis - profile.get(i)[0] / pitch), (float) (apex - profile.get(i)[1] / pitch));
        for (double[] p : profile)
            path.lineTo((float) (axis + p[0] / pitch), (float) (apex - p[1] / pitch));
        path.lineTo((float) (axis + needleRadius()), 0);
        path.close();
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.rgb(LIGHT, LIGHT, LIGHT));
        // Anti-aliasing leaves edge pixels between the two grey levels.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(DARK, DARK, DARK));
        canvas.drawPath(path, paint);
        return image;
    }
}
