package com.zalravan.hssb.student.standard.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The free-space rule that a content download rests on. */
@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {

    @Test
    public void contentIsSavedOnlyWhereFreeSpaceExceedsItsSizeAndMargin() {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // 10 MiB free in the host's 4 KiB blocks
        ShadowStatFs.registerStats(dir, 5120, 2560, 2560);

        // 7 MiB (7,340,032 bytes) plus the margin is 9,388,032, under the 10,485,760 free.
        assertTrue(StorageUtil.getEnableSaveContents(dir.getPath(), 7L * 1024 * 1024));
        // the 2,048,000-byte margin turns 9 MB away
        assertFalse(StorageUtil.getEnableSaveContents(dir.getPath(), 9L * 1024 * 1024));
        // Stats are registered only for dir, so a path that does not exist is refused even for one
        // byte.
        assertFalse(StorageUtil.getEnableSaveContents(new File(dir, "missing").getPath(), 1L));
    }
}
