/*
 * Shows the top parameter tiles, keeping the tile layout separate from the values shown on them.
 * updateData replaces the parameter list but redraws fully only when the sequence of item codes
 * changes. updateValues stores the latest text per code and sends a value-only payload for tiles
 * whose text changed. A full bind sets the caption, value size and unit, then calls bindValue. A
 * payload bind calls only bindValue. Stable ids come from item codes, and a tile click reports its
 * code and caption.
 */
package com.app.rtt.viewer.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.dao.TopSheetParam;
import com.app.rtt.viewer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TopParamsAdapter extends RecyclerView.Adapter<TopParamsAdapter.TopParamViewHolder> {

    /**
     * A marker object. Any non-empty payload list sends onBindViewHolder down the value-only path.
     */
    private static final Object VALUE_PAYLOAD = new Object();
    private final Context context;
    private final List<TopSheetParam> params = new ArrayList<>();
    /**
     * Latest text per item code. It outlives updateData calls, so tiles keep their values across
     * list replacements.
     */
    private final Map<String, String> values = new HashMap<>();
    private final OnItemClickListener listener;

    public TopParamsAdapter(Context context, List<TopSheetParam> items, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        params.addAll(items);
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public TopParamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.top_item_fragment_layout, parent, false);
        return new TopParamViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TopParamViewHolder holder, int position) {
        holder.bind(params.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull TopParamViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Only the value text and content description are refreshed, leaving the caption, text
        // size and unit as they were last bound.
        if (!payloads.isEmpty()) {
            holder.bindValue(params.get(position));
            return;
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return params.size();
    }

    @Override
    public long getItemId(int position) {
        String code = params.get(position).getItemCode();
        // Ids are the code's hashCode. A param without a code gets NO_ID.
        return code != null ? code.hashCode() : RecyclerView.NO_ID;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateData(List<TopSheetParam> newParams) {
        // A change in size, or in any code at the same index, counts as a layout change. Example:
        // codes [a, b] replaced by [b, a] trigger a full redraw, but [a, b] replaced by new
        // objects with codes [a, b] do not.
        boolean layoutChanged = params.size() != newParams.size();
        if (!layoutChanged) {
            for (int i = 0; i < params.size(); i++) {
                if (!Objects.equals(params.get(i).getItemCode(), newParams.get(i).getItemCode())) {
                    layoutChanged = true;
                    break;
                }
            }
        }
        params.clear();
        params.addAll(newParams);
        if (layoutChanged) {
            notifyDataSetChanged();
        }
    }

    /**
     * Items with a null code are skipped. Blank or null values are stored as "-".
     */
    public void updateValues(List<TrackerPathViewModel.TopItem> newItems) {
        if (newItems == null) return;

        for (TrackerPathViewModel.TopItem item : newItems) {
            String code = item.getCode();
            if (code == null) continue;

            String value = normalizeValue(item.getValue());
            // put returns the previous text, so an unchanged value sends no redraw. The first
            // value for a code is compared with null and always counts as a change.
            String previous = values.put(code, value);
            if (!Objects.equals(previous, value)) {
                int position = findPosition(code);
                // Values for codes with no tile are still stored and appear once a tile with that
                // code is added and bound.
                if (position != RecyclerView.NO_POSITION) {
                    notifyItemChanged(position, VALUE_PAYLOAD);
                }
            }
        }
    }

    public void refreshLayout() {
        // No payload is given, so every tile gets a full bind again, including the caption and
        // unit.
        notifyItemRangeChanged(0, getItemCount());
    }

    public String getItemCode(int position) {
        if (position < 0 || position >= params.size()) return null;
        return params.get(position).getItemCode();
    }

    public int findPositionByCode(String code) {
        if (code == null) return RecyclerView.NO_POSITION;
        return findPosition(code);
    }

    private int findPosition(String code) {
        // Returns the first index whose code matches. The caller must pass a non-null code.
        for (int i = 0; i < params.size(); i++) {
            if (code.equals(params.get(i).getItemCode())) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private String normalizeValue(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value;
    }

    private float getValueTextSize(TopSheetParam param) {
        // The value text size depends on the param's getItemName number, with 25 for any number
        // not listed.
        switch (param.getItemName()) {
            case 1:
            case 2:
                return 20f;
            case 3:
            case 4:
            case 5:
                return 18f;
            case 6:
            case 7:
            case 8:
                return 19f;
            default:
                return 25f;
        }
    }

    public interface OnItemClickListener {
        void onTopItemClick(String itemCode, String title);
    }

    class TopParamViewHolder extends RecyclerView.ViewHolder {
        private final TextView value;
        private final TextView unit;
        private final TextView caption;

        TopParamViewHolder(@NonNull View itemView) {
            super(itemView);
            value = itemView.findViewById(R.id.value);
            unit = itemView.findViewById(R.id.unit);
            caption = itemView.findViewById(R.id.caption);

            itemView.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                TopSheetParam param = params.get(position);
                listener.onTopItemClick(param.getItemCode(), param.getParamString(context));
            });
        }

        void bind(TopSheetParam param) {
            caption.setText(param.getParamString(context));
            value.setTextSize(getValueTextSize(param));
            // A measure of 0 means no unit. Otherwise the unit text is the string getParamString
            // gives for a temporary TopSheetParam built with only this measure.
            String unitText = param.getMeasure() == 0
                    ? ""
                    : new TopSheetParam(0L, 0, "", param.getMeasure()).getParamString(context);
            unit.setText(unitText);
            unit.setVisibility(unitText.isEmpty() ? View.GONE : View.VISIBLE);
            // Runs last because bindValue reads the caption and unit set above to build the
            // description.
            bindValue(param);
        }

        void bindValue(TopSheetParam param) {
            String text = normalizeValue(values.get(param.getItemCode()));
            // The text is set only when it differs from what is shown, so repeated payloads don't
            // reset the view.
            if (!text.contentEquals(value.getText())) {
                value.setText(text);
            }

            String measure = unit.getVisibility() == View.VISIBLE ? unit.getText().toString() : "";
            // Example: caption "Battery", value "80" and a visible unit "%" give the description
            // "Battery: 80 %". A hidden unit adds nothing after the value.
            String description = caption.getText() + ": " + text;
            if (!measure.isEmpty()) {
                description += " " + measure;
            }
            itemView.setContentDescription(description);
        }
    }
}
