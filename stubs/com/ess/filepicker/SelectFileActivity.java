/*
 * Stand-in for FilePicker's file screen (not served): lists the files under the external storage
 * whose extension is one of the given types; each tap picks a file, and the screen returns once
 * the maximum count is picked.
 */
package com.ess.filepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ess.filepicker.model.EssFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SelectFileActivity extends ListActivity {

    static final String EXTRA_MAX_COUNT = "max_count";
    static final String EXTRA_FILE_TYPES = "file_types";
    static final String EXTRA_THEME = "theme";

    private final List<String> mPaths = new ArrayList<>();
    private final ArrayList<EssFile> mSelected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        List<String> types = new ArrayList<>();
        for (String type : getIntent().getStringArrayExtra(EXTRA_FILE_TYPES)) {
            types.add(type.replaceFirst("^\\.", "").toLowerCase(Locale.ROOT));
        }
        collect(Environment.getExternalStorageDirectory(), types);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mPaths));
    }

    private void collect(File dir, List<String> types) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isDirectory()) collect(file, types);
            else if (types.contains(name.substring(name.lastIndexOf('.') + 1))) mPaths.add(file.getAbsolutePath());
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        mSelected.add(new EssFile(mPaths.get(position)));
        if (mSelected.size() >= getIntent().getIntExtra(EXTRA_MAX_COUNT, 1)) {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("extra_result_selection", mSelected));
            finish();
        }
    }
}
