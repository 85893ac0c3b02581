package com.app.rtt.traffic;

import java.io.File;

/** File helpers of the traffic layer. */
public class Algorithms {

    /** Deletes what the folder holds (the traffic tile cache), sub-folders included. */
    public static void removeAllFiles(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) removeAllFiles(file);
            file.delete();
        }
    }
}
