/*
 * Lists image paths from the device media store, newest first, optionally led by a camera row, in
 * a multiple-choice list under a Done button. Ticked rows are collected in list order; reaching
 * the maximum, pressing Done, or a successful camera shot ends the screen with RESULT_OK and the
 * paths in PhotoPicker.KEY_SELECTED_PHOTOS. The camera row starts the system camera writing into a
 * file registered in the media store, and that file's path is appended to the ticked ones. Back
 * press ends it with the default RESULT_CANCELED and no data.
 */
package com.drarotra.thirdschool.modules.photopicker;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片选择页: 列出媒体库中的图片(可含拍照入口, 可去掉 gif), 最多选择指定张数
 */
public class PhotoPickerActivity extends ListActivity {

    private static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * The camera row is told apart from image rows by comparing against this text.
     */
    private static final String CAMERA_ITEM = "拍照";

    /**
     * Backs the adapter, so list position i is always mPaths.get(i); with the camera row present,
     * images start at position 1.
     */
    private final ArrayList<String> mPaths = new ArrayList<>();
    private int mMaxCount;
    /**
     * Kept so onActivityResult can return the path of the file the camera wrote.
     */
    private File mCameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMaxCount = getIntent().getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 9);
        if (getIntent().getBooleanExtra(PhotoPicker.EXTRA_SHOW_CAMERA, true)) {
            mPaths.add(CAMERA_ITEM);
        }
        boolean showGif = getIntent().getBooleanExtra(PhotoPicker.EXTRA_SHOW_GIF, false);
        // Sorted by DATE_ADDED descending, so the newest image comes first; a null cursor leaves
        // only the camera row, if any.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                // A row whose MIME type is null is kept, since only an exact "image/gif" is
                // dropped when gifs are hidden.
                if (showGif || !"image/gif".equals(mimeType)) {
                    mPaths.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                }
            }
            cursor.close();
        }

        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns whatever is ticked, even an empty list, still with RESULT_OK.
                finishWithPhotos(checkedPhotos());
            }
        });
        ListView listView = new ListView(this);
        // ListActivity looks up its list by android.R.id.list when the content view is set;
        // without this id setContentView throws.
        listView.setId(android.R.id.list);
        // In multiple-choice mode the ListView flips a row's checked state before onListItemClick
        // runs, so checkedPhotos() there already includes the tap just made.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(done);
        // Height 0 with weight 1 lets the list take all space below the button.
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, mPaths));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The camera row is unticked at once, so it never appears in checkedPhotos().
        if (CAMERA_ITEM.equals(mPaths.get(position))) {
            l.setItemChecked(position, false);
            takePhoto();
            return;
        }
        ArrayList<String> photos = checkedPhotos();
        // A tap past the limit is undone with a toast; reaching the limit exactly returns at once
        // without Done. Example with mMaxCount 2: tick A gives 1 and nothing happens, tick B gives
        // 2 and the screen finishes with [A, B] in list order. Unticking a row lowers the count
        // and hits neither branch.
        if (photos.size() > mMaxCount) {
            l.setItemChecked(position, false);
            Toast.makeText(this, "最多选择" + mMaxCount + "张", Toast.LENGTH_SHORT).show();
        } else if (photos.size() == mMaxCount) {
            finishWithPhotos(photos);
        }
    }

    private ArrayList<String> checkedPhotos() {
        ArrayList<String> photos = new ArrayList<>();
        // Positions never touched read false, and unticked rows are stored as false, so only
        // currently ticked rows pass.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < mPaths.size(); i++) {
            if (checked.get(i)) {
                photos.add(mPaths.get(i));
            }
        }
        return photos;
    }

    /**
     * 拍照: 照片存入媒体库中登记的文件
     */
    private void takePhoto() {
        // A new millisecond-named .jpg in the app's own external pictures directory, so each shot
        // gets its own file.
        mCameraFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.DATA, mCameraFile.getAbsolutePath());
        // Registering the path first yields a content Uri to pass as EXTRA_OUTPUT, so the camera
        // app writes the full image into that file; the write-grant flag lets it write through the
        // Uri.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed shot changes nothing and leaves the list open.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            ArrayList<String> photos = checkedPhotos();
            // The new photo goes after the ticked ones.
            photos.add(mCameraFile.getAbsolutePath());
            finishWithPhotos(photos);
        }
    }

    private void finishWithPhotos(ArrayList<String> photos) {
        // Always RESULT_OK; the list may be empty.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, photos));
        finish();
    }
}
