/*
 * Exposes Android media features to a Capacitor web layer: picking images or videos from the
 * gallery, taking a photo, recording a video, previewing images or a video, and clearing the
 * picker's cache, all driven through the PictureSelector library. Each public method first saves
 * its call and checks runtime permissions, then runs its do* worker either at once or later from
 * handleRequestPermissionsResult. The workers launch PictureSelector screens using the same
 * integer constant as the activity request code, so handleOnActivityResult can route the returned
 * LocalMedia list to the matching *Result method on the bridge executor. The result methods decode
 * bitmaps with Glide, encode them, and resolve the call that was saved at the start. Because there
 * is only one saved call slot, a second request started before the first completes takes over that
 * slot.
 */
package com.brilavan.media.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.brilavan.media.R;
import com.brilavan.media.plugin.glide.GlideEngine;
import com.getcapacitor.FileUtils;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.camera.CustomCameraView;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.luck.picture.lib.tools.SdkVersionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The permissions listed here are the set that recordVideo requests through the legacy annotation,
 * and every request code used by the plugin is registered so permission results are routed back to
 * it.
 */
@NativePlugin(
        name = "Media",
        permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        },
        requestCodes = {
                MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS,
                MediaPlugin.MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS,
                MediaPlugin.MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS,
                MediaPlugin.MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS,
                MediaPlugin.MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS,
                MediaPlugin.MEDIA_REQUEST_PREVIEW_VIDEO_PERMISSIONS,
                MediaPlugin.MEDIA_REQUEST_SAVE_IMAGE_PERMISSIONS
        }
)
public class MediaPlugin extends Plugin {
    static final String TAG = "MediaPlugin";
    private static final String INVALID_RESULT_TYPE_ERROR = "Invalid resultType option";
    // Each constant serves both as the permission request code and, for the four launchers that
    // use forResult, as the activity request code; the values must stay distinct, because both
    // callbacks switch on them.
    static final int MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS = 11007;
    static final int MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS = 12007;
    static final int MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS = 13007;
    static final int MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS = 14007;
    static final int MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS = 15007;
    static final int MEDIA_REQUEST_PREVIEW_VIDEO_PERMISSIONS = 16007;
    static final int MEDIA_REQUEST_SAVE_IMAGE_PERMISSIONS = 17007;
    private static final String PERMISSION_DENIED_ERROR = "Unable to access camera, user denied permission request";
    // 屏幕方向 - 竖屏
    final int screenOrientationPortrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    @Override
    public void load() {

    }

