/*
 * Writes files into the external Pictures, Movies and Music folders, calls clearCache, and expects
 * a successful result with all three files gone.
 */
package com.brilavan.media.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

public class ClearCacheTest extends BridgeTestCase {
    @Test
    public void clearCacheDeletesPictureSelectorsFilesAndResolves() throws Exception {
        File[] files = {
                image(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "a.jpg", 4, 4, 0),
                new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "b.mp4"),
                new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "c.mp3")};
        // The movie and music files are empty; they only need to exist.
        assertTrue(files[1].createNewFile() && files[2].createNewFile());

        JSONObject result = call("clearCache", "{}");

        assertTrue(result.toString(), result.getBoolean("success"));
        for (File file : files) {
            assertFalse(file.getPath(), file.exists());
        }
    }
}
