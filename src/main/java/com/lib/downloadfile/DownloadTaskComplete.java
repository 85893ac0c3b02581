package com.lib.downloadfile;

/** Told when a download ends: 1 finished, 2 dropped. */
public interface DownloadTaskComplete {
    void download_process_finish(int result);
}
