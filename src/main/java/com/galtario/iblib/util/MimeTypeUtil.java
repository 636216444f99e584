/*
 * Maps a detected MIME type string to the type name used on Android and to a short display name,
 * using a fixed list filled in the static block. Both lookups scan the list in order with exact,
 * case-sensitive equals, so the first matching row wins. The two differ only when nothing matches.
 */
package com.galtario.iblib.util;

import java.util.ArrayList;
import java.util.List;

public class MimeTypeUtil {

    /**
     * A table row whose detected string is the lookup key. Several rows share the same android and
     * display values; audio/x-flac and audio/flac both give audio/flac and flac.
     */
    public static class MimeType {
        public MimeType(String detected, String android, String display) {
            this.detected = detected;
            this.android = android;
            this.display = display;
        }

        public String detected;
        public String android;
        public String display;
    }

    /**
     * The list is public and mutable, so rows added to it at runtime are also searched.
     */
    public static List<MimeType> mimeTypes = new ArrayList<>();

    static
    {
        mimeTypes.add(new MimeType("audio/x-flac", "audio/flac", "flac"));
        mimeTypes.add(new MimeType("audio/flac", "audio/flac", "flac"));
        mimeTypes.add(new MimeType("audio/mpeg", "audio/mpeg", "mp3"));
        mimeTypes.add(new MimeType("audio/mpeg3", "audio/mpeg", "mp3"));
        mimeTypes.add(new MimeType("audio/x-wav", "audio/x-wav", "wav"));
        mimeTypes.add(new MimeType("audio/mp4", "audio/mp4", "mp4"));
        mimeTypes.add(new MimeType("audio/ogg", "audio/ogg", "ogg"));
        mimeTypes.add(new MimeType("audio/amr", "audio/amr", "amr"));
        // aac combine
        mimeTypes.add(new MimeType("audio/aac", "audio/mp4a-latm", "mp4a"));
        mimeTypes.add(new MimeType("audio/x-aac", "audio/mp4a-latm", "mp4a"));
        mimeTypes.add(new MimeType("audio/mp3", "audio/mpeg", "mpeg"));
        mimeTypes.add(new MimeType("audio/midi", "audio/midi", "midi"));
        mimeTypes.add(new MimeType("audio/wav", "audio/x-wav", "wav"));
        mimeTypes.add(new MimeType("audio/3gpp", "audio/3gpp", "3gpp"));
        mimeTypes.add(new MimeType("audio/x-mpeg", "audio/mpeg", "mpeg"));
        // aacv2 combine
        mimeTypes.add(new MimeType("audio/mp4a-latm", "audio/mp4a-latm", "mp4a"));
        mimeTypes.add(new MimeType("audio/x-mp4a-latm", "audio/mp4a-latm", "mp4a"));
        // aiff combine
        mimeTypes.add(new MimeType("audio/x-aiff", "audio/x-aiff", "aiff"));
        mimeTypes.add(new MimeType("audio/aiff", "audio/x-aiff", "aiff"));
        // Rows from here on use bare names with no audio/ prefix, so they match only a detected
        // string given in that same bare form.
        mimeTypes.add(new MimeType("x-ape", "x-ape", "ape"));
        mimeTypes.add(new MimeType("x-flv", "x-flv", "flv"));
        mimeTypes.add(new MimeType("x-hx-aac-adif", "x-hx-aac-adif", "hx aac adif"));
        mimeTypes.add(new MimeType("x-mod", "x-mod", "mod"));
        mimeTypes.add(new MimeType("x-pn-realaudio", "x-pn-realaudio", "pn realaudio"));
        mimeTypes.add(new MimeType("x-m4a", "x-m4a", "m4a"));
        mimeTypes.add(new MimeType("x-matroska", "x-matroska", "matroska"));
        mimeTypes.add(new MimeType("x-msvideo", "x-msvideo", "msvideo"));
        mimeTypes.add(new MimeType("x-musepack", "x-musepack", "musepack"));
        mimeTypes.add(new MimeType("x-m4v", "x-m4v", "m4v"));
        mimeTypes.add(new MimeType("quicktime", "quicktime", "quicktime"));
        mimeTypes.add(new MimeType("vnd.dolby.dd-raw", "vnd.dolby.dd-raw", "vnd.dolby.dd raw"));
        mimeTypes.add(new MimeType("webm", "webm", "webm"));
        mimeTypes.add(new MimeType("wma", "wma", "wma"));
    }

    public static String getAndroid(String detected) {
        // Returns null for any detected type not in the list, including null.
        for (int i = 0; i < mimeTypes.size(); i++) {
            if (mimeTypes.get(i).detected.equals(detected)) {
                return mimeTypes.get(i).android;
            }
        }

        return null;
    }

    public static String getDisplay(String detected) {
        for (int i = 0; i < mimeTypes.size(); i++) {
            if (mimeTypes.get(i).detected.equals(detected)) {
                return mimeTypes.get(i).display;
            }
        }

        // Unlike getAndroid, an unknown type falls back to the detected string itself, so the
        // result is null only when detected was null.
        return detected;
    }
}
