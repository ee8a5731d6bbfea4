/*
 * Tests three ImageAnalyzer entry points on synthetic bitmaps and files. preprocessImage must turn
 * a drawn dark drop to zero while leaving background pixels as drawn. readImage must return null
 * for an empty RAW file; for a valid one it must return an image and replace the .raw file with a
 * TIFF of the same base name. The structured-edge calls, given a one-leaf model written to the
 * app's files folder, must keep the bitmap's size and find no edges. Only the RAW test installs
 * the HostRenderScript shadows.
 */
package com.ixvetro.libdropometer.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvetro.dropometer.AppTestSupport;
import com.ixvetro.dropometer.HostRenderScript;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class ImageAnalyzerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void preprocessingZeroesTheDropAndKeepsTheBackground() {
        // A 200x160 light background with a dark bar (x 90 to 110, y 0 to 40) above a dark disc of
        // radius 45 centred at (100, 80).
        Bitmap image = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.rgb(200, 190, 180));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(15, 15, 15));
        canvas.drawRect(90, 0, 110, 40, paint);
        canvas.drawCircle(100, 80, 45, paint);

        Bitmap res = ImageAnalyzer.preprocessImage(image);

        // copyPixelsToBuffer on ARGB_8888 writes 4 bytes per pixel in R, G, B, A order, so pixel
        // (x, y) starts at byte (y * width + x) * 4.
        ByteBuffer drawn = ByteBuffer.allocate(200 * 160 * 4);
        image.copyPixelsToBuffer(drawn);
        ByteBuffer bytes = ByteBuffer.allocate(200 * 160 * 4);
        res.copyPixelsToBuffer(bytes);
        // Pixel (100, 80), the disc's centre: (80 * 200 + 100) * 4 = 64400.
        int drop = (80 * 200 + 100) * 4;
        // Pixel (10, 150) lies below the disc, which ends at y = 125, and left of the bar, so it
        // is still background; its offset is (150 * 200 + 10) * 4 = 120040.
        int background = (150 * 200 + 10) * 4;
        // Only the three colour bytes are compared; alpha is left out.
        for (int c = 0; c < 3; c++) {
            assertEquals(0, bytes.get(drop + c));
            assertEquals(drawn.get(background + c), bytes.get(background + c));
        }
    }

    @Test
    @Config(shadows = {HostRenderScript.SharedContext.class, HostRenderScript.PixelAllocation.class})
    public void aLowerCaseRawFileBecomesATiffBesideIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty RAW file does not decode
        assertNull(ImageAnalyzer.readImage(folder.newFile("drop_1.raw").getPath(), context));

        File raw = folder.newFile("drop_2.raw");
        // The file holds text header lines followed by 160 * 120 = 19200 zero bytes.
        Files.write(raw.toPath(), "RAW\n160#120\n0#0#160#120\n0#0#120#160\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(raw.toPath(), new byte[160 * 120], StandardOpenOption.APPEND);
        assertNotNull(ImageAnalyzer.readImage(raw.getPath(), context));
        // The swap may complete after readImage returns. The test therefore waits until drop_2.raw
        // is gone, and only then expects a non-empty drop_2.TIFF, with an upper-case extension, in
        // the same folder.
        AppTestSupport.await(() -> !raw.exists());
        assertTrue(new File(folder.getRoot(), "drop_2.TIFF").length() > 0);
    }

    @Test
    public void structuredEdgesTakeTheBitmapsColours() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A forest of one tree that is a single leaf: it finds no edge
        String options = "stride: 2\n  shrinkNumber: 2\n  patchSize: 32\n  patchInnerSize: 16\n  numberOfGradientOrientations: 4\n"
                + "  gradientSmoothingRadius: 0\n  regFeatureSmoothingRadius: 2\n  ssFeatureSmoothingRadius: 8\n"
                + "  gradientNormalizationRadius: 4\n  selfsimilarityGridSize: 5\n  numberOfTrees: 1\n  numberOfTreesToEvaluate: 1\n";
        // The model is placed in context.getFilesDir() as model.yml before either structured-edge
        // call runs, with the option lines indented under options.
        Files.write(new File(context.getFilesDir(), "model.yml").toPath(), ("%YAML:1.0\noptions:\n  " + options
                + "childs:\n  - [ 0 ]\nfeatureIds:\n  - [ 0 ]\nthresholds:\n  - [ 0. ]\nedgeBoundaries:\n  - [ 0, 0 ]\nedgeBins:\n  - [ ]\n")
                .getBytes(StandardCharsets.US_ASCII));
        // A uniform 64x48 bitmap, so no edge of any kind is present.
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(200, 190, 180));

        Bitmap edges = ImageAnalyzer.getStructuredBitmap(context, image);

        // The edge bitmap keeps the input's 64x48 size, and getStructuredEdges on the same input
        // returns an empty collection.
        assertEquals(64, edges.getWidth());
        assertEquals(48, edges.getHeight());
        assertTrue(ImageAnalyzer.getStructuredEdges(context, image).isEmpty());
    }
}
