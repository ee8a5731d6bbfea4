package com.ixvetro.libdropometer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.core.util.Pair;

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
        TrialJSON.newTrialArray(new File(p.getTrialFilePath()));

        Bitmap image = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.rgb(230, 228, 225));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(20, 30, 40));
        canvas.drawCircle(60, 50, 25, paint);
        int[] drawn = new int[120 * 90];
        image.getPixels(drawn, 0, 120, 0, 0, 120, 90);

        IndividualProjectDetail trial = new IndividualProjectDetail();
        trial.setmTrialNumber(p.incrementNumberOfPictures());
        Pair<File, File> files = Util.createImageFile(p, trial, true);
        Util.saveFile(files, image, p, trial, false);

        assertTrue(files.second.length() > 0);
        List<IndividualProjectDetail> trials = TrialJSON.getTrialArray(new File(p.getTrialFilePath()));
        assertEquals(1, trials.size());
        assertEquals(files.first.getAbsolutePath(), trials.get(0).getmImagePath());

        Bitmap read = ImageAnalyzer.readImage(trials.get(0).getmImagePath(), context);
        int[] pixels = new int[120 * 90];
        read.getPixels(pixels, 0, 120, 0, 0, 120, 90);
        assertArrayEquals(drawn, pixels);
    }
}
