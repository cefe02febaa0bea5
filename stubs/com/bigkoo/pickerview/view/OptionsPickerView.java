// Stand-in for the options picker library's picker view, written from the app's calls:
// a dialog listing the first list's options with the selected one checked; OK reports the choice.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private String title;
    private List<T> options;
    private int selected;
    private int checked;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setTitleText(String text) {
        title = text;
    }

    // Only the first list is used: the app's pickers have one column.
    public void setNPicker(List<T> options1, List<T> options2, List<T> options3) {
        options = options1;
    }

    public void setSelectOptions(int option1) {
        selected = option1;
    }

    public void show() {
        CharSequence[] items = new CharSequence[options.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(options.get(i));
        }
        checked = selected;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, selected, (dialog, which) -> checked = which)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    selected = checked;
                    listener.onOptionsSelect(selected, 0, 0,
                            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
