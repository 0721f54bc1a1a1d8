/*
 * Covers previewImage, previewVideo and saveImage. The preview calls start their screen as a plain
 * activity and resolve at once; bad or missing options reject before any screen starts. The first
 * test then builds the preview screen from the captured intent and waits for GlideEngine to show
 * the chosen image.
 */
package com.brilavan.media.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.luck.picture.lib.PictureExternalPreviewActivity;
import com.luck.picture.lib.PictureVideoPlayActivity;
import com.luck.picture.lib.R;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

public class PreviewTest extends BridgeTestCase {
    @Test
    public void previewImageOpensThePreviewOnTheGivenImages() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        File red = image("red.png", 40, 40), blue = image(activity.getCacheDir(), "blue.png", 40, 40, Color.BLUE);
        // A position of 1 selects the blue image, the second entry.
        String id = post("previewImage", "{\"images\":[{\"path\":\"" + red + "\"},{\"path\":\"" + blue + "\"}],\"position\":1}");
        // The screen is started without a request code, so it is read from getNextStartedActivity.
        Intent intent = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(PictureExternalPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(PictureConfig.EXTRA_POSITION, -1));
        List<LocalMedia> medias = intent.getParcelableArrayListExtra(PictureConfig.EXTRA_PREVIEW_SELECT_LIST);
        assertEquals(2, medias.size());
        assertEquals(red.getPath(), medias.get(0).getPath());
        assertEquals(blue.getPath(), medias.get(1).getPath());
        // The call resolves as soon as the screen starts, without waiting for it to close.
        assertTrue(result(id).getBoolean("success"));

        // the screen shows the image at that position through GlideEngine
        ViewGroup pager = Robolectric.buildActivity(PictureExternalPreviewActivity.class, intent).setup().get()
                .findViewById(R.id.preview_pager);
        // The pager may hold several pages, so each image view is polled until one holds a bitmap
        // whose pixel is blue, the colour of the picture at position 1.
        Drawable shown = await(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                Drawable drawable = ((ImageView) pager.getChildAt(i).findViewById(R.id.preview_image)).getDrawable();
                if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1) == Color.BLUE) {
                    return drawable;
                }
            }
            return null;
        });
        assertNotNull(shown);
    }

    @Test
    public void anEntryThatIsNotAnObjectRejectsPreviewImage() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        String id = post("previewImage", "{\"images\":[\"/a.png\"]}");
        // A bare string where an object is expected makes the JSON read fail, and that error's
        // text becomes the message.
        assertTrue(rejection(id).getString("message").contains("JSONObject"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void previewVideoOpensThePlayerOnThePath() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        String id = post("previewVideo", "{\"path\":\"/movies/v.mp4\"}");
        Intent intent = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(PictureVideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        // The path reaches the player unchanged.
        assertEquals("/movies/v.mp4", intent.getStringExtra(PictureConfig.EXTRA_VIDEO_PATH));
        assertTrue(result(id).getBoolean("success"));
    }

    @Test
    public void previewVideoWithoutAPathRejects() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        String id = post("previewVideo", "{}");
        assertEquals("videoPath 不能为空", rejection(id).getString("message"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveImageAnswersUnimplemented() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSONObject error = rejection(post("saveImage", "{}"));
        // saveImage rejects with this code even when its permission is granted.
        assertEquals("UNIMPLEMENTED", error.getString("code"));
        assertEquals("暂未实现 预览中可以 长按保存", error.getString("message"));
    }
}
