/*
 * Holds one file to upload with its progress and the playlist and tag names sent with it, as
 * public mutable fields; the upload manager writes progress in place.
 */
package com.galtario.iblib.upload;

public class UploadItem {
        public String filePath;
        public Integer progress;
        public String playlistName;
        public String tagName;

    public UploadItem(String filePath, Integer progress, String playlistName, String tagName) {
        this.filePath = filePath;
        this.progress = progress;
        this.playlistName = playlistName;
        this.tagName = tagName;
    }
}
