package com.lib.constants;

/**
 * The login and registration screens' name for com.app.rtt.viewer.InsetsHelper, which does the
 * work (including setStatusBarsColor(Window, int appTheme)).
 */
public class InsetsHelper extends com.app.rtt.viewer.InsetsHelper {
}
