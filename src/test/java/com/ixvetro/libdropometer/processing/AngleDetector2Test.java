/*
 * Checks AngleDetector2 against synthetic platform images whose dark region lies below a straight
 * line of known slope. It expects toDegrees of the slope, less 5 percent, for a line that stays
 * inside the image, and -1 for a line that leaves through the top.
 */
package com.ixvetro.libdropometer.processing;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AngleDetector2Test {

    /** A light 1000 x 300 image, dark below the line y = top + slope * x. */
    private static Bitmap platform(int top, double slope) {
        int[] pixels = new int[1000 * 300];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = i / 1000 >= top + slope * (i % 1000) ? Color.rgb(20, 20, 20) : Color.rgb(200, 200, 200);
        return Bitmap.createBitmap(pixels, 1000, 300, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void aPlatformLineGivesItsAngleOnceCutAndARejectedLineMinusOne() {
        // Slope 0.2: 11.46 through toDegrees, less 5 percent
        assertEquals(Math.toDegrees(0.2) * 0.95, new AngleDetector2(platform(20, 0.2)).getAngle(), 1e-9);
        // Rising so steeply that the line leaves the image's top before its right edge
        assertEquals(-1, new AngleDetector2(platform(100, -0.2)).getAngle(), 0);
    }
}
