package com.brilavan.media.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Capacitor's BridgeActivity with MediaPlugin registered: calls go in as the web layer's JSON at
 * the androidBridge interface, results come back as the window.Capacitor.fromNative(...) it evaluates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class BridgeTestCase {
    /**
     * Every permission a job here asks for; granting them all lets a job skip the permission
     * request.
     */
    static final String[] ALL_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    BridgeActivity activity;
    private WebView webView;
    private int callbacks;

    @Before
    public void startBridge() {
        ActivityController<BridgeActivity> controller = Robolectric.buildActivity(BridgeActivity.class);
        activity = controller.get();
        // The plugin is registered before setup(), which creates the activity and its bridge.
        activity.registerPlugin(MediaPlugin.class);
        controller.setup();
        webView = activity.getBridge().getWebView();
    }

    void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Posts Media.method(options) as the web layer does; returns its callbackId. */
    String post(String method, String options) throws Exception {
        // stands in for the time between two taps: PictureSelector ignores a second start within 800 ms
        Field lastClickTime = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClickTime.setAccessible(true);
        lastClickTime.setLong(null, 0);
        // Ids are unique within a test, so result() can tell apart the answers to several calls.
        String callbackId = "cb" + (++callbacks);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", "Media")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** The window.Capacitor.fromNative(...) argument that answers the call. */
    JSONObject result(String callbackId) throws Exception {
        String js = await(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            // The closing quote is part of the match, so "cb1" never matches the answer to "cb10".
            return last != null && last.contains("\"callbackId\":\"" + callbackId + "\"") ? last : null;
        });
        assertNotNull("no result for " + callbackId, js);
        // The JSON between the first '(' and the last ')' is the fromNative argument.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** The error of a rejected call. */
    JSONObject rejection(String callbackId) throws Exception {
        JSONObject result = result(callbackId);
        assertFalse(result.toString(), result.getBoolean("success"));
        return result.getJSONObject("error");
    }

    JSONObject call(String method, String options) throws Exception {
        return result(post(method, options));
    }

    /** Runs main-looper tasks until the supplier gives something; null when nothing comes. */
    static <T> T await(Supplier<T> supplier) throws Exception {
        // 1500 rounds of at least 10 ms give up after about 15 s or more, returning null.
        for (int i = 0; i < 1500; i++) {
            // Runs the posted main-looper tasks; the sleep gives the plugin's own thread time to
            // post more.
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The next activity that the plugin's thread starts for result. */
    ShadowActivity.IntentForResult started() throws Exception {
        return await(() -> shadowOf(activity).getNextStartedActivityForResult());
    }

    /** The next screen started for result, checked: its request code and its activity. */
    ShadowActivity.IntentForResult started(int requestCode, Class<?> screen) throws Exception {
        ShadowActivity.IntentForResult request = started();
        assertEquals(requestCode, request.requestCode);
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /** Answers the started screen as PictureSelector does, with the picked items. */
    void answer(ShadowActivity.IntentForResult request, int resultCode, LocalMedia... picked) {
        // putIntentResult builds the result intent the same way the gallery and camera screens do.
        shadowOf(activity).receiveResult(request.intent, resultCode, PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(picked))));
    }

    /** Posts the job, answers its screen with resultCode and the items; returns the rejection's message. */
    String rejectionAfter(String method, int resultCode, LocalMedia... picked) throws Exception {
        // Posts empty options, so there is no resultType.
        String id = post(method, "{}");
        answer(started(), resultCode, picked);
        return rejection(id).getString("message");
    }

    /** A video's entry: its path, and a PNG thumbnail centre-cropped to the default 500 x 500. */
    static void assertThumbnail(File video, JSONObject entry) throws Exception {
        assertEquals(video.getPath(), entry.getString("path"));
        assertEquals("png", entry.getString("format"));
        assertTrue(entry.getString("dataUrl").startsWith("data:image/png;base64,iVBORw0KGgo"));
        Bitmap thumbnail = decode(entry.getString("dataUrl"));
        assertEquals(500, thumbnail.getWidth());
        assertEquals(500, thumbnail.getHeight());
    }

    static LocalMedia media(File file) {
        LocalMedia media = new LocalMedia();
        media.setPath(file.getPath());
        return media;
    }

    /** Decodes base64 or a data URL's picture. */
    static Bitmap decode(String base64) {
        // Keeps the text after the first comma; plain base64 has none, and indexOf's -1 makes this
        // substring(0), the whole string.
        byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    static File image(File dir, String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        // The external files dirs may not exist yet; mkdirs must run before the stream opens.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only names ending in .png are written as PNG; every other name, .jpg included, gets
            // JPEG at quality 100.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    File image(String name, int width, int height) throws Exception {
        // Red, so tests can check a decoded pixel's colour.
        return image(activity.getCacheDir(), name, width, height, Color.RED);
    }
}
