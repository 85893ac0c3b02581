package com.app.rtt.viewer.adapters;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;
import java.util.List;

/**
 * The three coordinate tokens of a user tile URL as a row that the user reorders by dragging.
 * getOrder().toString() is the stored order, "[{ z }, { x }, { y }]" by default
 * (Tile.DEFAULT_XYZ_ORDER).
 */
public class MapXYZOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<String> items = new ArrayList<>();

    public MapXYZOrderAdapter() {
        items.add("{ z }");
        items.add("{ x }");
        items.add("{ y }");
    }

    public void setItems(List<String> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public ArrayList<String> getOrder() {
        return new ArrayList<>(items);
    }

    /**
     * Moves the dragged token to the target's place; the tokens between shift by one.
     */
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= items.size() || toPosition >= items.size())
            return;
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        int pad = Math.round(12 * parent.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(18);
        return new RecyclerView.ViewHolder(text) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
