/*
 * Holds one tracker or group row as mutable fields with getters and setters; the editor keeps two
 * of them, an edited one and a loaded one, and compares them field by field. String fields start
 * as empty strings and the friends list as an empty list, so a fresh object can be compared with
 * equals without null checks. The icon id, view time, sort and speed coefficient start at 1,
 * enable and visible start true, and link starts null. The friends setter stores a copy of the
 * given list, while the getter hands out the live one.
 */
package com.app.rtt.deivcefragments;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the tracker lists: a tracker (ITEM) or a group header (GROUP). An item keeps its
 * group in parentId; a group keeps its own id in id and its caption in trackName. The fields are
 * those of the device list answer (Commons.DeviceInfo extends this class), so they are copied one
 * to one. Gson writes and reads it as the editor's result.
 */
public class Tracker {

    public enum ItemType {ITEM, GROUP}

    private int id;
    /**
     * 0 is the default group: the main page puts id 0 first in its group list and falls back to it
     * when the stored id is not in that list.
     */
    private int parentId;
    /**
     * Defaults to ITEM, so a row becomes a group header only through setItemType.
     */
    private ItemType itemType = ItemType.ITEM;
    private boolean expanded;
    private String code = "";
    private String trackName = "";
    private String model = "";
    private int modelId;
    private String imei = "";
    private String username = "";
    private String phone = "";
    /**
     * Numbers that get the tracker's SMS; the main page edits them as one comma-separated text and
     * splits it back into this list.
     */
    private List<String> friends = new ArrayList<>();
    private String date = "";
    /**
     * The main page offers icons 0 to 9 and clamps any other value when displaying it, e.g. 12
     * shows as 9; the stored value is not changed by that.
     */
    private int iconId = 1;
    private boolean shown;
    private boolean enable = true;
    private boolean visible = true;
    private int testDrive;
    /**
     * Stays null until setLink is called.
     */
    private TrackerLinkFragment.Link link;
    /**
     * Matched by id against the app's server list on the main page; an id that matches no server
     * leaves the server spinner on its current item.
     */
    private int serverId;
    // Track corrections: time and distance filters, speed coefficient (1 = none)
    private float kTime;
    private int kDist;
    private float kSpeed = 1;
    private int viewTime = 1;
    private int sortTrack = 1;
    // Retransmission target
    private String rProtocol = "";
    private String rHost = "";
    private String rPort = "";
    private String rImei = "";
    private String memo = "";
    private String sim1Num = "";
    private String sim1Desc = "";
    private String sim2Num = "";
    private String sim2Desc = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getParentId() { return parentId; }
    public void setParentId(int parentId) { this.parentId = parentId; }
    public ItemType getItemType() { return itemType; }
    public void setItemType(ItemType itemType) { this.itemType = itemType; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getTrackName() { return trackName; }
    public void setTrackName(String trackName) { this.trackName = trackName; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public int getModelId() { return modelId; }
    public void setModelId(int modelId) { this.modelId = modelId; } // The editor's model choice
    public String getImei() { return imei; }
    public void setImei(String imei) { this.imei = imei; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    /**
     * Returns the stored list itself, so changes made through it alter this object; the main page
     * compares two of these lists with equals, element by element in order.
     */
    public List<String> getFriends() { return friends; }
    /**
     * Copies the argument, so later changes to the caller's list, such as the edited tracker's, do
     * not reach this object; a null argument throws NullPointerException.
     */
    public void setFriends(List<String> friends) { this.friends = new ArrayList<>(friends); }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public int getIconId() { return iconId; }
    public void setIconId(int iconId) { this.iconId = iconId; }
    public boolean isShown() { return shown; }
    public void setShown(boolean shown) { this.shown = shown; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public int getTestDrive() { return testDrive; }
    public void setTestDrive(int testDrive) { this.testDrive = testDrive; }
    public TrackerLinkFragment.Link getLink() { return link; }
    public void setLink(TrackerLinkFragment.Link link) { this.link = link; }
    public int getServerId() { return serverId; }
    public void setServerId(int serverId) { this.serverId = serverId; }
    public float getkTime() { return kTime; }
    public void setkTime(float kTime) { this.kTime = kTime; }
    public int getkDist() { return kDist; }
    public void setkDist(int kDist) { this.kDist = kDist; }
    public float getkSpeed() { return kSpeed; }
    public void setkSpeed(float kSpeed) { this.kSpeed = kSpeed; }
    public int getViewTime() { return viewTime; }
    public void setViewTime(int viewTime) { this.viewTime = viewTime; }
    public int getSortTrack() { return sortTrack; }
    public void setSortTrack(int sortTrack) { this.sortTrack = sortTrack; }
    public String getrProtocol() { return rProtocol; }
    public void setrProtocol(String rProtocol) { this.rProtocol = rProtocol; }
    public String getrHost() { return rHost; }
    public void setrHost(String rHost) { this.rHost = rHost; }
    public String getrPort() { return rPort; }
    public void setrPort(String rPort) { this.rPort = rPort; }
    public String getrImei() { return rImei; }
    public void setrImei(String rImei) { this.rImei = rImei; }
    public String getMemo() { return memo; }
    public void setMemo(String memo) { this.memo = memo; }
    public String getSim1Num() { return sim1Num; }
    public void setSim1Num(String sim1Num) { this.sim1Num = sim1Num; }
    public String getSim1Desc() { return sim1Desc; }
    public void setSim1Desc(String sim1Desc) { this.sim1Desc = sim1Desc; }
    public String getSim2Num() { return sim2Num; }
    public void setSim2Num(String sim2Num) { this.sim2Num = sim2Num; }
    public String getSim2Desc() { return sim2Desc; }
    public void setSim2Desc(String sim2Desc) { this.sim2Desc = sim2Desc; }
}
