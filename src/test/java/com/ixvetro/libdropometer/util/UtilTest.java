/*
 * Covers helpers in Util and ImageDecoder. A drawn image saved through createImageFile and
 * saveFile must become the project's only trial, and ImageAnalyzer.readImage must read it back
 * with identical pixels. The geometry helpers are checked against worked angles, a perpendicular
 * bisector and a 90-degree rotation. Finally, turning a 3x2 bitmap by 180 degrees must keep its
 * size and send each pixel to the mirrored position.
 */
package com.ixvetro.libdropometer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;

import androidx.core.util.Pair;

import com.ixvetro.dropometer.HostRenderScript;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.processing.ImageAnalyzer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedImageReadsBackWithTheSamePixels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Project p = new Project("water", folder.getRoot().getAbsolutePath(), "2026-12-01", "", "", false, "");
        p.setTrialFilePath(folder.newFile("trials.json").getAbsolutePath());
        // The trial file is created as an empty array before saveFile records the trial in it.
        TrialJSON.newTrialArray(new File(p.getTrialFilePath()));

        Bitmap image = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.rgb(230, 228, 225));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(20, 30, 40));
        canvas.drawCircle(60, 50, 25, paint);
        int[] drawn = new int[120 * 90];
        // The drawn pixels are copied out first, to compare against what is read back.
        image.getPixels(drawn, 0, 120, 0, 0, 120, 90);

        IndividualProjectDetail trial = new IndividualProjectDetail();
        trial.setmTrialNumber(p.incrementNumberOfPictures());
        // first is the path that ends up as the trial's image path; second must be non-empty once
        // the image is saved.
        Pair<File, File> files = Util.createImageFile(p, trial, true);
        Util.saveFile(files, image, p, trial, false);

        assertTrue(files.second.length() > 0);
        List<IndividualProjectDetail> trials = TrialJSON.getTrialArray(new File(p.getTrialFilePath()));
        assertEquals(1, trials.size());
        assertEquals(files.first.getAbsolutePath(), trials.get(0).getmImagePath());

        Bitmap read = ImageAnalyzer.readImage(trials.get(0).getmImagePath(), context);
        int[] pixels = new int[120 * 90];
        read.getPixels(pixels, 0, 120, 0, 0, 120, 90);
        // The comparison is exact, so the save and read round trip must keep every pixel value.
        assertArrayEquals(drawn, pixels);
    }

    @Test
    public void geometryGivesTheSegmentAngleAndTheRotationCenter() {
        // The angle is in degrees from the first point to the second. (1,1) to (3,3) has dx = 2
        // and dy = 2 and gives 45; (1,3) to (3,1) has dy = -2 and gives -45.
        assertEquals(45, Util.getAngle(new Point(1, 1), new Point(3, 3)), 1e-4);
        assertEquals(-45, Util.getAngle(new Point(1, 3), new Point(3, 1)), 1e-4);
        // (0,0)-(2,2) has the bisector x + y - 2 = 0
        assertArrayEquals(new double[] {4, 4, -8}, Util.calculateBisector(new Point(0, 0), new Point(2, 2)), 0);
        // A segment turned by 90 degrees about (5,3)
        PointF center = new PointF(5, 3);
        Point startA = new Point(1, 0), endA = new Point(9, 2);
        // predictPoint moves each end of the segment by 90 degrees about (5, 3), and
        // getRotationCenter must recover (5, 3) from the segment and its image, within 1e-4.
        PointF found = Util.getRotationCenter(startA, endA, Util.predictPoint(startA, center, 90), Util.predictPoint(endA, center, 90));
        assertEquals(5, found.x, 1e-4);
        assertEquals(3, found.y, 1e-4);
    }

    @Test
    @Config(shadows = {HostRenderScript.SharedContext.class, HostRenderScript.PixelAllocation.class})
    public void rotatingBy180KeepsTheSizeAndTurnsThePixels() {
        Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 6; i++)
            image.setPixel(i % 3, i / 3, Color.rgb(40 * i, 0, 0));

        Bitmap turned = ImageDecoder.rotate(image, 180, RuntimeEnvironment.getApplication());

        assertEquals(3, turned.getWidth());
        assertEquals(2, turned.getHeight());
        for (int i = 0; i < 6; i++)
            assertEquals(Color.rgb(40 * i, 0, 0), turned.getPixel(2 - i % 3, 1 - i / 3));
    }
}
