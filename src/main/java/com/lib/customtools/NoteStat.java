package com.lib.customtools;

/** How often and when a server note was last shown; kept as JSON in "notes_list". */
public class NoteStat {

    private final int id;
    private int showCount;
    private long lastShowTime;

    public NoteStat(int id, int showCount, long lastShowTime) {
        this.id = id;
        this.showCount = showCount;
        this.lastShowTime = lastShowTime;
    }

    public int getId() { return id; }

    public int getShowCount() { return showCount; }

    public long getLastShowTime() { return lastShowTime; }

    public void incrementShowCount() { showCount++; }

    public void setNow() { lastShowTime = System.currentTimeMillis(); }
}