    /**
     * 选择图片
     *
     * @param call
     */
    @PluginMethod
    public void selectImage(PluginCall call) {
        // The call is saved before any permission prompt so that the permission or activity
        // callback can fetch it again with getSavedCall.
        saveCall(call);
        if (!hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS);
        } else {
            doSelectImage(call);
        }
    }

    /**
     * 选择视频
     *
     * @param call
     */
    @PluginMethod
    public void selectVideo(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS);
        } else {
            doSelectVideo(call);
        }
    }

    /**
     * 打开系统相机
     *
     * @param call
     */
    @PluginMethod
    public void openCamera(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)) {
            pluginRequestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS);
        } else {
            doOpenCamera(call);
        }
    }

    /**
     * 拍摄视频
     *
     * @param call
     */
    @PluginMethod
    public void recordVideo(PluginCall call) {
        saveCall(call);
        // Unlike the other entry points, recording asks for every permission declared on the
        // annotation (storage, camera and microphone), because the custom camera records audio as
        // well as video.
        if (!hasPermissions(handle.getLegacyPluginAnnotation().permissions())) {
            pluginRequestPermissions(handle.getLegacyPluginAnnotation().permissions(),
                    MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS);
        } else {
            doRecordVideo(call);
        }
    }

    /**
     * 预览图片
     *
     * @param call
     */
    @PluginMethod
    public void previewImage(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS);
        } else {
            doPreviewImage(call);
        }
    }

    /**
     * 预览视频
     *
     * @param call
     */
    @PluginMethod
    public void previewVideo(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MEDIA_REQUEST_PREVIEW_VIDEO_PERMISSIONS);
        } else {
            doPreviewVideo(call);
        }
    }

    /**
     * 保存图片
     *
     * @param call
     */
    @PluginMethod
    public void saveImage(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MEDIA_REQUEST_SAVE_IMAGE_PERMISSIONS);
        } else {
            doSaveImage(call);
        }
    }

    /**
     * 清除缓存 cache file
     *
     * @param call
     */
    @PluginMethod
    public void clearCache(PluginCall call) {
        // Removes the picker's cached files, such as compressed or cropped copies, so any path
        // returned earlier may no longer exist afterwards.
        PictureFileUtils.deleteAllCacheDirFile(getContext());
        call.success();
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The super call runs first; the saved call is then needed to resume the request that was
        // waiting on the permission prompt.
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(getLogTag(), "handling request perms result");
        if (getSavedCall() == null) {
            Log.d(getLogTag(), "No stored plugin call for permissions request result");
            return;
        }

        PluginCall savedCall = getSavedCall();
        // Switches on the request code that the public method used, so each prompt resumes its own
        // worker with the call it saved.
        switch (requestCode) {
            case MEDIA_REQUEST_PREVIEW_VIDEO_PERMISSIONS:
                doPreviewVideo(savedCall);
                break;
            case MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS:
                doPreviewImage(savedCall);
                break;
            case MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS:
                doRecordVideo(savedCall);
                break;
            case MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS:
                doOpenCamera(savedCall);
                break;
            case MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS:
                doSelectVideo(savedCall);
                break;
            case MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS:
                doSelectImage(savedCall);
                break;
            case MEDIA_REQUEST_SAVE_IMAGE_PERMISSIONS:
                doSaveImage(savedCall);
                break;
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        // The result list is read once here only for logging; each case below reads it again from
        // the same intent.
        List<LocalMedia> result = PictureSelector.obtainMultipleResult(data);
        printLocalMedia(result);

        // Preview and save launches have no case below, so only the four forResult launchers ever
        // get a reply through this method.
        PluginCall savedCall = getSavedCall();
        if (savedCall == null) {
            return;
        }
        switch (requestCode) {
            case MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS:
                if (resultCode == Activity.RESULT_OK) {
                    // An OK result with an empty list is rejected here, so the result methods can
                    // assume at least one entry.
                    List<LocalMedia> list = PictureSelector.obtainMultipleResult(data);
                    if (list == null || list.isEmpty()) {
                        savedCall.reject("没有选择图片");
                        return;
                    }
                    // The work runs on the bridge executor because the result methods block on
                    // Glide's submit().get(), which must not run on the main thread; a decoding
                    // failure rejects the call captured here.
                    bridge.execute(() -> {
                        try {
                            selectImageResult(list);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            savedCall.reject(e.getMessage());
                        }
                    });
                } else {
                    savedCall.reject("取消选择");
                }
                break;
            case MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS:
                if (resultCode == Activity.RESULT_OK) {
                    List<LocalMedia> list = PictureSelector.obtainMultipleResult(data);
                    if (list == null || list.isEmpty()) {
                        savedCall.reject("没有选择视频");
                        return;
                    }
                    bridge.execute(() -> {
                        try {
                            selectVideoResult(list);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            savedCall.reject(e.getMessage());
                        }
                    });
                } else {
                    savedCall.reject("取消选择");
                }
                break;
            case MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS:// 原生相机点击回调
                // The same pattern applies as in the gallery cases: a non-OK result code means the
                // user backed out and the call is rejected.
                if (resultCode == Activity.RESULT_OK) {
                    List<LocalMedia> list = PictureSelector.obtainMultipleResult(data);
                    if (list == null || list.isEmpty()) {
                        savedCall.reject("拍摄没有保存");
                        return;
                    }
                    bridge.execute(() -> {
                        try {
                            openCameraResult(list);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            savedCall.reject(e.getMessage());
                        }
                    });
                } else {
                    savedCall.reject("取消拍摄");
                }
                break;
            case MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS:// 自定义相机点击回调
                if (resultCode == Activity.RESULT_OK) {
                    List<LocalMedia> list = PictureSelector.obtainMultipleResult(data);
                    if (list == null || list.isEmpty()) {
                        savedCall.reject("拍摄没有保存");
                        return;
                    }
                    bridge.execute(() -> {
                        try {
                            recordVideoResult(list);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            savedCall.reject(e.getMessage());
                        }
                    });
                } else {
                    savedCall.reject("取消拍摄");
                }
                break;
        }
    }

    /**
     * 选择图片
     *
     * @param call call
     */
    private void doSelectImage(PluginCall call) {
        // Only the exact string "WHITE" selects the white theme and turns WeChat styling off; a
        // missing or any other value keeps the WeChat theme.
        String style = call.getString("style", "");
        int themeStyle = R.style.picture_WeChat_style;
        boolean isWeChatStyle = true;
        if (style.equals("WHITE")) {
            themeStyle = R.style.picture_white_style;
            isWeChatStyle = false;
        }
        // A value of 1 gives single-select mode below; any other value, including 0, gives
        // multiple mode with this as the cap.
        int maxSelectNum = call.getInt("maxSelectNum", 1);
        int quality = call.getInt("quality", 80);
        boolean originalImage = call.getBoolean("originalImage", false);
        int language = call.getInt("language", 0);
        boolean compress = call.getBoolean("compress", true);
        int minimumCompressSize = call.getInt("minimumCompressSize", 150);
        boolean enableCrop = call.getBoolean("enableCrop", false);

        // These crop defaults (500 by 500, ratio 1:1, square) apply unless enableCrop is true and
        // an enableCropOptions object is supplied; each missing key in that object falls back to
        // the same default.
        boolean circleCrop = false;
        int cropWidth = 500;
        int cropHeight = 500;
        // 裁剪比例设置
        int aspect_ratio_x = 1, aspect_ratio_y = 1;
        if (enableCrop) {
            JSObject enableCropOptions = call.getObject("enableCropOptions");
            if (enableCropOptions != null) {
                circleCrop = enableCropOptions.optBoolean("circleCrop", false);
                cropWidth = enableCropOptions.optInt("cropWidth", 500);
                cropHeight = enableCropOptions.optInt("cropHeight", 500);
                // 裁剪比例设置
                aspect_ratio_x = enableCropOptions.optInt("aspect_ratio_x", 1);
                aspect_ratio_y = enableCropOptions.optInt("aspect_ratio_y", 1);
            }
        }

        // With circleCrop on, the frame and grid are hidden; minimumCompressSize is in kilobytes,
        // so with the default 150 a 120 KB photo is returned without compression, and the reply
        // arrives in handleOnActivityResult under the same request code.
        PictureSelector.create(getActivity())
                .openGallery(PictureMimeType.ofImage())
                .theme(themeStyle)
                .imageEngine(GlideEngine.createGlideEngine())
                .selectionMode(maxSelectNum == 1 ? PictureConfig.SINGLE : PictureConfig.MULTIPLE) // 单选 : 多选
                .isPageStrategy(true, true)
                .isSingleDirectReturn(true)
                .isWeChatStyle(isWeChatStyle)
                .isCamera(false)
                .maxSelectNum(maxSelectNum)
                .isGif(true)
                .isEnableCrop(enableCrop) // 是否裁剪
                .isCompress(compress) // 是否压缩
                .cropImageWideHigh(cropWidth, cropHeight)
                .withAspectRatio(aspect_ratio_x, aspect_ratio_y)  // 裁剪比例设置
                .freeStyleCropEnabled(true) // 裁剪框是否可拖拽 true or false
                .circleDimmedLayer(circleCrop) // 是否圆形裁剪 true or false
                .showCropFrame(!circleCrop)//是否显示裁剪矩形边框 圆形裁剪时建议设为false
                .showCropGrid(!circleCrop)//是否显示裁剪矩形网格 圆形裁剪时建议设为false
                .rotateEnabled(false) // 裁剪是否可旋转图片 true or false
                .scaleEnabled(true)// 裁剪是否可放大缩小图片 true or false
                .isDragFrame(true) // 是否可拖动裁剪框(固定)
                .hideBottomControls(true)
                .compressFocusAlpha(true)
                .minimumCompressSize(minimumCompressSize) // 小于该大小(kb)的图片不压缩
                .cutOutQuality(quality)
                .synOrAsy(true)
                .isMultipleSkipCrop(true)
                .isReturnEmpty(true)
                .isAndroidQTransform(true)// 是否需要处理Android Q 拷贝至应用沙盒的操作
                .setRequestedOrientation(screenOrientationPortrait)
                .isOriginalImageControl(originalImage)
                .setLanguage(language)
                .isAutomaticTitleRecyclerTop(true)
                .forResult(MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS);
    }

    /**
     * 相册选择图片返回数据
     *
     * @param list
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private void selectImageResult(List<LocalMedia> list) throws ExecutionException, InterruptedException {
        // The reply uses the stored call, which handleOnActivityResult has already found to be
        // non-null.
        PluginCall call = getSavedCall();
        JSONArray images = new JSONArray();
        // The path is chosen in order of precedence: compressed copy, then cropped copy, then the
        // Android Q sandbox copy, then the raw path; the original-image path is added alongside it
        // only when the user chose the original.
        for (LocalMedia media : list) {
            JSObject image = new JSObject();
            // 如果开启了原图
            if (media.isOriginal()) {
                image.put("originalImagePath", media.getOriginalPath());
            }
            // 如果开启了压缩
            if (media.isCompressed()) {
                image.put("path", media.getCompressPath());
            } else if (media.isCut()) {
                // 开启了裁剪
                image.put("path", media.getCutPath());
            } else if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
                image.put("path", media.getAndroidQToPath());
            } else {// 都没有
                image.put("path", media.getPath());
            }
            // An entry whose path is empty or whose bitmap fails to decode is dropped without an
            // error, so the resolved array can be shorter than the selection, even empty.
            if (processPhotoImage(call, image)) {
                images.put(image);
            }
        }

        JSObject ret = new JSObject();
        ret.put("images", images);
        call.resolve(ret);
    }

    /**
     * 选择视频
     *
     * @param call
     */
    private void doSelectVideo(PluginCall call) {
        // Theme selection follows the same rule as image selection: only "WHITE" switches to the
        // white style.
        String style = call.getString("style", "");
        int themeStyle = R.style.picture_WeChat_style;
        boolean isWeChatStyle = true;// 设置微信风格
        if (style.equals("WHITE")) {
            themeStyle = R.style.picture_white_style;
            isWeChatStyle = false;
        }
        // The duration limits default to 60 and 3 seconds, and maxSelectNum of 1 means
        // single-select, as it does for images.
        int maxSelectNum = call.getInt("maxSelectNum", 1);
        int videoMaxSecond = call.getInt("videoMaxSecond", 60);
        int videoMinSecond = call.getInt("videoMinSecond", 3);
        int language = call.getInt("language", 0);

        // This is the one launcher that does not lock the screen to portrait; on versions below
        // Android Q it still reads the video width and height.
        PictureSelector.create(getActivity())
                .openGallery(PictureMimeType.ofVideo())
                .theme(themeStyle)
                .imageEngine(GlideEngine.createGlideEngine())
                .selectionMode(maxSelectNum == 1 ? PictureConfig.SINGLE : PictureConfig.MULTIPLE) // 单选 : 多选
                .isPageStrategy(true, true)
                .isSingleDirectReturn(true)
                .isWeChatStyle(isWeChatStyle)
                .isCamera(false)
                .maxVideoSelectNum(maxSelectNum)
                .videoMaxSecond(videoMaxSecond) // 视频最大长度
                .videoMinSecond(videoMinSecond) // 视频最小长度
                .closeAndroidQChangeVideoWH(!SdkVersionUtils.checkedAndroid_Q())//Android Q 版本以下是否需要去获取视频的宽高
                .isReturnEmpty(true)
                .isAndroidQTransform(true)
                .setLanguage(language)
                .forResult(MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS);
    }

    /**
     * 选择视频返回值
     *
     * @param list
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private void selectVideoResult(List<LocalMedia> list) throws ExecutionException, InterruptedException {
        Log.i(TAG, " selectImageResult ThreadName: " + Thread.currentThread().getName());
        // Thumbnail size comes from the original call options and defaults to 500 by 500; each
        // video's entry holds its path and a PNG thumbnail data URL.
        PluginCall call = getSavedCall();
        int thumbnailWidth = call.getInt("thumbnailWidth", 500);
        int thumbnailHeight = call.getInt("thumbnailHeight", 500);
        JSONArray videos = new JSONArray();
        for (LocalMedia media : list) {
            JSObject image = new JSObject();

            // The sandbox copy is preferred when present, because on Android Q and later the raw
            // path may not be readable directly.
            if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
                image.put("path", media.getAndroidQToPath());
            } else {
                image.put("path", media.getPath());
            }
            if (processVideoImage(thumbnailWidth, thumbnailHeight, image)) {
                videos.put(image);
            }
        }

        JSObject ret = new JSObject();
        ret.put("videos", videos);
        call.resolve(ret);
    }

    /**
     * 打开系统相机
     *
     * @param call call
     */
    private void doOpenCamera(PluginCall call) {
        // Camera quality defaults to 90, higher than the gallery's 80; the crop options below use
        // the same defaults and fallbacks as doSelectImage.
        int quality = call.getInt("quality", 90);
        boolean originalImage = call.getBoolean("originalImage", false);
        boolean compress = call.getBoolean("compress", true);
        boolean enableCrop = call.getBoolean("enableCrop", false);

        boolean circleCrop = false;
        int cropWidth = 500;
        int cropHeight = 500;
        // 裁剪比例设置
        int aspect_ratio_x = 1, aspect_ratio_y = 1;
        if (enableCrop) {
            JSObject enableCropOptions = call.getObject("enableCropOptions");
            if (enableCropOptions != null) {
                circleCrop = enableCropOptions.optBoolean("circleCrop", false);
                cropWidth = enableCropOptions.optInt("cropWidth", 500);
                cropHeight = enableCropOptions.optInt("cropHeight", 500);
                // 裁剪比例设置
                aspect_ratio_x = enableCropOptions.optInt("aspect_ratio_x", 1);
                aspect_ratio_y = enableCropOptions.optInt("aspect_ratio_y", 1);
            }
        }
        // The system camera is opened for a single image; the result comes back under
        // MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS and is handled by openCameraResult.
        PictureSelector.create(getActivity())
                .openCamera(PictureMimeType.ofImage())
                .isEnableCrop(enableCrop)
                .isCompress(compress)
                .cropImageWideHigh(cropWidth, cropHeight)
                .withAspectRatio(aspect_ratio_x, aspect_ratio_y)  // 裁剪比例设置
                .freeStyleCropEnabled(true) // 裁剪框是否可拖拽 true or false
                .circleDimmedLayer(circleCrop) // 是否圆形裁剪 true or false
                .showCropFrame(!circleCrop)//是否显示裁剪矩形边框 圆形裁剪时建议设为false
                .showCropGrid(!circleCrop)//是否显示裁剪矩形网格 圆形裁剪时建议设为false
                .rotateEnabled(false) // 裁剪是否可旋转图片 true or false
                .scaleEnabled(true)// 裁剪是否可放大缩小图片 true or false
                .isDragFrame(true) // 是否可拖动裁剪框(固定)
                .hideBottomControls(true)
                .compressFocusAlpha(true)
                .cutOutQuality(quality)
                .synOrAsy(true)
                .isAndroidQTransform(true)// 是否需要处理Android Q 拷贝至应用沙盒的操作
                .setRequestedOrientation(screenOrientationPortrait)
                .isOriginalImageControl(originalImage)
                .forResult(MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS);
    }

    /**
     * 拍照返回
     *
     * @param list
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private void openCameraResult(List<LocalMedia> list) throws ExecutionException, InterruptedException {
        Log.i(TAG, " selectImageResult ThreadName: " + Thread.currentThread().getName());
        PluginCall call = getSavedCall();
        // Only the first entry is used, because the camera returns a single shot; the path follows
        // the same precedence as gallery images.
        JSObject image = new JSObject();

        // 单张
        LocalMedia media = list.get(0);

        // 如果开启了压缩
        if (media.isCompressed()) {
            image.put("path", media.getCompressPath());
        } else if (media.isCut()) {
            // 开启了裁剪
            image.put("path", media.getCutPath());
        } else if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
            image.put("path", media.getAndroidQToPath());
        } else {// 都没有
            image.put("path", media.getPath());
        }

        // An empty path here rejects the whole call, where the gallery path only drops the entry.
        String subPath = image.getString("path");
        if (TextUtils.isEmpty(subPath)) {
            call.reject("请允许权限");
            return;
        }
        // The format is the text after the last dot, so "/a/b.JPG" gives "JPG"; a path with no dot
        // gives the whole path, because lastIndexOf returns -1 and adding 1 starts at 0.
        String format = subPath.substring(subPath.lastIndexOf(".") + 1);
        File file = new File(subPath);
        Uri uri = Uri.fromFile(file);
        // Blocks until Glide decodes the file at full size; this needs the background thread that
        // the caller provides.
        Bitmap bitmap = Glide.with(getContext())
                .asBitmap()
                .load(file)
                .submit()
                .get();
        if (bitmap == null) {
            Log.i(TAG, "无效图片:" + image.toString());
            call.reject(INVALID_RESULT_TYPE_ERROR);
            return;
        }

        // A missing resultType rejects the call here, while an unknown string becomes DATAURL
        // through getResultType.
        MediaResultType resultType = getResultType(call.getString("resultType"));
        if (resultType == null) {
            call.reject(INVALID_RESULT_TYPE_ERROR);
            return;
        }
        image.put("format", format);
        // Exactly one payload key is added for the chosen type; the URI branch gives a webPath
        // that the web view can load, built from the file URI.
        switch (resultType) {
            case BASE64:
                image.put("base64String", getBase64Image(format, bitmap));
                break;
            case URI:
                image.put("webPath", FileUtils.getPortablePath(getContext(), bridge.getLocalUrl(), uri));
                break;
            case DATAURL:
                String base64String = getBase64Image(format, bitmap);
                // Here the raw extension goes into the MIME label unchanged, while the bytes are
                // PNG only for png and JPEG otherwise.
                image.put("dataUrl", "data:image/" + format + ";base64," + base64String);
                break;
            default:
                call.reject(INVALID_RESULT_TYPE_ERROR);
                return;
        }
        call.resolve(image);

    }

    /**
     * 拍摄视频
     *
     * @param call
     */
    private void doRecordVideo(PluginCall call) {
        // Limits default to 30 and 5 seconds and quality to 1; the custom camera shows only the
        // record button.
        int recordVideoMaxSecond = call.getInt("recordVideoMaxSecond", 30);
        int recordVideoMinSecond = call.getInt("recordVideoMinSecond", 5);
        int videoQuality = call.getInt("videoQuality", 1);
        // The custom camera lets the user preview the clip before confirming it; the reply goes to
        // recordVideoResult.
        PictureSelector.create(getActivity())
                .openCamera(PictureMimeType.ofVideo())
                .isUseCustomCamera(true)
                .setButtonFeatures(CustomCameraView.BUTTON_STATE_ONLY_RECORDER) // 仅录像
                .recordVideoSecond(recordVideoMaxSecond)
                .recordVideoMinSecond(recordVideoMinSecond)
                .videoQuality(videoQuality)
                .isPreviewVideo(true)// 是否可预览视频
                .isAndroidQTransform(true)// 是否需要处理Android Q 拷贝至应用沙盒的操作
                .setRequestedOrientation(screenOrientationPortrait)
                .forResult(MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS);

    }

    /**
     * 拍摄返回
     *
     * @param list
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private void recordVideoResult(List<LocalMedia> list) throws ExecutionException, InterruptedException {
        Log.i(TAG, " selectImageResult ThreadName: " + Thread.currentThread().getName());
        // Thumbnail options are read from the saved call and default to 500 by 500, as in
        // selectVideoResult.
        PluginCall call = getSavedCall();
        int thumbnailWidth = call.getInt("thumbnailWidth", 500);
        int thumbnailHeight = call.getInt("thumbnailHeight", 500);

        // A single object is resolved, not an array: path, a PNG thumbnail data URL, and format
        // "png".
        JSObject video = new JSObject();
        LocalMedia media = list.get(0);
        // The sandbox copy is preferred, then the raw path; when neither is set, the call is
        // rejected with a request to grant permission and record again.
        if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
            video.put("path", media.getAndroidQToPath());
        } else if (!TextUtils.isEmpty(media.getPath())) {
            video.put("path", media.getPath());
        } else {
            Log.i(TAG, "为啥有空:" + video.toString());
            call.reject("请允许权限,重新录制");
            return;
        }

        String videoPath = video.getString("path");

        // Glide is given the video path and returns a frame scaled and center-cropped to fill the
        // thumbnail size exactly, so the aspect ratio is kept and the overflow is cut off.
        Bitmap bitmap = Glide
                .with(getContext())
                .asBitmap()
                .load(videoPath)
                .override(thumbnailWidth, thumbnailHeight)
                .centerCrop()
                .submit()
                .get();
        if (bitmap == null) {
            call.reject("请允许权限,重新录制");
            return;
        }
        // The thumbnail is always encoded as PNG, so the label and the bytes agree.
        String format = "png";
        video.put("dataUrl", "data:image/" + format + ";base64," + getBase64Image(format, bitmap));
        video.put("format", format);
        call.resolve(video);

    }


    /**
     * 预览图片
     *
     * @param call
     */
    private void doPreviewImage(PluginCall call) {
        // Each entry must be a JSON object with a path. A missing path becomes an empty string
        // through optString. A non-object entry fails the cast to JSONObject, which rejects the call.
        JSArray images = call.getArray("images");
        // Position is the index of the image shown first, defaulting to 0.
        int position = call.getInt("position", 0);
        List<LocalMedia> medias = new ArrayList<>();
        try {
            for (JSONObject image : images.<JSONObject>toList()) {
                LocalMedia media = new LocalMedia();
                media.setPath(image.optString("path"));
                medias.add(media);
            }
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
            call.reject(e.getMessage());
            return;
        }
        // Preview is fire-and-forget: there is no forResult, so the call resolves once the
        // preview is opened.
        PictureSelector.create(getActivity())
                .themeStyle(R.style.picture_default_style)
                .setRequestedOrientation(screenOrientationPortrait)
                .isNotPreviewDownload(true)
                .imageEngine(GlideEngine.createGlideEngine())
                .openExternalPreview(position, medias);
        call.resolve();
    }

    /**
     * 预览视频
     */
    private void doPreviewVideo(PluginCall call) {
        // A missing or empty path is reported with call.error, not reject, and nothing is opened.
        String path = call.getString("path");
        if (TextUtils.isEmpty(path)) {
            call.error("videoPath 不能为空");
            return;
        }
        PictureSelector.create(getActivity())
                .themeStyle(R.style.picture_default_style)
                .setRequestedOrientation(screenOrientationPortrait)
                .externalPictureVideo(path);
        call.resolve();
    }

    /**
     * 保存图片
     */
    private void doSaveImage(PluginCall call) {
        // Saving is answered as unimplemented; the message points users to long-press saving
        // inside the preview.
        call.unimplemented("暂未实现 预览中可以 长按保存");
    }

    /**
     * 打印选择结果信息
     *
     * @param list
     */
    private void printLocalMedia(List<LocalMedia> list) {
        // The thread name is logged to show which thread delivered the activity result.
        Log.i(TAG, "ThreadName: " + Thread.currentThread().getName());
        for (LocalMedia media : list) {
            Log.i(TAG, "是否压缩:" + media.isCompressed());
            Log.i(TAG, "压缩:" + media.getCompressPath());
            Log.i(TAG, "原图:" + media.getPath());
            Log.i(TAG, "是否裁剪:" + media.isCut());
            Log.i(TAG, "裁剪:" + media.getCutPath());
            Log.i(TAG, "是否开启原图:" + media.isOriginal());
            Log.i(TAG, "原图路径:" + media.getOriginalPath());
            Log.i(TAG, "Android Q 特有Path:" + media.getAndroidQToPath());
            Log.i(TAG, "宽高: " + media.getWidth() + "x" + media.getHeight());
            Log.i(TAG, "Size: " + media.getSize());
        }
    }

    // Fills in format and one payload key on the given entry and returns true, or returns false
    // when the entry should be left out of the result.
    private boolean processPhotoImage(PluginCall call, JSObject image) throws ExecutionException, InterruptedException {
        String subPath = image.getString("path");
        if (TextUtils.isEmpty(subPath)) {
            Log.i(TAG, "为啥有空:" + image.toString());
            return false;
        }
        // The format is taken from the extension exactly as in openCameraResult, for example
        // "photo.png" gives "png".
        String format = subPath.substring(subPath.lastIndexOf(".") + 1);
        File file = new File(subPath);
        Uri uri = Uri.fromFile(file);
        // The file is decoded at full resolution, so the encoded output is a re-encoding of the
        // bitmap, not the original file bytes.
        Bitmap bitmap = Glide.with(getContext())
                .asBitmap()
                .load(file)
                .submit()
                .get();
        if (bitmap == null) {
            Log.i(TAG, "无效图片:" + image.toString());
            return false;
        }
        // A null resultType gives no payload key at all, only path and format; an unknown string
        // gives DATAURL.
        MediaResultType resultType = getResultType(call.getString("resultType"));
        String base64Image = getBase64Image(format, bitmap);
        // The base64 text is computed above whatever the type, even for URI, which does not use
        // it.
        if (resultType == MediaResultType.BASE64) {
            image.put("base64String", base64Image);
        } else if (resultType == MediaResultType.URI) {
            image.put("webPath", FileUtils.getPortablePath(getContext(), bridge.getLocalUrl(), uri));
        } else if (resultType == MediaResultType.DATAURL) {
            // Bytes other than PNG are JPEG, so a gif or webp is labelled image/jpeg.
            image.put("dataUrl", "data:image/" + (format.matches("(?i)png|jpe?g") ? format : "jpeg") + ";base64," + base64Image);
        }

        image.put("format", format);
        return true;
    }

    // Encodes the bitmap at quality 100 and returns Base64 with NO_WRAP, so the string has no line
    // breaks and can go straight into a data URL.
    private String getBase64Image(String format, Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The check ignores case, so "PNG" and "png" both give lossless PNG; every other format,
        // including gif and webp, is written as JPEG.
        if (format.toLowerCase().equals("png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        }
        byte[] b = bos.toByteArray();
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    // Builds a PNG thumbnail for one video entry; returns false for an empty path or a failed
    // decode so the caller skips that entry.
    private boolean processVideoImage(int thumbnailWidth, int thumbnailHeight, JSObject image) throws ExecutionException, InterruptedException {
        String subPath = image.getString("path");
        if (TextUtils.isEmpty(subPath)) {
            Log.i(TAG, "为啥有空:" + image.toString());
            return false;
        }
        // Blocks on the background thread for a frame scaled and center-cropped to the requested
        // size.
        Bitmap bitmap = Glide
                .with(getContext())
                .asBitmap()
                .load(subPath)
                .override(thumbnailWidth, thumbnailHeight)
                .centerCrop()
                .submit()
                .get();
        if (bitmap == null) {
            Log.i(TAG, "无效图片:" + image.toString());
            return false;
        }
        String format = "png";
        image.put("dataUrl", "data:image/" + format + ";base64," + getBase64Image(format, bitmap));
        image.put("format", format);
        return true;
    }

    // Maps the option text to the enum without regard to case, so "uri" gives URI; null gives
    // null, and each caller decides what null means.
    private MediaResultType getResultType(String resultType) {
        if (resultType == null) return null;
        try {
            return MediaResultType.valueOf(resultType.toUpperCase());
        } catch (IllegalArgumentException ex) {
            // Despite the log text, an unrecognized value returns DATAURL.
            Logger.debug(getLogTag(), "Invalid result type \"" + resultType + "\", defaulting to base64");
            return MediaResultType.DATAURL;
        }
    }

    // Returns false at the first permission not granted; an empty argument list returns true.
    boolean hasPermissions(String... permissions) {
        for (String perm : permissions) {
            if (!hasPermission(perm)) {
                return false;
            }
        }
        return true;
    }
}
