/*
 * Builds the Intent for PhotoPickerActivity and starts it for a result under REQUEST_CODE; the
 * caller reads the chosen paths from KEY_SELECTED_PHOTOS in its onActivityResult. Each setter only
 * puts an extra, so any setter not called leaves the activity's default (9 photos, camera row
 * shown, gif hidden).
 */
package com.drarotra.thirdschool.modules.photopicker;

import android.app.Activity;
import android.content.Intent;

/**
 * 图片选择: 打开 PhotoPickerActivity, 选中的图片路径以 SELECTED_PHOTOS 返回, 请求码 233
 */
public class PhotoPicker {

    public final static int REQUEST_CODE = 233;
    public final static String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    /**
     * Package-private keys that only the picker activity here reads; their names must match the
     * ones it queries.
     */
    final static String EXTRA_MAX_COUNT = "MAX_COUNT";
    final static String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    final static String EXTRA_SHOW_GIF = "SHOW_GIF";

    public static PhotoPickerBuilder builder() {
        return new PhotoPickerBuilder();
    }

    public static class PhotoPickerBuilder {

        /**
         * One Intent per builder, filled by the setters; a later call to the same setter
         * overwrites the earlier extra.
         */
        private final Intent mIntent = new Intent();

        public PhotoPickerBuilder setPhotoCount(int photoCount) {
            mIntent.putExtra(EXTRA_MAX_COUNT, photoCount);
            return this;
        }

        public PhotoPickerBuilder setShowCamera(boolean showCamera) {
            mIntent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
            return this;
        }

        public PhotoPickerBuilder setShowGif(boolean showGif) {
            mIntent.putExtra(EXTRA_SHOW_GIF, showGif);
            return this;
        }

        /**
         * 本选择页没有大图预览, 点击即选中
         */
        public PhotoPickerBuilder setPreviewEnabled(boolean previewEnabled) {
            return this;
        }

        public void start(Activity activity) {
            // The component is set only at start, so the same builder can be started from any
            // Activity, more than once.
            mIntent.setClass(activity, PhotoPickerActivity.class);
            activity.startActivityForResult(mIntent, REQUEST_CODE);
        }
    }
}
