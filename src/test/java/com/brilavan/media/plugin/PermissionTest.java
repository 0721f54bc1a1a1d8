/*
 * Checks that a job posted without permissions first asks for them and starts its screen only
 * after the grant, and that a grant arriving with no saved call starts nothing.
 */
package com.brilavan.media.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.luck.picture.lib.PictureSelectorWeChatStyleActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PermissionTest extends BridgeTestCase {
    /**
     * READ alone is what selectImage asks for when nothing is granted.
     */
    private static final String[] READ = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    @Test
    public void aJobAsksForItsPermissionsAndGoesOnOnceGranted() throws Exception {
        post("selectImage", "{}");
        ShadowActivity.PermissionsRequest asked = await(() -> shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(READ, asked.requestedPermissions);
        assertEquals(MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS, asked.requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().intent.getAction());
        // Only the permission screen has been started, so the gallery is waiting on the answer.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        grant(READ);
        // The result is delivered with the same request code, which lets the saved call resume and
        // open the gallery.
        activity.onRequestPermissionsResult(asked.requestCode, READ, GRANTED);

        started(MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS, PictureSelectorWeChatStyleActivity.class);
    }

    @Test
    public void aPermissionResultWithNoSavedCallDoesNothing() {
        grant(READ);
        // Nothing was posted, so a result with this code finds no call to resume.
        activity.onRequestPermissionsResult(MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS, READ, GRANTED);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
