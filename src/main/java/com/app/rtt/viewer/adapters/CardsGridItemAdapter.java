/*
 * Binds a grid of parameter cards for one device and works out each card's text on demand. bind
 * calls getParamValue, which reads the value from one of three places: the DeviceInfo for the name
 * and model keys, Commons for the "diff_time" activity state, or the device's JSON data after it
 * finds the matching entry in the shared model list. getItemCount limits the grid to
 * collapsedColumns cards until setExpanded(true) shows every card. updateItems, setExpanded and
 * setCollapsedColumns redraw the grid themselves, but updateDevice does not. A card click reports
 * its param and position to OnItemClickListener.
 */
package com.app.rtt.viewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.settings.dao.TopSheetParam;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CardsGridItemAdapter extends RecyclerView.Adapter<CardsGridItemAdapter.ParamViewHolder> {
    private final Context context;
    private final List<TopSheetParam> params;
    private final OnItemClickListener listener;
    private Commons.DeviceInfo dev;
    private boolean expanded = false;
    private int collapsedColumns = 1;
    DeviceModel device;
    private List<DeviceModel> deviceModels;

    public CardsGridItemAdapter(Context context, List<TopSheetParam> params, Commons.DeviceInfo dev, DeviceModel device, List<DeviceModel> models, OnItemClickListener listener) {
        this.context = context;
        // The list is copied, so the clear in updateItems never touches the caller's list.
        this.params = new ArrayList<>(params);
        this.listener = listener;
        this.dev = dev;
        this.device = device;
        // The model list is kept by reference, not copied, and getParamValue locks on it while
        // searching.
        this.deviceModels = models;
    }

    @NonNull
    @Override
    public ParamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.top_panel_item, parent, false);
        return new ParamViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ParamViewHolder holder, int position) {
        holder.bind(params.get(position));
    }

    @Override
    public int getItemCount() {
        if (expanded) {
            // raskritoe
            return params.size();
        } else {
            // Example: with collapsedColumns 3 and only 2 params, the grid shows 2 cards.
            return Math.min(collapsedColumns, params.size());
        }
    }

    public void updateItems(List<TopSheetParam> newItems) {
        params.clear();
        params.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            notifyDataSetChanged();
        }
    }

    public int getTotalItemCount() {
        return params.size();
    }

    public void setCollapsedColumns(int columns) {
        // The count is read before and after the change, so a redraw happens only when the visible
        // count really changes. While expanded, the count stays equal to params.size(), so no
        // redraw happens.
        int oldCount = getItemCount();
        // Values below 1 are raised to 1, so a collapsed grid always shows at least one card when
        // params is not empty.
        this.collapsedColumns = Math.max(1, columns);
        if (getItemCount() != oldCount) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns "" when no value applies. bind shows "-" in that case.
     */
    public String getParamValue(TopSheetParam param) {
        try {
            if (param.getItemCode() == null) {
                return "";
            }

            String key = param.getItemCode();
            // These three keys read only from dev. When dev is null they fall through to the final
            // "" return.
            if (key.equalsIgnoreCase("username") || key.equalsIgnoreCase("device") || key.equalsIgnoreCase("devname")) {
                if (dev != null) {
                    switch (key) {
                        case "username":
                            // A username is shown only when the DeviceInfo has no link. Linked
                            // devices show "-".
                            if (dev.getLink() == null) {
                                return dev.GetUsername();
                            } else {
                                return "-";
                            }
                        case "device":
                            return (dev.GetModel() != null) ? dev.GetModel() : "-";
                        case "devname":
                            return dev.GetDeviceName();
                    }
                }
            } else if (key.equalsIgnoreCase("diff_time")) {
                return Commons.getTrackerActiveState(context, device);
            } else {
                // Every other key needs a non-null, enabled device whose JSON data Commons can
                // load by code.
                if (device != null && device.isEnabled()) {
                    JSONObject obj = Commons.GetDeviceData(context, 1, device.getCode());
                    if (obj != null) {
                        DeviceModel dm = null;
                        synchronized (deviceModels) {
                            // A linear search by device code picks the first model with the same
                            // code.
                            for (DeviceModel model : deviceModels) {
                                if (model.getCode().equals(device.getCode())) {
                                    dm = model;
                                    break;
                                }
                            }
                        }

                        // No matching model, or a model without a real position fix
                        if (dm == null || (dm.getGpslbs().equalsIgnoreCase("s") && dm.getLatitude() == 1.1 && dm.getLongitude() == 1.1)) {
                            return "-";
                        }
                        // Battery comes from the matched model, which takes the context. All other
                        // keys are read from the JSON with "-" as the default.
                        if (key.equalsIgnoreCase("battery")) {
                            if (dm != null) {
                                return dm.getBattery(context);
                            }
                            return obj.optString(key, "-");
                        }
                        return obj.optString(key, "-");
                    }
                }
            }

            return "";

        } catch (Exception e) {
            // Any exception while building the value is logged, and "" is returned, so bind shows
            // "-" instead of failing.
            Logger.e("TopSheetAdapter", "Error parsing param " + param.getItemCode(), e, false);
            return "";
        }
    }

    /**
     * Nothing is redrawn here. Cards pick up the new device only on their next bind.
     */
    public void updateDevice(Commons.DeviceInfo dev, DeviceModel model) {
        this.dev = dev;
        this.device = model;
    }

    public interface OnItemClickListener {
        void onItemClick(TopSheetParam param, int position);
    }

    class ParamViewHolder extends RecyclerView.ViewHolder {
        TextView paramValue;
        TextView paramMeasure;
        TextView paramTitle;

        public ParamViewHolder(@NonNull View itemView) {
            super(itemView);
            paramValue = itemView.findViewById(R.id.item_value);
            paramMeasure = itemView.findViewById(R.id.item_measure);
            paramTitle = itemView.findViewById(R.id.item_title);

            itemView.setOnClickListener(v -> {
                // This can be NO_POSITION while the item is being removed or changed. The check
                // below skips the click in that case.
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemClick(params.get(position), position);
                }
            });
        }

        void bind(TopSheetParam param) {
            if (param.isHeaderShow()) {
                paramTitle.setVisibility(View.VISIBLE);
                paramTitle.setText(param.getParamString(context));
            } else {
                paramTitle.setVisibility(View.GONE);
            }

            String val = getParamValue(param);
            // Blank results, including the "" fallbacks above, are shown as "-".
            if (val.trim().isEmpty()) {
                val = "-";
            }
            paramValue.setText(val);
        }
    }
}
