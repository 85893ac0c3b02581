/*
 * Feeds a RecyclerView with tracker groups and their devices. Devices are drawn as compact choice
 * cards normally, or as checkable item rows in selection mode. The full list in loadedTrackers is
 * filtered by rebuildVisibleTrackers into trackers, the visible list, using per-group expanded
 * flags that are read from and written back to SharedPreferences as JSON under "expanded_groups".
 * Each device row takes its data from the DeviceModel with the same code, with a status icon from
 * getStatusIconStyle and a text giving the age of its last data. While live updates run, a
 * main-looper Handler rebinds all rows once a second so those age texts keep counting; entering
 * selection mode stops it.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.MarkerFactory;
import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceRecyclerAdapter extends RecyclerView.Adapter<DeviceRecyclerAdapter.TrackerListViewHolder> {

    /**
     * View types returned by getItemViewType: ITEM_HOLDER for devices while maySelect is true,
     * CHOICE_HOLDER for devices otherwise, GROUP_HOLDER for group headers.
     */
    private static final int ITEM_HOLDER = 1;
    private static final int GROUP_HOLDER = 2;
    private static final int CHOICE_HOLDER = 3;
    /**
     * Preference key for the time, in milliseconds, at which positions were received; it is read
     * into receivedAtMillis in the constructor and on every setDeviceModel.
     */
    public static final String POSITION_RECEIVED_AT = "tracker_position_received_at";
    /**
     * Carries no data. A non-empty payload lets the default item animator rebind the same holder
     * in place instead of cross-fading a copy on each live tick.
     */
    private static final Object LIVE_PAYLOAD = new Object();

    private OnItemClickListener listener;

    /**
     * Visible rows in display order, rebuilt by rebuildVisibleTrackers and edited in place by
     * group header clicks; every adapter position indexes into this list.
     */
    private ArrayList<Tracker> trackers;
    /**
     * Copy of the last full list, groups and devices alike; it is the source for each rebuild and
     * for re-inserting children when a group expands.
     */
    private ArrayList<Tracker> loadedTrackers;
    /**
     * Latest position data. Device rows find their model by equal code, so a tracker with no match
     * shows "-" and the red icon.
     */
    private ArrayList<DeviceModel> models;

    private MarkerFactory markerFactory;

    /**
     * Group name mapped to its expanded flag. A name missing from the map counts as expanded.
     */
    private HashMap<String, Boolean> expandedGroup;
    private RecyclerView recyclerView;
    /**
     * Keys of the form "group:<id>" or "tracker:<code>" mapped to ids handed out once, so a row
     * keeps its id across rebuilds, collapses and re-expansions; entries are never removed.
     */
    private final HashMap<String, Long> stableIds = new HashMap<>();
    /**
     * Bound to the main looper so ticks run on the UI thread, where the notify calls must happen.
     */
    private final Handler liveHandler = new Handler(Looper.getMainLooper());
    private final Runnable liveTick = new Runnable() {
        @Override
        public void run() {
            // A tick already queued when stopLiveUpdates ran ends here instead of rescheduling
            // itself.
            if (!liveUpdates) {
                return;
            }

            refreshLiveRows();
            // Reschedules itself one second later; stopLiveUpdates removes the pending post.
            liveHandler.postDelayed(this, 1000L);
        }
    };
    /**
     * Code of the highlighted device, initially taken from "pref_current_multiple_device"; empty
     * means no device is highlighted.
     */
    private String curDevice = "";
    /**
     * Selection mode: devices use ITEM_HOLDER with show checkboxes, a sole default group keeps its
     * header, no device is highlighted and live updates are refused.
     */
    private boolean maySelect = false;
    private boolean selectMode = false;
    private boolean liveUpdates;
    /**
     * Starts at 1 and only increases, so ids stay unique for the life of the adapter.
     */
    private long nextStableId = 1L;

    private Context context;
    private SharedPreferences preferences;
    /**
     * Base time passed to TrackerActivityAge.seconds together with each model's diff time; zero
     * when the preference was never written.
     */
    private long receivedAtMillis;


    /**
     * The given list is copied into loadedTrackers, and trackers is then replaced by the filtered
     * list from rebuildVisibleTrackers. Adding to or removing from the caller's list afterwards
     * changes nothing here. Expanded flags are loaded first because the rebuild reads them.
     */
    public DeviceRecyclerAdapter(Context context, ArrayList<Tracker> trackers, MarkerFactory markerFactory, RecyclerView recyclerView, ArrayList<DeviceModel> models, SharedPreferences preferences) {
        this.context = context;
        this.trackers = trackers;
        this.loadedTrackers = new ArrayList<>();
        this.loadedTrackers.addAll(trackers);
        this.markerFactory = markerFactory;
        this.recyclerView = recyclerView;
        this.models = new ArrayList<>(models);
        this.preferences = preferences;
        String group = preferences.getString("expanded_groups", "");
        if (group.length() == 0)
            expandedGroup = new HashMap<>();
        else
            expandedGroup = new Gson().fromJson(group, new TypeToken<HashMap<String, Boolean>>() {}.getType());
        // Gson yields null for stored JSON "null", so the map falls back to empty in that case
        // too.
        if (expandedGroup == null)
            expandedGroup = new HashMap<>();
        receivedAtMillis = preferences.getLong(POSITION_RECEIVED_AT, 0);
        rebuildVisibleTrackers();
        // Stable ids let RecyclerView match rows across notifyDataSetChanged; getItemId supplies
        // them.
        setHasStableIds(true);
        curDevice = preferences.getString("pref_current_multiple_device", "");
    }

    public String getCurrentDevice() {
        return curDevice;
    }

    public void setCurrentDevice(String curDevice) {
        // The same code needs no redraw; otherwise every row is rebound so both the old and the
        // new highlight change.
        if (this.curDevice.equals(curDevice)) {
            return;
        }

        this.curDevice = curDevice;
        refreshLiveRows();
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the list is copied, filtered
     * with the saved expanded flags, and all rows redrawn.
     */
    public void updateTrackersList(ArrayList<Tracker> trackers) {
        if (trackers == null) {
            return;
        }

        loadedTrackers = new ArrayList<>(trackers);
        rebuildVisibleTrackers();
        notifyDataSetChanged();
    }

    /**
     * Returns the visible position of the device row with this code, expanding its collapsed group
     * first if needed. It returns -1 for a null or empty code, for an unknown device, or when no
     * group has the device's parent id. Example: a device hidden in collapsed group 5 gets group 5
     * marked expanded by name, the list rebuilt and redrawn, and its new position returned.
     */
    public int revealTracker(String imei) {
        if (imei == null || imei.isEmpty()) {
            return -1;
        }

        for (int position = 0; position < trackers.size(); position++) {
            Tracker tracker = trackers.get(position);
            if (tracker.getItemType() == Tracker.ItemType.ITEM && imei.equals(tracker.getCode())) {
                return position;
            }
        }

        // The device is not visible, so look for it in the full list; the first match wins.
        Tracker match = null;
        for (Tracker tracker : loadedTrackers) {
            if (tracker.getItemType() == Tracker.ItemType.ITEM && imei.equals(tracker.getCode())) {
                match = tracker;
                break;
            }
        }

        if (match == null) {
            return -1;
        }

        Tracker targetMatch = match;
        for (Tracker group : loadedTrackers) {
            if (group.getItemType() != Tracker.ItemType.GROUP || group.getId() != targetMatch.getParentId()) {
                continue;
            }

            // Only the in-memory map changes; preferences are written only when a header click
            // later saves the map.
            expandedGroup.put(group.getTrackName(), true);
            rebuildVisibleTrackers();
            notifyDataSetChanged();
            for (int position = 0; position < trackers.size(); position++) {
                if (trackers.get(position).getItemType() == Tracker.ItemType.ITEM && imei.equals(trackers.get(position).getCode())) {
                    return position;
                }
            }
            // Only the first group whose id matches is tried.
            break;
        }

        return -1;
    }

    /**
     * Walks loadedTrackers in order. Each group's expanded state is set on the group and recorded
     * by id. A device is added unless its parent's recorded state is false, so a device whose
     * group appears later in the list, or not at all, stays visible.
     */
    private void rebuildVisibleTrackers() {
        Tracker singleGroup = null;
        int groupCount = 0;
        for (Tracker tracker : loadedTrackers) {
            if (tracker.getItemType() == Tracker.ItemType.GROUP) {
                groupCount++;
                singleGroup = tracker;
            }
        }

        // Outside selection mode, a list whose only group is the default group with id 0 is shown
        // flat, without a header. singleGroup cannot be null here because groupCount == 1 is
        // tested first.
        boolean hideSoleDefaultGroup = !maySelect && groupCount == 1 && singleGroup.getId() == 0
                && context.getString(R.string.device_default_group).equals(singleGroup.getTrackName());
        HashMap<Integer, Boolean> groupExpandedStates = new HashMap<>();
        trackers = new ArrayList<>();
        for (Tracker tracker : loadedTrackers) {
            if (tracker.getItemType() == Tracker.ItemType.GROUP) {
                // Forced to true when the header is hidden, since a hidden header could never be
                // tapped to expand again.
                boolean expanded = hideSoleDefaultGroup || !expandedGroup.containsKey(tracker.getTrackName()) || expandedGroup.get(tracker.getTrackName());
                tracker.setExpanded(expanded);
                groupExpandedStates.put(tracker.getId(), expanded);
                if (!hideSoleDefaultGroup) {
                    trackers.add(tracker);
                }
            } else if (!Boolean.FALSE.equals(groupExpandedStates.get(tracker.getParentId()))) {
                trackers.add(tracker);
            }
        }
    }

    /**
     * A rebuild is needed because maySelect changes both the view types and whether the default
     * group header is hidden.
     */
    public void setMaySelect(boolean maySelect) {
        if (this.maySelect == maySelect) {
            return;
        }

        this.maySelect = maySelect;
        if (maySelect) {
            stopLiveUpdates();
        }
        rebuildVisibleTrackers();
        notifyDataSetChanged();
    }

    public void startLiveUpdates() {
        // Refused while selecting or already running, so at most one tick chain is queued; the
        // first tick runs right away.
        if (maySelect || liveUpdates) {
            return;
        }

        liveUpdates = true;
        liveHandler.post(liveTick);
    }

    public void stopLiveUpdates() {
        // Can be called any number of times; removeCallbacks drops a queued tick and the flag
        // stops one already running.
        liveUpdates = false;
        liveHandler.removeCallbacks(liveTick);
    }

    private void refreshLiveRows() {
        // Rebinds every visible row with LIVE_PAYLOAD; an empty list sends nothing.
        if (!trackers.isEmpty()) {
            notifyItemRangeChanged(0, trackers.size(), LIVE_PAYLOAD);
        }
    }

    /**
     * Ids are keyed by group id or device code, not by position. Example: the first group 3 asked
     * for gets id 1 under "group:3" and the next new key gets 2. Collapsing and re-expanding
     * returns the same ids.
     */
    @Override
    public long getItemId(int position) {
        Tracker tracker = trackers.get(position);
        String key = tracker.getItemType() == Tracker.ItemType.GROUP
                ? "group:" + tracker.getId()
                : "tracker:" + tracker.getCode();
        Long id = stableIds.get(key);
        if (id == null) {
            id = nextStableId++;
            stableIds.put(key, id);
        }
        return id;
    }


    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Clears the shown flag on every visible row except the current device's, then redraws all.
     * Rows hidden in collapsed groups keep their flags.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (trackers != null) {
            for (Tracker tracker : trackers) {
                if (!curDevice.isEmpty() && curDevice.equals(tracker.getCode())) continue;
                tracker.setShown(false);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TrackerListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Any view type other than group or choice gets the device item layout. The holder looks
        // up every view id, so views a layout lacks stay null.
        if (viewType == GROUP_HOLDER)
            return new TrackerListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_group_item, parent, false));
        else if (viewType == CHOICE_HOLDER)
            return new TrackerListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_tracker_choice_item, parent, false));
        else {
            // ITEM_HOLDER
            return new TrackerListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_tracker_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TrackerListViewHolder holder, int position) {

        if (getItemViewType(position) == GROUP_HOLDER) {
            // The group checkbox and settings button are always hidden. The arrow follows the
            // expanded flag set by rebuildVisibleTrackers or by header clicks.
            holder.groupCaption.setText(trackers.get(position).getTrackName());
            holder.groupShowCheck.setChecked(trackers.get(position).isShown());
            holder.settingsButton.setVisibility(View.GONE);
            // Anchors the checkbox to the left of the dropdown arrow in its RelativeLayout, adding
            // the rule to the existing params on every bind.
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.groupShowCheck.getLayoutParams();
            param.addRule(RelativeLayout.LEFT_OF, R.id.dropdown_button);
            holder.groupShowCheck.setLayoutParams(param);
            holder.groupShowCheck.setVisibility(View.GONE);

            if (trackers.get(position).isExpanded()) {
                holder.dropImage.setImageResource(R.drawable.ic_arrow_drop_up);
            } else {
                holder.dropImage.setImageResource(R.drawable.ic_arrow_drop_down);
            }
        } else if (getItemViewType(position) == CHOICE_HOLDER) {
            bindChoice(holder, trackers.get(position));
        } else {
            // An empty name falls back to the model text.
            holder.nameText.setText(trackers.get(position).getTrackName().equals("") ? trackers.get(position).getModel() : trackers.get(position).getTrackName());
            holder.modelText.setText(trackers.get(position).getModel());
            holder.imeiText.setText(trackers.get(position).getImei());
            holder.statusText.setText(trackers.get(position).getTrackName());
            holder.statusText.setText(trackers.get(position).isEnable() ? context.getString(R.string.device_enable) : context.getString(R.string.device_disable));

            holder.imeiText.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);

            // The show checkbox appears only in selection mode and only when "pref_lgt_login" is
            // non-empty.
            if (maySelect) {
                if (!preferences.getString("pref_lgt_login", "").isEmpty()) {
                    holder.showCheck.setVisibility(View.VISIBLE);
                    holder.showCheck.setChecked(trackers.get(position).isShown());
                } else {
                    holder.showCheck.setVisibility(View.GONE);
                }
            } else {
                holder.showCheck.setVisibility(View.GONE);
            }

            // Highlights the current device: a tracker without a link matches by its own code, a
            // linked one by Commons.getLinkCode of the link's code, and nothing is highlighted
            // while selecting.
            if (trackers.get(position).getLink() == null && trackers.get(position).getCode().equals(curDevice) && !maySelect) {
                holder.itemCard.setCardBackgroundColor(context.getResources().getColor(R.color.md_theme_primaryContainer));
            } else if (trackers.get(position).getLink() != null && Commons.getLinkCode(trackers.get(position).getLink().getCode()).equals(curDevice) && !maySelect) {
                holder.itemCard.setCardBackgroundColor(context.getResources().getColor(R.color.md_theme_primaryContainer));
            } else {
                holder.itemCard.setCardBackgroundColor(context.getResources().getColor(R.color.colorNavCards));
            }


            DeviceModel currentModel = null;

            // The loop does not break, so the last matching model wins.
            for (DeviceModel model : models) {
                if (model.getCode().equals(trackers.get(position).getCode())) {
                    currentModel = model;
                }
            }

            int iconId = MarkerFactory.TYPE_ICON_RED;

            String info = "-";
            if (currentModel != null) {

                // A status record whose coordinates are both 1.1 shows "-" instead of age and
                // speed.
                if ((currentModel.getGpslbs().equalsIgnoreCase("s") && currentModel.getLatitude() == 1.1 && currentModel.getLongitude() == 1.1)) {
                    info = "-";
                } else {
                    // Age in seconds is expressed in the largest fitting unit by successive
                    // integer division. Example: 7500 s becomes 125 min, then 2 h, shown with the
                    // hour string; 45 s stays in seconds; 100000 s becomes 1 day.
                    int time = currentModel.getDiff_time();
                    String diffTime;
                    if (time < 60)
                        diffTime = time + " " + context.getString(R.string.device_app_sec) + " " + context.getString(R.string.device_app_later);
                    else {
                        time /= 60;
                        if (time < 60)
                            diffTime = context.getString(R.string.device_app_more) + " " + time + " " + context.getString(R.string.device_app_min) + " " + context.getString(R.string.device_app_later);
                        else {
                            time /= 60;
                            if (time < 24)
                                diffTime = context.getString(R.string.device_app_more) + " " + time + " " + context.getString(R.string.device_app_hour) + " " + context.getString(R.string.device_app_later);
                            else {
                                time /= 24;
                                diffTime = context.getString(R.string.device_app_more) + " " + time + " " + context.getString(R.string.device_app_day) + " " + context.getString(R.string.device_app_later);
                            }
                        }
                    }

                    info = diffTime + " " + currentModel.getSpeed() + " " + context.getResources().getString(R.string.device_info_spd);
                }

                // A non-empty link comment goes on a second line after the age and speed.
                if (trackers.get(position).getLink() != null && trackers.get(position).getLink().getComment().length() != 0)
                    info += "\n" + context.getString(R.string.add_link_name) + ": " + trackers.get(position).getLink().getComment();

                iconId = getStatusIconStyle(trackers.get(position), currentModel);

                if (markerFactory != null)
                    holder.icon.setImageResource(markerFactory.getIconById(trackers.get(position).getIconId(), iconId));
            } else {
                if (markerFactory != null)
                    holder.icon.setImageResource(markerFactory.getIconById(trackers.get(position).getIconId(), MarkerFactory.TYPE_ICON_RED));
            }

            // An invalid link blanks the info text even when a model exists.
            if (trackers.get(position).getLink() != null && !trackers.get(position).getLink().isValid())
                info = "-";

            holder.infoText.setVisibility(View.VISIBLE);
            holder.infoText.setText(info);
            holder.infoText.setTextColor(context.getResources().getColor(R.color.colorPrimaryGreen));

        }
    }

    /**
     * The act value and the gpslbs letter, compared case-insensitively, give the base color; link
     * validity, link time range and the enable flag can then turn it grey. Example: act 2 with "S"
     * gives yellow when wieventcode is 1 and the event icon otherwise. An act outside 1 to 3 gives
     * green.
     */
    private int getStatusIconStyle(Tracker tracker, DeviceModel model) {
        if (model == null) {
            return MarkerFactory.TYPE_ICON_RED;
        }

        int iconId;
        int act = model.getAct();
        final int ACTIVITY_ACTIVITY = 1;
        final int ACTIVITY_STOCK = 2;
        final int ACTIVITY_INACTIVE = 3;
        // A null gpslbs becomes empty, which reaches the final branch of each case.
        String gps_lbs = model.getGpslbs() == null ? "" : model.getGpslbs();
        final String ACTIVITY_GPS = "A";
        final String ACTIVITY_VIRTUAL = "V";
        final String ACTIVITY_PING = "P";
        final String ACTIVITY_STATUS = "S";
        switch (act) {
            case ACTIVITY_ACTIVITY:
                if (gps_lbs.equalsIgnoreCase(ACTIVITY_GPS)) {
                    iconId = MarkerFactory.TYPE_ICON_GREEN;
                } else if (gps_lbs.equalsIgnoreCase(ACTIVITY_VIRTUAL)) {
                    iconId = MarkerFactory.TYPE_ICON_BLUE;
                } else if (gps_lbs.equalsIgnoreCase(ACTIVITY_PING)) {
                    iconId = MarkerFactory.TYPE_ICON_PING;
                } else if (gps_lbs.equalsIgnoreCase(ACTIVITY_STATUS)) {
                    iconId = model.getWieventcode() != 1 ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_GREEN;
                } else {
                    iconId = MarkerFactory.TYPE_ICON_GREEN;
                }
                break;
            case ACTIVITY_STOCK:
                if (gps_lbs.equalsIgnoreCase(ACTIVITY_STATUS)) {
                    iconId = model.getWieventcode() != 1 ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_YELLOW;
                } else {
                    iconId = MarkerFactory.TYPE_ICON_YELLOW;
                }
                break;
            case ACTIVITY_INACTIVE:
                if (gps_lbs.equalsIgnoreCase(ACTIVITY_STATUS)) {
                    iconId = model.getWieventcode() != 1 ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_RED;
                } else {
                    iconId = MarkerFactory.TYPE_ICON_RED;
                }
                break;
            default:
                iconId = MarkerFactory.TYPE_ICON_GREEN;
                break;
        }

        if (tracker.getLink() != null) {
            long startMillis = Activity_Main.parseStringDate(tracker.getLink().getStart());
            long finishMillis = Activity_Main.parseStringDate(tracker.getLink().getStop());
            long currentTime = System.currentTimeMillis();
            // A zero start or finish counts as an open bound. Example: start 0 and a finish
            // already past put the tracker out of range, so it is grey.
            boolean isInTimeRange = (finishMillis == 0 || currentTime <= finishMillis) && (startMillis == 0 || currentTime >= startMillis);
            if (!tracker.getLink().isValid() || !isInTimeRange) {
                iconId = MarkerFactory.TYPE_ICON_GREY;
            }
        }

        // A disabled tracker is grey whatever its model or link says.
        if (!tracker.isEnable()) {
            iconId = MarkerFactory.TYPE_ICON_GREY;
        }

        return iconId;
    }

    /**
     * Binds a choice card: the icon starts from the status style and may turn into SOS, text or
     * event. The selected state is read from preferences, not from curDevice.
     */
    private void bindChoice(TrackerListViewHolder holder, Tracker tracker) {
        String name = tracker.getTrackName();
        if (name == null || name.isEmpty()) {
            name = context.getString(R.string.signalling_without_name);
        }

        holder.nameText.setText(name);

        DeviceModel currentModel = null;
        for (DeviceModel model : models) {
            if (tracker.getCode().equals(model.getCode())) {
                currentModel = model;
                break;
            }
        }

        int iconId = getStatusIconStyle(tracker, currentModel);
        // Grey icons stay grey even with SOS or events, and SOS takes precedence over events.
        if (currentModel != null && iconId != MarkerFactory.TYPE_ICON_GREY) {
            if (currentModel.hasSos() && currentModel.getSos() == 1) {
                iconId = MarkerFactory.TYPE_ICON_SOS;
            } else if (currentModel.getWieventcode() != 1 && !currentModel.getEventsData(context).isEmpty()) {
                iconId = "customtext".equals(currentModel.getEventcode())
                        ? MarkerFactory.TYPE_ICON_TEXT
                        : MarkerFactory.TYPE_ICON_EVENT;
            }
        }

        if (markerFactory != null) {
            holder.icon.setImageResource(markerFactory.getIconById(tracker.getIconId(), iconId));
        }

        // The stored preference decides selection here, so setCurrentDevice alone does not move
        // this highlight.
        boolean selected = tracker.getCode().equals(preferences.getString("pref_current_multiple_device", ""));
        MaterialCardView materialCard = (MaterialCardView) holder.itemCard;
        materialCard.setSelected(selected);
        materialCard.setCardBackgroundColor(context.getResources().getColor(
                selected ? R.color.tracker_choice_selected_surface : R.color.tracker_choice_surface));
        materialCard.setStrokeColor(context.getResources().getColor(
                selected ? R.color.tracker_choice_selected_outline : R.color.tracker_choice_outline));

        // The selection mark is only shown on cards at least 300dp wide
        int cardWidth = materialCard.getWidth() > 0 ? materialCard.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        // Width is 0 before layout, so the screen width stands in. The 300dp threshold is
        // converted with the density; at density 2.0 the card must be at least 600 px.
        boolean showSelected = selected && cardWidth >= 300 * context.getResources().getDisplayMetrics().density;
        holder.selectedMark.setVisibility(showSelected ? View.VISIBLE : View.GONE);

        // The same text also feeds the card's accessibility description.
        String activity = activityText(currentModel);
        holder.infoText.setText(activity);
        materialCard.setContentDescription(context.getString(R.string.tracker_choice_accessibility, name, activity));
    }

    /**
     * Checks run in order. A result code of 0 with "S" means never received, even before the data
     * check. No model, or none of diff time, utc and latitude, means no data. A negative age from
     * TrackerActivityAge means unknown time.
     */
    private String activityText(DeviceModel model) {
        if (model != null && model.getResultCode() == 0 && "S".equalsIgnoreCase(model.getGpslbs())) {
            return context.getString(R.string.tracker_choice_never_received);
        }

        if (model == null || (!model.hasDiffTime() && !model.hasUtc() && !model.hasLatitude())) {
            return context.getString(R.string.tracker_choice_no_data);
        }

        // A missing diff time is passed as -1.
        long dataAge = TrackerActivityAge.seconds(model.hasDiffTime() ? model.getDiff_time() : -1L, receivedAtMillis, System.currentTimeMillis());
        if (dataAge < 0) {
            return context.getString(R.string.tracker_choice_unknown_time);
        }

        String age = TrackerActivityAge.format(context, dataAge);
        // "P" selects the last-ping wording; anything else uses last-data.
        int stringId = "P".equalsIgnoreCase(model.getGpslbs()) ? R.string.tracker_choice_last_ping : R.string.tracker_choice_last_data;
        return context.getString(stringId, age);
    }

    /**
     * Payloads are ignored and each row is bound in full, so live ticks recompute ages, icons and
     * highlights.
     */
    @Override
    public void onBindViewHolder(@NonNull TrackerListViewHolder holder, int position, @NonNull List<Object> payloads) {
        onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return trackers.size();
    }

    /**
     * Copies the data and rereads the receive time so ages count from the new fetch, then rebinds
     * the visible rows; the row list stays as it is.
     */
    public void setDeviceModel(ArrayList<DeviceModel> dataModels) {
        models = new ArrayList<>(dataModels);
        receivedAtMillis = preferences.getLong(POSITION_RECEIVED_AT, 0);
        refreshLiveRows();
    }


    @Override
    public int getItemViewType(int position) {
        // Device rows use ITEM_HOLDER only in selection mode.
        if (trackers.get(position).getItemType() == Tracker.ItemType.ITEM) {
            return maySelect ? ITEM_HOLDER : CHOICE_HOLDER;
        } else {
            return GROUP_HOLDER;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Called from the card and show-checkbox listeners set up in the holder, with the clicked
     * row's tracker and position.
     */
    public interface OnItemClickListener {
        void OnClick(Tracker object, int position);
    }

    /**
     * Inner class so its listeners can use the adapter's lists, flags and preferences. Fields stay
     * null when the inflated layout lacks that view.
     */
    public class TrackerListViewHolder extends RecyclerView.ViewHolder {

        private CardView itemCard;
        private ImageView dropImage;
        private ImageView icon, settingsButton;
        private ImageView selectedMark;
        private TextView nameText, modelText, imeiText, statusText, groupCaption, infoText;
        private MaterialCheckBox groupShowCheck;
        private CheckBox showCheck;
        private CardView groupLayout;

        public TrackerListViewHolder(@NonNull View itemView) {
            super(itemView);
            itemCard = itemView.findViewById(R.id.tracker_recycle);

            groupLayout = itemView.findViewById(R.id.group_title_card);
            dropImage = itemView.findViewById(R.id.dropdown_button);
            settingsButton = itemView.findViewById(R.id.settings_button);
            groupCaption = itemView.findViewById(R.id.group_name_text);

            nameText = itemView.findViewById(R.id.name_text);
            infoText = itemView.findViewById(R.id.info_text);
            modelText = itemView.findViewById(R.id.model_text);
            imeiText = itemView.findViewById(R.id.imei_text);
            statusText = itemView.findViewById(R.id.status_text);
            icon = itemView.findViewById(R.id.icon_image);
            selectedMark = itemView.findViewById(R.id.tracker_choice_selected);
            showCheck = itemView.findViewById(R.id.show_item_checkbox);
            groupShowCheck = itemView.findViewById(R.id.show_group_checkbox);

            if (groupLayout != null) {
                groupLayout.setOnClickListener(v -> {
                    // -1 is RecyclerView.NO_POSITION, given while the holder is being removed or
                    // not yet laid out.
                    if (getBindingAdapterPosition() == -1) {
                        return;
                    }

                    boolean toLastPosition = false;
                    if (trackers.get(getBindingAdapterPosition()).isExpanded()) {
                        // Collapsing walks backwards so each removal leaves unvisited indexes
                        // unchanged, and notifies each row separately. The header's position stays
                        // valid because its children come after it.
                        for (int i = trackers.size() - 1; i >= 0; i--) {
                            if (trackers.get(i).getItemType() == Tracker.ItemType.ITEM &&
                                    trackers.get(i).getParentId() == trackers.get(getBindingAdapterPosition()).getId()) {
                                trackers.remove(i);
                                notifyItemRemoved(i);
                            }
                        }
                        trackers.get(getBindingAdapterPosition()).setExpanded(false);
                        dropImage.setImageResource(R.drawable.ic_arrow_drop_down);
                    } else {
                        trackers.get(getBindingAdapterPosition()).setExpanded(true);
                        dropImage.setImageResource(R.drawable.ic_arrow_drop_up);
                        // When the header was the last row, the list scrolls to the end afterwards
                        // so the new children are visible.
                        if (getBindingAdapterPosition() == getItemCount() - 1)
                            toLastPosition = true;

                        // Children are inserted right after the header in loadedTrackers order,
                        // one notify per row, instead of rebuilding the whole list.
                        int position = getBindingAdapterPosition();
                        for (Tracker tracker : loadedTrackers) {
                            if (tracker.getParentId() == trackers.get(getBindingAdapterPosition()).getId()) {
                                if (tracker.getItemType() == Tracker.ItemType.ITEM) {
                                    ++position;
                                    trackers.add(position, tracker);
                                    notifyItemInserted(position);
                                }
                            }
                        }
                        if (toLastPosition) {
                            recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                        }
                    }

                    // Saves the flag under the group name; commit writes synchronously, so the
                    // state survives a restart.
                    expandedGroup.put(trackers.get(getBindingAdapterPosition()).getTrackName(), trackers.get(getBindingAdapterPosition()).isExpanded());
                    preferences.edit().putString("expanded_groups", new Gson().toJson(expandedGroup)).commit();
                });
            }

            if (itemCard != null) {
                // One listener serves all rows whose layout has this card; taps on a row being
                // removed are ignored.
                itemCard.setOnClickListener(v -> {
                    if (listener != null && getBindingAdapterPosition() != -1) {
                        int position = getBindingAdapterPosition();

                        // In selection mode a card tap flips the shown flag and syncs the checkbox
                        // before the listener runs.
                        if (maySelect) {
                            trackers.get(position).setShown(!trackers.get(position).isShown());
                            if (showCheck != null) {
                                showCheck.setChecked(trackers.get(position).isShown());
                            }
                        }

                        listener.OnClick(trackers.get(position), position);
                    }
                });
            }

            // Attached only when the holder is created in selection mode. The box has already
            // toggled its own check mark, so only the model flag is flipped here.
            if (maySelect && showCheck != null) {
                showCheck.setOnClickListener(v -> {
                    if (listener != null && getBindingAdapterPosition() != -1) {
                        int position = getBindingAdapterPosition();
                        trackers.get(position).setShown(!trackers.get(position).isShown());
                        listener.OnClick(trackers.get(position), position);
                    }
                });
            }

        }
    }

    /**
     * Returns the visible list itself, not a copy, so changes made by the caller show in the rows.
     */
    public ArrayList<Tracker> getTrackers() {
        return trackers;
    }

}
