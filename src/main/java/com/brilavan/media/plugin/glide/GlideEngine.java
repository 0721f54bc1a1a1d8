/*
 * Implements PictureSelector's image engine on top of Glide, so the gallery grid, folder covers,
 * GIF cells and the preview screen all load their pictures through it. One shared instance is
 * created lazily by createGlideEngine under double-checked locking. The full preview overload
 * decodes to a bitmap, reports loading start and end to an optional callback, and then shows the
 * picture in either the subsampling view or the plain image view. Grid and folder thumbnails are
 * decoded at fixed small sizes and centre-cropped.
 */
package com.brilavan.media.plugin.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * PictureSelector 图片加载引擎: the gallery and preview screens show their images through Glide.
 */
public class GlideEngine implements ImageEngine {
    /**
     * Volatile is what makes double-checked locking work: another thread that sees a non-null
     * value also sees a fully constructed engine.
     */
    private static volatile GlideEngine instance;

    /**
     * Private, so every caller shares the one instance from createGlideEngine.
     */
    private GlideEngine() {
    }

    public static GlideEngine createGlideEngine() {
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two threads that both saw null from each building an engine.
        if (instance == null) {
            synchronized (GlideEngine.class) {
                if (instance == null) {
                    instance = new GlideEngine();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // No asBitmap here, so Glide picks the decoded type itself.
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * 预览图片: a long image goes to the subsampling view, any other to the image view
     */
    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView,
                          final SubsamplingScaleImageView longImageView, final OnImageCompleteCallback callback) {
        // The load asks for a Bitmap because setResource needs the pixel width and height to
        // choose the view.
        Glide.with(context).asBitmap().load(url).into(new ImageViewTarget<Bitmap>(imageView) {
            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                // Super keeps the target's own placeholder handling before the callback's loading
                // indicator is shown.
                super.onLoadStarted(placeholder);
                if (callback != null) {
                    callback.onShowLoading();
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (callback != null) {
                    callback.onHideLoading();
                }
            }

            @Override
            protected void setResource(@Nullable Bitmap resource) {
                // The indicator is hidden before the null check, so it also goes away when there
                // is nothing to display.
                if (callback != null) {
                    callback.onHideLoading();
                }
                if (resource == null) {
                    return;
                }
                boolean isLongImg = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                // Exactly one of the two views is visible afterwards, whichever kind the last
                // loaded picture was.
                longImageView.setVisibility(isLongImg ? View.VISIBLE : View.GONE);
                imageView.setVisibility(isLongImg ? View.GONE : View.VISIBLE);
                if (isLongImg) {
                    longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                    // The already-decoded bitmap is handed over, so the long image is not loaded a
                    // second time.
                    longImageView.setImage(ImageSource.cachedBitmap(resource));
                } else {
                    imageView.setImageBitmap(resource);
                }
            }
        });
    }

    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView,
                          SubsamplingScaleImageView longImageView) {
        // With a null callback, the loading and failure hooks skip their indicator calls.
        loadImage(context, url, imageView, longImageView, null);
    }

    /**
     * 相册目录封面
     */
    @Override
    public void loadFolderImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Folder covers are decoded at 180 x 180 and centre-cropped, so a large photo is never
        // decoded at full size just for a cover.
        Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop().into(imageView);
    }

    @Override
    public void loadAsGifImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        Glide.with(context).asGif().load(url).into(imageView);
    }

    /**
     * 相册列表图片
     */
    @Override
    public void loadGridImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Grid cells use 200 x 200, a little larger than folder covers.
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView);
    }
}
