package com.lib.customtools.retrofits;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An operator: a login of the account with its own password, a period of access, chat and
 * no-track flags and the trackers it sees. Goes to and from JSON with Gson; id is the platform's,
 * kept through an edit. A password is never sent back: passwordInstalled says whether one is set.
 */
public class Operator {

    private int id;
    private String name = "";
    private String password = "";
    private boolean passwordInstalled;
    private boolean resetPassword;
    private String start = "0000-00-00 00:00";
    private String stop = "0000-00-00 00:00";
    private int chat;
    private int notrack;
    private ArrayList<OperatorTracker> list = new ArrayList<>();

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public boolean isPasswordInstalled() { return passwordInstalled; }

    public void setResetPassword(boolean resetPassword) { this.resetPassword = resetPassword; }

    public String getStart() { return start; }

    public void setStart(String start) { this.start = start; }

    public String getStop() { return stop; }

    public void setStop(String stop) { this.stop = stop; }

    public int getChat() { return chat; }

    public void setChat(int chat) { this.chat = chat; }

    public int getNotrack() { return notrack; }

    public void setNotrack(int notrack) { this.notrack = notrack; }

    public ArrayList<OperatorTracker> getList() { return list; }

    public int getTrackersCount() { return list.size(); }

    public boolean isTrackerAssigned(String imei) {
        for (OperatorTracker tracker : list)
            if (tracker.getImei().equals(imei)) return true;
        return false;
    }

    public void removeTracker(String imei) {
        for (Iterator<OperatorTracker> it = list.iterator(); it.hasNext(); )
            if (it.next().getImei().equals(imei)) it.remove();
    }

    /** Whether other holds the same trackers as this operator, in any order. */
    public boolean compareList(List<OperatorTracker> other) {
        Set<String> mine = new HashSet<>();
        for (OperatorTracker tracker : list) mine.add(tracker.getImei());
        Set<String> theirs = new HashSet<>();
        for (OperatorTracker tracker : other) theirs.add(tracker.getImei());
        return mine.equals(theirs);
    }
}
