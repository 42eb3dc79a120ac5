/*
 * Checks IOUtils against the APK's assets under "levels": listing the files beneath a folder,
 * telling files from folders, and copying one asset to a file.
 */
package com.lorlabex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {

    @Test
    public void listsTestsAndCopiesApkAssets() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File target = new File(activity.getFilesDir(), "unpacked/world1/level1.dat");

        // Listing is recursive and gives full asset paths of files only, in the order this string
        // shows; the folder world1 itself is not listed.
        assertEquals("[levels/level2.dat, levels/world1/level1.dat]",
                IOUtils.GetAllFilesInApk(activity, "levels").toString());
        assertTrue(IOUtils.AssetExist(activity, "levels/world1/level1.dat"));
        // A folder path does not count as an existing asset.
        assertFalse(IOUtils.AssetExist(activity, "levels/world1"));
        assertTrue(IOUtils.UnzipAssets(activity, "levels/world1/level1.dat", target.getPath()));
        try (InputStream asset = activity.getAssets().open("levels/world1/level1.dat")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(target.toPath()));
        }
        // A missing asset yields false rather than an exception.
        assertFalse(IOUtils.UnzipAssets(activity, "levels/none.dat", target.getPath()));
    }
}
