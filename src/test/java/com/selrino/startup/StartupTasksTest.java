/*
 * Checks that hasFreeStorage succeeds with the default Paths and leaves the story and profile
 * folders in place as directories, and that it fails when the story folder cannot be a directory.
 */
package com.selrino.startup;

import com.selrino.thunderword.config.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The free-storage check that engine setup runs first. */
@RunWith(RobolectricTestRunner.class)
public class StartupTasksTest {

    @Test
    public void freeStorageNeedsWritableStoryAndProfileFolders() throws IOException {
        assertTrue(new StartupTasks().hasFreeStorage(RuntimeEnvironment.getApplication()));
        assertTrue(new File(Paths.blorbDir).isDirectory());
        assertTrue(new File(Paths.profileDir).isDirectory());

        String saved = Paths.blorbDir;
        // The new path puts blorbA under a regular temp file, so no directory can exist there;
        // finally restores the static path for later tests.
        Paths.blorbDir = File.createTempFile("notAFolder", ".txt").getPath() + "/blorbA";
        try {
            assertFalse(new StartupTasks().hasFreeStorage(RuntimeEnvironment.getApplication()));
        } finally {
            Paths.blorbDir = saved;
        }
    }
}
