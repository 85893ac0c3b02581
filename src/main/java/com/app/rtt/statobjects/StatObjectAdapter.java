/*
 * Binds the loaded StatObjectsData to cards and passes taps on to the screen's listeners.
 * Multi-choice state is a set of object ids. It starts empty; the first long tap fills it and
 * makes every row show its check box, and emptying it switches back, so isSelectedMode is always
 * derived from the set. In select mode, long taps aren't taken and the menu button is hidden. Each
 * description joins the coordinates with getTrackers, which looks up the devices and operators
 * passed in; the icons come from the PNG files that StatObjectsViewModel keeps.
 */
package com.app.rtt.statobjects;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.retrofits.Operator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Rows of stationary objects: icon, name, coordinates and the trackers (and operators) they serve.
 * In select mode (the map's panel) a tap picks the object. Otherwise (the manager) a tap opens it,
 * a long tap starts choosing several, and each row's menu offers show on the map (item 0) and
 * delete (item 1).
 */
public class StatObjectAdapter extends RecyclerView.Adapter<StatObjectAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onClick(StatObjectsViewModel.StatObject statObject, int position);
    }

    public interface OnPopupMenuItemClickListener {
        void onClick(MenuItem item, int position);
    }

    private final AppCompatActivity activity;
    /**
     * Never null: a null list from the caller becomes an empty one, so getTrackers can always loop
     * over it.
     */
    private final ArrayList<Commons.DeviceInfo> devices;
    private StatObjectsViewModel.StatObjectsData statObjectsData;
    private ArrayList<Operator> operators = new ArrayList<>();
    /**
     * The set holds ids, not positions, and is not cleared by setStatObjectsData, so a choice
     * still points at the same objects after a reload reorders the rows.
     */
    private final Set<Long> selectedItems = new HashSet<>();
    private boolean selectMode = false;
    /**
     * This stays 0 until setSelected is called; the row whose id equals it gets the primary
     * container colour.
     */
    private int selectedId = 0;
    private OnItemClickListener listener;
    private OnPopupMenuItemClickListener popupListener;

    public StatObjectAdapter(AppCompatActivity activity, StatObjectsViewModel.StatObjectsData statObjectsData,
                             ArrayList<Commons.DeviceInfo> devices) {
        this.activity = activity;
        this.statObjectsData = statObjectsData;
        this.devices = devices == null ? new ArrayList<>() : devices;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnPopupMenuItemClickListener(OnPopupMenuItemClickListener popupListener) {
        this.popupListener = popupListener;
    }

    public StatObjectsViewModel.StatObjectsData getStatObjectsData() {
        return statObjectsData;
    }

    public void setStatObjectsData(StatObjectsViewModel.StatObjectsData statObjectsData) {
        this.statObjectsData = statObjectsData;
        notifyDataSetChanged();
    }

    public void setOperators(ArrayList<Operator> operators) {
        this.operators = operators;
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /** Marks the object with this id, such as the one whose info the map showed. */
    public void setSelected(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    public Set<Long> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelectedMode() {
        // Multi-choice is on exactly while at least one id is chosen.
        return !selectedItems.isEmpty();
    }

    public void resetSelectedMode() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stat_object_manage_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position indexes getStatObjects directly, so this list and getItemCount must come from
        // the same data.
        StatObjectsViewModel.StatObject statObject = statObjectsData.getStatObjects().get(position);
        long id = statObject.getId();
        holder.name.setText(statObject.getName());
        holder.description.setText(activity.getString(R.string.viewer_coordinates) + ": "
                + statObject.getLatitude() + "; " + statObject.getLongitude() + "\n" + getTrackers(statObject));
        holder.icon.setImageDrawable(getIcon(statObject));
        holder.card.setCardBackgroundColor(activity.getResources().getColor(statObject.getId() == selectedId
                ? R.color.md_theme_primaryContainer : R.color.md_theme_surface));
        // Every row shows its box while any row is chosen, which is why toggle rebinds all rows
        // instead of one.
        holder.check.setVisibility(isSelectedMode() ? View.VISIBLE : View.GONE);
        holder.check.setChecked(selectedItems.contains(id));
        holder.menu.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        // While choosing, a tap toggles the row instead of opening it. The position is read at tap
        // time, because the one bound here can be stale after changes.
        holder.itemView.setOnClickListener(v -> {
            if (isSelectedMode()) {
                toggle(id);
            } else if (listener != null) {
                listener.onClick(statObject, holder.getBindingAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            // Returning false in select mode leaves the long press unhandled, so no multi-choice
            // starts on the map's panel.
            if (selectMode) return false;
            toggle(id);
            return true;
        });
        holder.menu.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(activity, holder.menu);
            // Item ids 0 and 1 are what popupListener receives through item.getItemId().
            popupMenu.getMenu().add(0, 0, 0, R.string.statobj_show_on_map);
            popupMenu.getMenu().add(0, 1, 1, R.string.delete);
            popupMenu.setOnMenuItemClickListener(item -> {
                if (popupListener != null) popupListener.onClick(item, holder.getBindingAdapterPosition());
                return true;
            });
            popupMenu.show();
        });
    }

    @Override
    public int getItemCount() {
        return statObjectsData == null || statObjectsData.getStatObjects() == null ? 0 : statObjectsData.getStatObjects().size();
    }

    private void toggle(long id) {
        // remove returns false when the id was absent, so this one line both unchecks a chosen id
        // and adds a new one.
        if (!selectedItems.remove(id)) selectedItems.add(id);
        notifyDataSetChanged();
    }

    /** "All trackers", or the tracker's name and the operators who see that tracker. */
    private String getTrackers(StatObjectsViewModel.StatObject statObject) {
        // Any type other than 2 counts as all trackers. For example, type 2 with code A1, plus a
        // device with code A1 named Car whose imei the operator Office has assigned, gives the
        // tracker caption followed by Car; Office.
        if (statObject.getType() != 2) return activity.getString(R.string.objs_alldev_type);
        String text = activity.getString(R.string.objs_type_tracker) + " " + statObject.getCode();
        String imei = statObject.getIdent();
        // Without a matching device, the object's own code and ident are used; when several
        // devices match, the last one wins.
        for (Commons.DeviceInfo device : devices)
            if (device.getCode().equals(statObject.getCode())) {
                text = activity.getString(R.string.objs_type_tracker) + " " + device.GetDeviceName();
                imei = device.getImei();
            }
        for (Operator operator : operators)
            if (operator.isTrackerAssigned(imei)) text += "; " + operator.getName();
        return text;
    }

    /** The kept icon of the object, else the default one, in the object's colour. */
    private Drawable getIcon(StatObjectsViewModel.StatObject statObject) {
        Drawable icon = null;
        File file = StatObjectsViewModel.getImageFromPng(activity, statObject.getIconId() + ".png");
        if (file != null) icon = CustomTools.get_drawable_from_path(activity, file.getAbsolutePath());
        // mutate gives this row its own drawable state, so the colour filter doesn't tint other
        // uses of the same resource.
        if (icon == null) icon = activity.getResources().getDrawable(R.drawable.stat_obj_default).mutate();
        int color = Color.BLACK;
        // Any other colour, including an empty string, stays black.
        switch (statObject.getColor()) {
            case "red": color = Color.RED; break;
            case "blue": color = Color.BLUE; break;
            case "green": color = Color.GREEN; break;
        }
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return icon;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CardView card;
        final ImageView icon;
        final TextView name;
        final TextView description;
        final CheckBox check;
        final ImageView menu;

        ViewHolder(View view) {
            super(view);
            // The root of the item layout must be a CardView for this cast to work.
            card = (CardView) view;
            icon = view.findViewById(R.id.stat_item_icon);
            name = view.findViewById(R.id.stat_item_name);
            description = view.findViewById(R.id.stat_item_description);
            check = view.findViewById(R.id.stat_item_check);
            menu = view.findViewById(R.id.stat_item_menu);
        }
    }
}
