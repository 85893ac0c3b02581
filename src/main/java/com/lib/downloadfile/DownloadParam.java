package com.lib.downloadfile;

/** One file to download: its URL and the folder it goes to. */
public class DownloadParam {

    private String url;
    private String folder;

    public void set_url(String url) { this.url = url; }

    public void set_folder(String folder) { this.folder = folder; }
}
