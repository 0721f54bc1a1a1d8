/*
 * Exercises selectImage from gallery to result. The pick helper posts options, answers the gallery
 * with LocalMedia items and returns the resolved data. Together the tests fix the keys each
 * resultType adds, the order in which an item's path is chosen, how decode failures and empty
 * picks reject, and which gallery screen and theme each style opens.
 */
package com.brilavan.media.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brilavan.media.R;
import com.brilavan.media.plugin.glide.GlideEngine;
import com.luck.picture.lib.PictureBaseActivity;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;

public class SelectImageTest extends BridgeTestCase {
    /**
     * The helper fails the test unless the call resolved, and gives back only its data object.
     */
    private JSONObject pick(String options, LocalMedia... picked) throws Exception {
        String id = post("selectImage", options);
        answer(started(), Activity.RESULT_OK, picked);
        JSONObject result = result(id);
        assertTrue(result.toString(), result.getBoolean("success"));
        return result.getJSONObject("data");
    }

    @Test
    public void selectImageOpensTheGalleryAndResolvesThePickedImages() throws Exception {
        grant(ALL_PERMISSIONS);
        String id = post("selectImage", "{\"resultType\":\"dataUrl\",\"maxSelectNum\":2}");
        ShadowActivity.IntentForResult request = started(MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS, PictureSelectorWeChatStyleActivity.class);
        LocalMedia png = media(image("a.png", 30, 20));
        // The original flag is what adds originalImagePath, as the second image without it shows.
        png.setOriginal(true);
        png.setOriginalPath("/original/a.png");
        answer(request, Activity.RESULT_OK, png, media(image("b.jpg", 16, 8)));

        JSONArray images = result(id).getJSONObject("data").getJSONArray("images");
        assertEquals(2, images.length());
        JSONObject first = images.getJSONObject(0);
        assertEquals(png.getPath(), first.getString("path"));
        assertEquals("png", first.getString("format"));
        assertEquals("/original/a.png", first.getString("originalImagePath"));
        // The png keeps PNG encoding: the payload starts with the base64 of the PNG signature.
        assertTrue(first.getString("dataUrl").startsWith("data:image/png;base64,iVBORw0KGgo"));
        Bitmap decoded = decode(first.getString("dataUrl"));
        assertEquals(30, decoded.getWidth());
        assertEquals(20, decoded.getHeight());
        // The red pixel shows the content survives encoding, not only the size.
        assertEquals(Color.RED, decoded.getPixel(5, 5));
        JSONObject second = images.getJSONObject(1);
        assertEquals("jpg", second.getString("format"));
        assertFalse(second.has("originalImagePath"));
        // JPEG for every format but png
        assertTrue(second.getString("dataUrl").startsWith("data:image/jpg;base64,/9j/"));
        assertEquals(16, decode(second.getString("dataUrl")).getWidth());
    }

    @Test
    public void eachResultTypePutsOnlyItsOwnKey() throws Exception {
        grant(ALL_PERMISSIONS);
        File file = image("c.png", 8, 8);
        // resultType is matched without regard to case ("URI", "dataurl"), and an unknown value
        // falls back to dataUrl. Every case has path, format and one added key.
        String[][] cases = {{"base64", "base64String"}, {"URI", "webPath"}, {"dataurl", "dataUrl"}, {"other", "dataUrl"}};
        for (String[] each : cases) {
            JSONObject image = pick("{\"resultType\":\"" + each[0] + "\"}", media(file)).getJSONArray("images").getJSONObject(0);
            assertEquals(each[0], 3, image.length());
            assertTrue(each[0], image.has(each[1]));
        }
        JSONObject base64 = pick("{\"resultType\":\"base64\"}", media(file)).getJSONArray("images").getJSONObject(0);
        assertEquals(8, decode(base64.getString("base64String")).getWidth());
        JSONObject uri = pick("{\"resultType\":\"uri\"}", media(file)).getJSONArray("images").getJSONObject(0);
        // webPath is the bridge's local URL, then "/_capacitor_file_", then the absolute path.
        assertEquals(activity.getBridge().getLocalUrl() + "/_capacitor_file_" + file.getPath(), uri.getString("webPath"));
        // no resultType: none of the three keys
        JSONObject none = pick("{}", media(file)).getJSONArray("images").getJSONObject(0);
        // Without a resultType only path and format remain.
        assertEquals(2, none.length());
    }

