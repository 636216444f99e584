/*
 * Describes one variant stream of a master playlist: its URL, its BANDWIDTH attribute and the
 * media playlist fetched from that URL while the object is built.
 */
package com.galtario.iblib.streamingBuffer.hls;

import java.net.URL;

public class Variant {

    private String url;
    private int bandwidth;
    private Playlist playlist;
    private boolean isEndlist = false;

    public Variant(String variantUrl, String info) throws Exception {

        this.url = variantUrl;

        String[] p = info.split(",");

        for (String s: p) {
            if (s.startsWith("BANDWIDTH")) {
                // A piece such as "BANDWIDTH=800000" yields 800000; a non-numeric value throws out
                // of the constructor.
                this.bandwidth = Integer.parseInt(s.split("=")[1]);
            }
        }

        // Blocking download; a fetch or parse failure propagates, so no Variant is built.
        this.playlist = Playlist.load(new URL(variantUrl));

        if (this.playlist.getAllRawTags().containsKey("#EXT-X-ENDLIST")) {
            this.isEndlist = true;
        }
    }

    public String getUrl() {
        return this.url;
    }

    public int getBandwidth() {
        return this.bandwidth;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public boolean isEndlist() {
        return this.isEndlist;
    }
}
