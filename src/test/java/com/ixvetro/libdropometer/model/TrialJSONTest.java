/*
 * Exercises TrialJSON's file of trials. Trials are added, rewritten, removed and read back newest
 * first. A tolerant reader must keep trials with a null date or an infinite volume. Equality of
 * trials is checked through a HashSet. The file is exported to a CSV that is semicolon-separated
 * and UTF-16LE, with a header line before the data rows.
 */
package com.ixvetro.libdropometer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;


import com.ixvetro.libdropometer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrialJSONTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void trialsComeBackInOrderAndGoToTheCsv() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File trials = folder.newFile("trials.json");
        // The file must be initialised as an empty trial array before addTrial appends to it.
        TrialJSON.newTrialArray(trials);
        for (int n = 1; n <= 3; n++)
            TrialJSON.addTrial(new IndividualProjectDetail(n, "12/0" + n + " 10:00AM", "t" + n + ".TIFF", 0, 0, 0), trials);

        IndividualProjectDetail second = new IndividualProjectDetail(2, "12/02 10:00AM", "t2.TIFF", 71.9, 0, 0);
        second.setVolume(12.5);
        TrialJSON.rewriteTrial(second, trials);
        // Trial 1 is removed, so 3 and 2 remain, read back in reverse order of adding.
        TrialJSON.removeTrial(1, trials);

        List<IndividualProjectDetail> read = TrialJSON.getTrialArray(trials);
        assertArrayEquals(new int[]{3, 2}, read.stream().mapToInt(IndividualProjectDetail::getmTrialNumber).toArray());
        // Index 1 is trial 2, carrying the surface tension and volume of its rewrite.
        assertEquals(71.9, read.get(1).getmSurfaceTension(), 0);
        assertEquals(12.5, read.get(1).getVolume(), 0);

        Project p = new Project("water", folder.getRoot().getAbsolutePath(), "2026-12-01", "", "", false, "");
        p.setTrialFilePath(trials.getAbsolutePath());
        String csv = TrialJSON.convertToCSV(p, context);
        // The CSV path is returned by convertToCSV and is read as UTF-16LE.
        List<String> lines = Files.readAllLines(new File(csv).toPath(), StandardCharsets.UTF_16LE);
        int header = lines.indexOf(context.getString(R.string.DataTrialHeaders));
        assertEquals("sep=;", lines.get(0));
        // Exactly the two remaining trials follow the header.
        assertEquals(2, lines.size() - header - 1);
        // The first 17 characters are the trial number, "; ", the date and the next ";".
        assertEquals("3; 12/03 10:00AM;", lines.get(header + 1).substring(0, 17));
        assertEquals("2; 12/02 10:00AM;", lines.get(header + 2).substring(0, 17));
    }

    @Test
    public void aTrialWithoutDateOrWithAnInfiniteVolumeKeepsTheOthers() throws Exception {
        File trials = folder.newFile("trials.json");
        TrialJSON.newTrialArray(trials);
        for (int n = 1; n <= 3; n++)
            TrialJSON.addTrial(new IndividualProjectDetail(n, "12/0" + n + " 10:00AM", "t" + n + ".TIFF", 0, 0, 0), trials);
        IndividualProjectDetail second = new IndividualProjectDetail(2, "12/02 10:00AM", "t2.TIFF", 0, 0, 0);
        second.setVolume(Double.POSITIVE_INFINITY);
        TrialJSON.rewriteTrial(second, trials);
        // Replaces trial 1 with one whose date is null.
        TrialJSON.rewriteTrial(new IndividualProjectDetail(1, null, "t1.TIFF", 0, 0, 0), trials);

        // Read on a thread of its own, so a reader that stalls fails the test
        FutureTask<List<IndividualProjectDetail>> reading = new FutureTask<>(() -> TrialJSON.getTrialArray(trials));
        Thread thread = new Thread(reading);
        // Daemon, so a reader still stuck after the timeout does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        List<IndividualProjectDetail> read = reading.get(20, TimeUnit.SECONDS);
        assertArrayEquals(new int[]{3, 2, 1}, read.stream().mapToInt(IndividualProjectDetail::getmTrialNumber).toArray());
        // The infinite volume survives writing and reading.
        assertEquals(Double.POSITIVE_INFINITY, read.get(1).getVolume(), 0);
        // Equal trials, one set entry, whatever their image paths
        assertEquals(1, new HashSet<>(Arrays.asList(read.get(0), new IndividualProjectDetail(3, "", "t3.png", 0, 0, 0))).size());
    }
}
