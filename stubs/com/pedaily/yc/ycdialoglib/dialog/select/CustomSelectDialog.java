/*
 * Stand-in for ycdialoglib's CustomSelectDialog (not served): a dialog listing the names; a tap
 * calls the listener with the position and closes the dialog.
 */
package com.pedaily.yc.ycdialoglib.dialog.select;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class CustomSelectDialog extends Dialog {

    public interface SelectDialogListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private Integer mFirstItemColor;
    private Integer mOtherItemColor;

    public CustomSelectDialog(Activity activity, int theme, final SelectDialogListener listener, List<String> names) {
        super(activity, theme);
        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView item = (TextView) super.getView(position, convertView, parent);
                Integer color = position == 0 ? mFirstItemColor : mOtherItemColor;
                if (color != null) item.setTextColor(color);
                return item;
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            listener.onItemClick(parent, view, position, id);
            dismiss();
        });
        setContentView(listView);
    }

    /** The first item in one colour, the others in another (colour resources). */
    public void setItemColor(int firstItemColor, int otherItemColor) {
        mFirstItemColor = getContext().getResources().getColor(firstItemColor, null);
        mOtherItemColor = getContext().getResources().getColor(otherItemColor, null);
    }
}
