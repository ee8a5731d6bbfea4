/*
 * Checks EDSpecialized's border tracing on an Otsu-segmented photo of the synthetic water drop,
 * and checks that a blank image gives no border. It also checks real-time profile following on the
 * UCM edge map that ExperimentalEdgeDetector builds from a drawn dark disc.
 */
package com.ixvetro.libdropometer.edgeDetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.ixvetro.libdropometer.BuildConfig;
import com.ixvetro.libdropometer.PendantDrop;
import com.ixvetro.libdropometer.processing.ImageAnalyzer;
import com.ixvetro.libdropometer.processing.JNIWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EDSpecializedTest {
    // Water at 0.01 mm per pixel, its apex at (200, 340)
    private static final PendantDrop WATER = new PendantDrop(0.0728, 1.3, 0.01, 200, 340);

    /** The drop's photo as the service segments it. */
    private static Bitmap segmented() {
        // The apex at row 340 leaves 60 light rows below the drop.
        Bitmap photo = WATER.photo(400, 400);
        // The width and height given to otsu3 must match the preprocessed bitmap, 400 x 400.
        return JNIWrapper.otsu3(ImageAnalyzer.preprocessImage(photo), 400, 400, BuildConfig.CLUSTER_NUMBER);
    }

    private static Bitmap bitmap(int[] pixels, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.setPixels(pixels, 0, width, 0, 0, width, height);
        return b;
    }

    private static List<List<Point>> borders(Bitmap image, int line, boolean autoContactPoint) {
        EDSpecialized detector = new EDSpecialized();
        // Seeds sit 50 columns either side of the axis, 150 and 250 for WATER; the same line value
        // fills all three row arguments.
        detector.initialize(WATER.axis - 50, WATER.axis + 50, line, line, line, image, false, autoContactPoint);
        return detector.getBorders();
    }

    @Test
    public void bordersRunFromNeedleToNeedleRoundTheApex() {
        Bitmap image = segmented();
        List<List<Point>> borders = borders(image, -1, true);

        assertNotNull(borders);
        assertEquals(1, borders.size());
        List<Point> outline = borders.get(0);
        assertTrue(outline.size() >= 13);
        Point first = outline.get(0);
        Point last = outline.get(outline.size() - 1);
        Point left = first.x < last.x ? first : last;
        Point right = first.x < last.x ? last : first;
        // The outline's ends must land within 2 columns of the needle's edges and within 6 rows of
        // where drop meets needle.
        assertEquals(WATER.axis - WATER.needleRadius(), left.x, 2);
        assertEquals(WATER.axis + WATER.needleRadius(), right.x, 2);
        assertEquals(WATER.top(), left.y, 6);
        assertEquals(WATER.top(), right.y, 6);
        int maxY = 0;
        for (Point p : outline) {
            maxY = Math.max(maxY, p.y);
            assertNotEquals(Color.WHITE, image.getPixel(p.x, p.y));
        }
        // Rows grow downward, so the largest y is the apex row, 340, within one row.
        assertEquals(WATER.apex, maxY, 1);
    }

    @Test
    public void seedsOnTheLastRowFallBackToTheSearch() {
        Bitmap image = segmented();
        // The row given equals the height, 400, one past the last row index 399, and the detector
        // must still find a border.
        List<List<Point>> borders = borders(image, image.getHeight(), false);

        assertNotNull(borders);
        assertTrue(borders.get(0).size() >= 13);
    }

    @Test
    public void whiteImageHasNoBorder() {
        Bitmap white = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        List<List<Point>> borders = borders(white, -1, true);

        assertTrue(borders == null || borders.isEmpty());
    }

    @Test
    public void realTimeProfileFollowsTheEdgeMap() {
        // A dark drop whose edge, a circle of radius 100 round (60, -50), crosses the crop's centre
        int width = 120;
        int height = 100;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // At column x the edge row is sqrt(10000 - (x - 60)²) - 50: 50 at x = 60, the crop
                // centre, and 37 at x = 10.
                pixels[y * width + x] = Math.hypot(x - 60, y + 50) <= 100 ? 0xFF282828 : 0xFFC8C8C8;
            }
        }
        Bitmap crop = bitmap(pixels, width, height);
        // The instance is discarded; only its construction with the application context comes
        // before the static getUCM call.
        new ExperimentalEdgeDetector(RuntimeEnvironment.getApplication());

        Bitmap ucm = ExperimentalEdgeDetector.getUCM(crop);

        assertNotNull(ucm);
        assertEquals(width, ucm.getWidth());
        assertEquals(height, ucm.getHeight());
        for (int x = 10; x < width - 10; x += 10) {
            int edge = (int) Math.round(Math.sqrt(100 * 100 - (x - 60) * (x - 60)) - 50);
            boolean found = false;
            // Each sampled column from 10 to 100 must have a white UCM pixel within 2 rows of the
            // computed edge, clipped to the image.
            for (int y = Math.max(0, edge - 2); y <= Math.min(height - 1, edge + 2); y++) {
                found |= ucm.getPixel(x, y) == Color.WHITE;
            }
            assertTrue("no edge pixel near (" + x + ", " + edge + ")", found);
        }

        EDSpecialized detector = new EDSpecialized();
        // All seeds are placed at the crop centre (60, 50), which lies on the edge.
        detector.initialize(width / 2, width / 2, height / 2, height / 2, height / 2, ucm, false, true);
        List<Point> profile = detector.getRealTimeProfile(new Point(width / 2, height / 2), Color.WHITE);

        assertNotNull(profile);
        assertTrue(profile.size() >= 11);
        for (Point p : profile) {
            assertEquals(Color.WHITE, ucm.getPixel(p.x, p.y));
        }
        // Followed both ways from the centre
        int firstX = profile.get(0).x;
        int lastX = profile.get(profile.size() - 1).x;
        // The profile's ends must lie left of column 40 and right of column 80.
        assertTrue(Math.min(firstX, lastX) < width / 2 - 20 && Math.max(firstX, lastX) > width / 2 + 20);
    }
}
