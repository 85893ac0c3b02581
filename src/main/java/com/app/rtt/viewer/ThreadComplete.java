package com.app.rtt.viewer;

/**
 * Called when a background task has finished, with the task's raw answer.
 */
public interface ThreadComplete {
    void processFinish(String output);
}
