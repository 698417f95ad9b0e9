/*
 * Stand-in for PictureSelector's gallery screen (not served): lists the media store's videos or
 * audio files; each tap picks one, and the screen returns once the maximum number is picked.
 */
package com.luck.picture.lib;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class PictureSelectorActivity extends ListActivity {

    private final List<String> mPaths = new ArrayList<>();
    private final ArrayList<LocalMedia> mSelected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every mime type but audio lists videos in this stub; PictureSelector shows images or all
        // media for those kinds.
        Uri media = getIntent().getIntExtra(PictureSelector.EXTRA_MIME_TYPE, 0) == PictureMimeType.ofAudio()
                ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getContentResolver().query(media, new String[]{MediaStore.MediaColumns.DATA}, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mPaths.add(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
            }
            cursor.close();
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mPaths));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        mSelected.add(new LocalMedia(mPaths.get(position)));
        // Returns only at the maximum, and a second tap adds the item again; PictureSelector lets
        // the user confirm fewer.
        if (mSelected.size() >= getIntent().getIntExtra(PictureSelector.EXTRA_MAX_SELECT_NUM, 1)) {
            setResult(RESULT_OK, new Intent().putExtra(PictureSelector.EXTRA_RESULT_SELECTION, mSelected));
            finish();
        }
    }
}
