// Stand-in for the action sheet dialog library, written from the app's calls:
// a dialog listing the items; a tap calls the item's listener with its position (0 = first).
package com.hb.dialog.myDialog;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetDialog {
    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private final Context context;
    private String title;
    private final List<String> texts = new ArrayList<>();
    private final List<OnSheetItemClickListener> listeners = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    // The colour (the app passes null) is ignored: items use the dialog's text colour.
    public ActionSheetDialog addSheetItem(String text, Integer color, OnSheetItemClickListener listener) {
        texts.add(text);
        listeners.add(listener);
        return this;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(texts.toArray(new CharSequence[0]),
                        (dialog, which) -> listeners.get(which).onClick(which))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
