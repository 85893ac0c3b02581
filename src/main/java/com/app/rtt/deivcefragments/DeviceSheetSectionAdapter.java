package com.app.rtt.deivcefragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One fixed section of the devices bottom sheet (its actions header or its empty text) inside the
 * sheet's ConcatAdapter: a single row inflated from a layout and filled by the binder, shown only
 * while visible.
 */
public class DeviceSheetSectionAdapter extends RecyclerView.Adapter<DeviceSheetSectionAdapter.SectionHolder> {

    /** Fills the section's row each time it is bound. */
    public interface Binder {
        void bind(View root);
    }

    private final int layout;
    private final Binder binder;
    private boolean visible = true;

    public DeviceSheetSectionAdapter(@LayoutRes int layout, Binder binder) {
        this.layout = layout;
        this.binder = binder;
        setHasStableIds(true);
    }

    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        if (visible) notifyItemInserted(0);
        else notifyItemRemoved(0);
    }

    /** Binds the row again (counts, the selected tracker) while it shows. */
    public void refresh() {
        if (visible) notifyItemChanged(0);
    }

    @NonNull
    @Override
    public SectionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SectionHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SectionHolder holder, int position) {
        binder.bind(holder.itemView);
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return layout;
    }

    @Override
    public long getItemId(int position) {
        return layout;
    }

    static class SectionHolder extends RecyclerView.ViewHolder {
        SectionHolder(View itemView) {
            super(itemView);
        }
    }
}
