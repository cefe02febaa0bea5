/*
 * Adapter that shows a list of strings supplied by the caller, with one inflated row per entry
 * whose text view gets the string at that position. The list is stored by reference and never
 * copied, so when the caller changes it, the count and the binding follow.
 */
package com.lanririx.pianotuner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The tuning screen's list of keys still out of tune: one text per entry (a key number or "").
 */
public class UndetectedKeysRecyclerViewAdapter extends RecyclerView.Adapter<UndetectedKeysRecyclerViewAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * The caller's own list object; getItemCount and onBindViewHolder read it at the time they
     * run.
     */
    private final ArrayList<String> keys;

    public UndetectedKeysRecyclerViewAdapter(Context context, ArrayList<String> keys) {
        this.inflater = LayoutInflater.from(context);
        this.keys = keys;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself, while the parent
        // still supplies the layout params.
        return new ViewHolder(inflater.inflate(R.layout.item_undetected_key, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.keyText.setText(keys.get(position));
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    /**
     * Keeps the row's text view so that binding does not look it up in the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView keyText;

        ViewHolder(View itemView) {
            super(itemView);
            keyText = itemView.findViewById(R.id.undetected_key_textView);
        }
    }
}
