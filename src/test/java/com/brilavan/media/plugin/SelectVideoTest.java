/*
 * Tests selectVideo: a picked video resolves with a PNG thumbnail per item under "videos", and a
 * cancelled or empty gallery rejects with its own message.
 */
package com.brilavan.media.plugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.luck.picture.lib.PictureSelectorWeChatStyleActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

public class SelectVideoTest extends BridgeTestCase {
    @Test
    public void selectVideoResolvesEachVideoWithAPngThumbnail() throws Exception {
        grant(ALL_PERMISSIONS);
        String id = post("selectVideo", "{}");
        // selectVideo opens the same WeChat-style gallery as selectImage, under its own request
        // code.
        ShadowActivity.IntentForResult request = started(MediaPlugin.MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS, PictureSelectorWeChatStyleActivity.class);
        // Robolectric decodes no video: a still image stands in for the picked video's frame
        File video = image("v.jpg", 200, 100);
        answer(request, Activity.RESULT_OK, media(video));

        JSONArray videos = result(id).getJSONObject("data").getJSONArray("videos");
        assertEquals(1, videos.length());
        // The 200 x 100 frame becomes the fixed 500 x 500 thumbnail.
        assertThumbnail(video, videos.getJSONObject(0));
    }

    @Test
    public void aCancelledOrEmptyGalleryRejects() throws Exception {
        grant(ALL_PERMISSIONS);
        assertEquals("取消选择", rejectionAfter("selectVideo", Activity.RESULT_CANCELED));
        // An empty pick names videos, unlike selectImage's message.
        assertEquals("没有选择视频", rejectionAfter("selectVideo", Activity.RESULT_OK));
    }
}
