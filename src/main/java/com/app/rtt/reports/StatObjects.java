package com.app.rtt.reports;

import java.util.ArrayList;

/**
 * The stationary objects answer: its result code (1000 when it holds the list) and the objects.
 */
public class StatObjects {

    private final int result;
    private final ArrayList<StatObject> list;

    public StatObjects(int result, ArrayList<StatObject> list) {
        this.result = result;
        this.list = list;
    }

    public int getResult() {
        return result;
    }

    public ArrayList<StatObject> getList() {
        return list;
    }
}
