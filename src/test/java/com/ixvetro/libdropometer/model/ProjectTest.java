/*
 * Round-trips a Project through its config file. It writes a project with non-default settings,
 * reads it into an empty Project that knows only the path and name, and checks that every setting
 * and the picture count survive. Values that were never set come back at their defaults.
 */
package com.ixvetro.libdropometer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void settingsSurviveTheConfigFile() {
        String path = folder.getRoot().getAbsolutePath();
        Project written = new Project("water", path, "2026-12-01", "", "", false, "2026-12-02");
        written.setLine(412);
        written.setInitialL(120);
        written.setInitialR(380);
        written.setPixelSize(0.0125);
        written.setSmartContactPoint(false);
        written.incrementNumberOfPictures();
        // Writes name + ".config" under the project path, as the next assertion checks.
        written.writeJSON();
        assertTrue(new File(path, "water.config").isFile());

        Project read = new Project();
        // Path and name must be set before readFromJSON, because the file is located from them.
        read.setProjectPath(path);
        read.setProjectName("water");
        read.readFromJSON();
        assertEquals("2026-12-01", read.getCreatedDate());
        // Differential, gravity and image calibrator were never set on the written project, so
        // these are defaults, matching the constants in PendantDrop.
        assertEquals(0.9982, read.getDifferential(), 0);
        assertEquals(9.8, read.getGravity(), 0);
        assertEquals(5.0, read.getImageCalibrator(), 0);
        assertEquals(412, read.getLine());
        assertEquals(120, read.getInitialL());
        assertEquals(380, read.getInitialR());
        assertEquals(0.0125, read.getPixelSize(), 0);
        assertFalse(read.isSmartContactPoint());
        assertEquals(written.getNumberOfPictures(), read.getNumberOfPictures());
    }
}