    @Test
    public void pathComesFromCompressThenCutThenAndroidQThenPathAndEmptyItemsAreSkipped() throws Exception {
        grant(ALL_PERMISSIONS);
        File compressed = image("compressed.png", 4, 4), cut = image("cut.png", 4, 4);
        File androidQ = image("q.png", 4, 4), plain = image("plain.png", 4, 4);
        // a has every path set, b lacks the compressed one, c has only androidQ and its plain
        // path, and empty has no path at all. Picked as a, b, empty, c, plain, they must come back
        // as compressed, cut, androidQ, plain, four items.
        LocalMedia a = media(plain), b = media(plain), c = media(plain), empty = new LocalMedia();
        a.setCompressed(true);
        a.setCompressPath(compressed.getPath());
        a.setCut(true);
        a.setCutPath(cut.getPath());
        a.setAndroidQToPath(androidQ.getPath());
        b.setCut(true);
        b.setCutPath(cut.getPath());
        b.setAndroidQToPath(androidQ.getPath());
        c.setAndroidQToPath(androidQ.getPath());

        JSONArray images = pick("{\"resultType\":\"base64\"}", a, b, empty, c, media(plain)).getJSONArray("images");

        File[] expected = {compressed, cut, androidQ, plain};
        assertEquals(expected.length, images.length());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i].getPath(), images.getJSONObject(i).getString("path"));
        }
    }

    @Test
    public void aFileThatGlideCannotDecodeRejectsWithGlidesMessage() throws Exception {
        grant(ALL_PERMISSIONS);
        // Text in a file named .jpg cannot be decoded as a picture.
        File text = new File(activity.getCacheDir(), "text.jpg");
        try (FileWriter out = new FileWriter(text)) {
            out.write("not a picture");
        }
        String id = post("selectImage", "{}");
        // A good image before the bad one does not save the call: the whole pick rejects.
        answer(started(), Activity.RESULT_OK, media(image("fine.png", 4, 4)), media(text));
        assertTrue(rejection(id).getString("message").contains("Failed to load resource"));
    }

    @Test
    public void aCancelledOrEmptyGalleryRejects() throws Exception {
        grant(ALL_PERMISSIONS);
        assertEquals("取消选择", rejectionAfter("selectImage", Activity.RESULT_CANCELED));
        // RESULT_OK with no items rejects rather than resolving an empty list.
        assertEquals("没有选择图片", rejectionAfter("selectImage", Activity.RESULT_OK));
    }

    @Test
    public void theGalleryOpensWithItsStyleAndGlideEngine() throws Exception {
        grant(ALL_PERMISSIONS);
        // An empty style opens the WeChat-style gallery; "WHITE" opens the plain gallery with the
        // white theme.
        Object[][] cases = {{"", PictureSelectorWeChatStyleActivity.class, R.style.picture_WeChat_style},
                {"WHITE", PictureSelectorActivity.class, R.style.picture_white_style}};
        for (Object[] each : cases) {
            post("selectImage", "{\"style\":\"" + each[0] + "\"}");
            ShadowActivity.IntentForResult request = started(MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS, (Class<?>) each[1]);
            @SuppressWarnings("unchecked")
            PictureBaseActivity gallery = Robolectric.buildActivity((Class<PictureBaseActivity>) each[1], request.intent).setup().get();
            assertEquals(each[2], gallery.getThemeResId());
            // The configured engine is the same singleton createGlideEngine returns.
            assertSame(GlideEngine.createGlideEngine(), PictureSelectionConfig.imageEngine);
        }
    }
}
