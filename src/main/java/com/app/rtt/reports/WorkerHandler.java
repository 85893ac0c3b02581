package com.app.rtt.reports;

/**
 * Tells the report worker whether the report screen is in the foreground (1) or paused (2); the
 * application keeps one. While it is not in the foreground, a finished report is announced by a
 * notification.
 */
public class WorkerHandler {

    private volatile int state;

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
