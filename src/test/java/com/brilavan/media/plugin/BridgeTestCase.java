package com.brilavan.media.plugin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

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

/**
 * Capacitor's BridgeActivity with MediaPlugin registered: calls go in as the web layer's JSON at
 * the androidBridge interface, results come back as the window.Capacitor.fromNative(...) it evaluates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class BridgeTestCase {
    static final String[] ALL_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    BridgeActivity activity;
    private WebView webView;
    private int callbacks;

    @Before
    public void startBridge() {
        ActivityController<BridgeActivity> controller = Robolectric.buildActivity(BridgeActivity.class);
        activity = controller.get();
        activity.registerPlugin(MediaPlugin.class);
        controller.setup();
        webView = activity.getBridge().getWebView();
    }

    void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Posts Media.method(options) as the web layer does; returns its callbackId. */
    String post(String method, String options) throws Exception {
        String callbackId = "cb" + (++callbacks);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", "Media")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** Runs main-looper tasks until the call's result is evaluated in the WebView; null when none comes. */
    JSONObject result(String callbackId, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    JSONObject result(String callbackId) throws Exception {
        JSONObject result = result(callbackId, 15000);
        assertNotNull("no result for " + callbackId, result);
        return result;
    }

    JSONObject call(String method, String options) throws Exception {
        return result(post(method, options));
    }

    /** Waits for the plugin's thread to start the next activity for result. */
    ShadowActivity.IntentForResult started() throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    static File image(File dir, String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    File image(String name, int width, int height) throws Exception {
        return image(activity.getCacheDir(), name, width, height, Color.RED);
    }
}
