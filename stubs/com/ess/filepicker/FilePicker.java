/*
 * Stand-in for FilePicker (com.ess.filepicker, not served): opens SelectFileActivity, which lists the
 * device's files of the given types; the choice comes back as EssFile items under
 * "extra_result_selection" with the request code given.
 */
package com.ess.filepicker;

import android.app.Activity;
import android.content.Intent;

public class FilePicker {

    private final Activity mActivity;
    private final Intent mIntent;
    private int mRequestCode;

    private FilePicker(Activity activity) {
        mActivity = activity;
        mIntent = new Intent(activity, SelectFileActivity.class);
    }

    public static FilePicker from(Activity activity) {
        return new FilePicker(activity);
    }

    public FilePicker chooseForMimeType() {
        return this;
    }

    public FilePicker setMaxCount(int maxCount) {
        mIntent.putExtra(SelectFileActivity.EXTRA_MAX_COUNT, maxCount);
        return this;
    }

    public FilePicker setFileTypes(String... fileTypes) {
        mIntent.putExtra(SelectFileActivity.EXTRA_FILE_TYPES, fileTypes);
        return this;
    }

    public FilePicker setTheme(int theme) {
        mIntent.putExtra(SelectFileActivity.EXTRA_THEME, theme);
        return this;
    }

    public FilePicker requestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public void start() {
        mActivity.startActivityForResult(mIntent, mRequestCode);
    }
}
