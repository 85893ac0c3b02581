/*
 * Small stand-in for the Android-FileBrowser library's Operations, written for this project (the
 * library is served by no registry here). The one shared instance holds the filter that
 * FolderChooser lists with.
 */
package com.aditya.filebrowser.fileoperations;

import android.content.Context;

import com.aditya.filebrowser.Constants;

public class Operations {
    private static Operations instance;
    private Constants.FILTER_OPTIONS mCurrentFilterOption = Constants.FILTER_OPTIONS.ALL;

    private Operations() {
    }

    public static synchronized Operations getInstance(Context context) {
        if (instance == null) {
            instance = new Operations();
        }
        return instance;
    }

    public Constants.FILTER_OPTIONS getmCurrentFilterOption() {
        return mCurrentFilterOption;
    }

    public void setmCurrentFilterOption(Constants.FILTER_OPTIONS option) {
        mCurrentFilterOption = option;
    }
}
