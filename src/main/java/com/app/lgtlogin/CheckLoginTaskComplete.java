package com.app.lgtlogin;

/**
 * Called on the main thread when a login or account request of com.lib.constants.Connection has
 * finished, with the server's raw answer, or null when no answer came.
 */
public interface CheckLoginTaskComplete {
    void checkLoginProcessFinish(String response);
}
