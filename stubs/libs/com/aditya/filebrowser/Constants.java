/*
 * Small stand-in for the Android-FileBrowser library's Constants, written for this project (the
 * library is served by no registry here). The selection mode and filter options its callers pass.
 */
package com.aditya.filebrowser;

public class Constants {
    public enum SELECTION_MODES { SINGLE_SELECTION }

    /** ALL lists folders and files (files only for orientation), FOLDER lists folders alone. */
    public enum FILTER_OPTIONS { ALL, FOLDER }
}
