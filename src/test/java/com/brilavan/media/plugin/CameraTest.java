/*
 * Drives openCamera and recordVideo through the bridge. Each test posts a call, waits for the
 * screen the plugin starts for result, answers it with an image file written to the cache, and
 * checks either the resolved data or the rejection message. The recording test also walks through
 * the permission request and the grant that lets the call go on.
 */
package com.brilavan.media.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.luck.picture.lib.PictureCustomCameraActivity;
import com.luck.picture.lib.PictureSelectorCameraEmptyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * There is no camera device here: each test answers as the camera screen would, with a file it wrote.
 */
public class CameraTest extends BridgeTestCase {
    @Test
    public void openCameraResolvesThePhotoTaken() throws Exception {
        // Only WRITE and CAMERA are granted, yet the camera screen starts straight away, so these
        // two are enough for openCamera.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        String id = post("openCamera", "{\"resultType\":\"base64\"}");
        // The code the screen is started with is the same constant that names the permission
        // request.
        ShadowActivity.IntentForResult request = started(MediaPlugin.MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS, PictureSelectorCameraEmptyActivity.class);
        File photo = image("photo.jpg", 24, 12);
        answer(request, Activity.RESULT_OK, media(photo));

        JSONObject image = result(id).getJSONObject("data");
        // Three keys means base64 adds only base64String next to path and format.
        assertEquals(3, image.length());
        assertEquals(photo.getPath(), image.getString("path"));
        assertEquals("jpg", image.getString("format"));
        // The decoded 24 x 12 matches the written file, so the photo is returned unscaled.
        Bitmap decoded = decode(image.getString("base64String"));
        assertEquals(24, decoded.getWidth());
        assertEquals(12, decoded.getHeight());
    }

    @Test
    public void openCameraRules() throws Exception {
        grant(ALL_PERMISSIONS);
        // An unrecognised resultType still yields a data URL for a png.
        String id = post("openCamera", "{\"resultType\":\"unknown\"}");
        answer(started(), Activity.RESULT_OK, media(image("p.png", 4, 4)));
        assertTrue(result(id).getJSONObject("data").getString("dataUrl").startsWith("data:image/png;base64,"));
        assertEquals("取消拍摄", rejectionAfter("openCamera", Activity.RESULT_CANCELED));
        // A RESULT_OK with no items is treated as an unsaved photo rather than a cancel.
        assertEquals("拍摄没有保存", rejectionAfter("openCamera", Activity.RESULT_OK));
        // rejectionAfter posts "{}", so a jpg with no resultType at all rejects instead of
        // resolving.
        assertEquals("Invalid resultType option", rejectionAfter("openCamera", Activity.RESULT_OK, media(image("q.jpg", 4, 4))));
    }

    @Test
    public void recordVideoAsksForAllItsPermissionsThenResolvesAPngThumbnail() throws Exception {
        // READ and CAMERA are granted while WRITE and RECORD_AUDIO are missing.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        String id = post("recordVideo", "{}");
        ShadowActivity.PermissionsRequest asked = await(() -> shadowOf(activity).getLastRequestedPermission());
        String[] all = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // The request lists all three recording permissions, CAMERA included even though it is
        // already granted, and leaves out READ.
        assertArrayEquals(all, asked.requestedPermissions);
        assertEquals(MediaPlugin.MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS, asked.requestCode);
        started(); // the system's permission screen
        // The shadow grant and the result callback are both supplied, because the activity is only
        // told through onRequestPermissionsResult.
        grant(all);
        activity.onRequestPermissionsResult(asked.requestCode, all, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult request = started(MediaPlugin.MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS, PictureCustomCameraActivity.class);
        // Robolectric decodes no video: a still image stands in for the recorded video's frame
        File video = image("recorded.jpg", 100, 300);
        answer(request, Activity.RESULT_OK, media(video));

        // A 100 x 300 frame still comes back as a 500 x 500 PNG, so the thumbnail is cropped to a
        // fixed size.
        assertThumbnail(video, result(id).getJSONObject("data"));
    }

    @Test
    public void aCancelledRecordingRejects() throws Exception {
        grant(ALL_PERMISSIONS);
        // A cancelled recording gives the same message as a cancelled photo.
        assertEquals("取消拍摄", rejectionAfter("recordVideo", Activity.RESULT_CANCELED));
    }
}
