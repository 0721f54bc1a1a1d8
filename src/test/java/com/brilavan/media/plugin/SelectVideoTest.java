package com.brilavan.media.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.luck.picture.lib.PictureSelectorWeChatStyleActivity;
import com.luck.picture.lib.entity.LocalMedia;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SelectVideoTest extends BridgeTestCase {
    @Test
    public void selectVideoResolvesEachVideoWithAPngThumbnail() throws Exception {
        grant(ALL_PERMISSIONS);
        String id = post("selectVideo", "{}");
        ShadowActivity.IntentForResult request = started();
        assertEquals(MediaPlugin.MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS, request.requestCode);
        assertEquals(PictureSelectorWeChatStyleActivity.class.getName(), request.intent.getComponent().getClassName());
        // Robolectric decodes no video: a still image stands in for the picked video's frame
        LocalMedia video = media(image("v.jpg", 200, 100));
        answer(request, Activity.RESULT_OK, video);

        JSONArray videos = result(id).getJSONObject("data").getJSONArray("videos");
        assertEquals(1, videos.length());
        JSONObject entry = videos.getJSONObject(0);
        assertEquals(video.getPath(), entry.getString("path"));
        assertEquals("png", entry.getString("format"));
        assertTrue(entry.getString("dataUrl").startsWith("data:image/png;base64,iVBORw0KGgo"));
        Bitmap thumbnail = decode(entry.getString("dataUrl"));
        assertEquals(500, thumbnail.getWidth());
        assertEquals(500, thumbnail.getHeight());
    }

    @Test
    public void aCancelledOrEmptyGalleryRejects() throws Exception {
        grant(ALL_PERMISSIONS);
        String id = post("selectVideo", "{}");
        answer(started(), Activity.RESULT_CANCELED);
        assertEquals("取消选择", rejection(id).getString("message"));
        id = post("selectVideo", "{}");
        answer(started(), Activity.RESULT_OK);
        assertEquals("没有选择视频", rejection(id).getString("message"));
    }
}
