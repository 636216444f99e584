package com.galtario.iblib.streamingBuffer.hls;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Represents a playlist in the context of HTTP Live Streaming (HLS).
 * This class can parse and represent both Master Playlists and Media Playlists.
 */
public class Playlist {
    /**
     * Tag passed to the application log for this class's network and player messages.
     */
    public static final String TAG = "HlsPlaylist";
    /**
     * In milliseconds, and applied to both the connect and the read timeout in load().
     */
    public static int SERVER_CONNECTION_TIMEOUT = 60 * 1000; // 60s
    private final String content;
    private boolean isMaster = false;

    // Media Playlist Tags
    private Integer version = null;
    private Integer targetDuration = null;
    private int mediaSequence = 0;
    private final List<Segment> segments = new ArrayList<>();
    private Integer discontinuitySequence = null;
    private String playlistType = null; // VOD, LIVE, EVENT
    private boolean endList = false;

    private final Map<String, List<String>> rawTags = new HashMap<>();
    private long sampleCount = 0;

    /**
     * Parses local playlist content.
     *
     * @param content The string content of the playlist file.
     *
     * @throws Exception if the playlist format is invalid.
     */
    public Playlist(String content) throws Exception {
        // Null becomes "", so parse() fails with the #EXTM3U error. Trimming lets leading blank
        // lines or spaces before the header pass.
        this.content = (content != null) ? content.trim() : "";
        parse();
    }

    /**
     * @return The trimmed playlist content this playlist was parsed from.
     */
    public String getContext() {
        return content;
    }

    /**
     * Returns true if this is a master playlist.
     */
    public boolean isMasterPlaylist() {
        return isMaster;
    }

    /**
     * @return The M3U version of the playlist.
     */
    public Optional<Integer> getVersion() {
        return Optional.ofNullable(version);
    }

    /**
     * @return The target duration of segments in seconds.
     */
    public Optional<Integer> getTargetDuration() {
        return Optional.ofNullable(targetDuration);
    }

    /**
     * @return The media sequence number of the first segment.
     */
    public int getMediaSequence() {
        return mediaSequence;
    }

    /**
     * @return A list of media segments.
     */
    public List<Segment> getSegments() {
        // A copy, so callers cannot add or remove parsed segments.
        return new ArrayList<>(segments);
    }

    /**
     * @return The total number of samples in the playlist
     */
    public long getSampleCount() {
        return sampleCount;
    }

    /**
     * @return The discontinuity sequence number.
     */
    public Optional<Integer> getDiscontinuitySequence() {
        return Optional.ofNullable(discontinuitySequence);
    }

    /**
     * @return The playlist type (VOD, LIVE, EVENT).
     */
    public Optional<String> getPlaylistType() {
        return Optional.ofNullable(playlistType);
    }

    /**
     * @return True if the playlist is ended with #EXT-X-ENDLIST.
     */
    public boolean hasEndList() {
        return endList;
    }

    /**
     * Retrieves the list of values for a given tag. This is useful for getting raw tag
     * values or unknown tags.
     *
     * @param tag The tag to get values for (e.g., "#EXT-X-KEY").
     *
     * @return A list of strings representing the tag's values, or an empty list.
     */
    public List<String> getRawTagValues(String tag) {
        // When the tag exists this is the stored list itself, so changes to it show in later
        // calls. A missing tag gives a new empty list.
        return rawTags.getOrDefault(tag, new ArrayList<>());
    }

    /**
     * Returns the raw map of all parsed tags and their values.
     *
     * @return A map of the tags.
     */
    public Map<String, List<String>> getAllRawTags() {
        // Only the map is copied; the value lists are still shared with this playlist.
        return new HashMap<>(rawTags);
    }

    /**
     * Pairs the n-th URI line with the n-th #EXT-X-STREAM-INF, in file order. Each Variant fetches
     * its own playlist over the network, so this blocks, and the first failing variant throws.
     */
    public List<Variant> getVariants() throws Exception {

        List<Variant> result = new ArrayList<>();

        List<String> variantUrls = this.getRawTagValues("#MASTER-PLAYLIST-URI");
        List<String> variantInfos = this.getRawTagValues("#EXT-X-STREAM-INF");

        for (int i = 0; i < variantUrls.size(); i++) {
            Variant variant = new Variant(variantUrls.get(i), variantInfos.get(i));
            result.add(variant);
        }

        return result;
    }

    /**
     * Loads and parses a playlist from a URL.
     *
     * @param playlistUrl The URL of the playlist file.
     *
     * @throws Exception if there is an error fetching or parsing the playlist.
     */
    public static Playlist load(URL playlistUrl) throws Exception {

        HttpURLConnection connection = (HttpURLConnection) playlistUrl.openConnection();
        connection.setConnectTimeout(SERVER_CONNECTION_TIMEOUT);
        connection.setReadTimeout(SERVER_CONNECTION_TIMEOUT);
        connection.setRequestMethod("GET");

        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            int responseCode = connection.getResponseCode();

            // Error checking
            if (responseCode == 416) {
                throw new Exception("Error requesting range (" + responseCode + ")");
            } else if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_PARTIAL)) {
                throw new Exception("Error connecting to server (" + responseCode + ")");
            }

            // Get the response body
            InputStream inputStream = connection.getInputStream();
            // The body is decoded as UTF-8 and rejoined with "\n", so CRLF line ends arrive as LF.
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } finally {
            // Close connection once complete
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                Application.log().addNetwork(TAG, "Unable to close connection: " + ex.getMessage(), DebugLogLevel.ERROR);
            }
            connection.disconnect();
        }

        return new Playlist(builder.toString());
    }

    private void parse() throws Exception {

        // Accepts both LF and CRLF line endings.
        String[] lines = content.split("\\r?\\n");

        // Content is already trimmed, so lines[0] is the first non-blank line. Empty content
        // splits to [""] and fails here.
        if ((lines.length == 0) || !lines[0].trim().equals("#EXTM3U")) {
            throw new Exception("Playlist must start with #EXTM3U");
        }
        // Recorded once here; the loop skips every #EXTM3U line so it is not added twice.
        addRawTag("#EXTM3U", ""); // always add this

        // Pending state for the next URI line: #EXTINF sets the duration and #EXT-X-DISCONTINUITY
        // sets the flag. Both reset once a segment is built.
        Double nextSegmentDuration = null;
        boolean nextSegmentHasDiscontinuity = false;

        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            // Known tags are matched by prefix before the generic split. A value that fails to
            // parse is logged and keeps the field's previous value, and no raw tag is added for
            // it.
            if (line.startsWith("#EXT")) {

                if (line.startsWith("#EXTM3U")) {
                    // header already recorded above
                }
                else if (line.startsWith("#EXT-X-VERSION:")) {
                    try {
                        // parseInt does not trim, so "#EXT-X-VERSION: 3" with a space fails and is
                        // only logged.
                        version = Integer.parseInt(line.substring("#EXT-X-VERSION:".length()));
                        addRawTag("#EXT-X-VERSION", String.valueOf(version));
                    } catch (Exception e) {
                        Application.log().addPlayer(TAG, "Warning: Could not parse version: " + line, DebugLogLevel.WARN);
                    }
                }
                else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    try {
                        targetDuration = Integer.parseInt(line.substring("#EXT-X-TARGETDURATION:".length()));
                        addRawTag("#EXT-X-TARGETDURATION", String.valueOf(targetDuration));
                    } catch (Exception e) {
                        Application.log().addPlayer(TAG, "Warning: Could not parse target duration: " + line, DebugLogLevel.WARN);
                    }
                }
                else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    try {
                        mediaSequence = Integer.parseInt(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()));
                        addRawTag("#EXT-X-MEDIA-SEQUENCE", String.valueOf(mediaSequence));
                    } catch (Exception e) {
                        Application.log().addPlayer(TAG, "Warning: Could not parse media sequence: " + line, DebugLogLevel.WARN);
                    }
                }
                else if (line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:")) {
                    try {
                        discontinuitySequence = Integer.parseInt(line.substring("#EXT-X-DISCONTINUITY-SEQUENCE:".length()));
                        addRawTag("#EXT-X-DISCONTINUITY-SEQUENCE", String.valueOf(discontinuitySequence));
                    } catch (Exception e) {
                        Application.log().addPlayer(TAG, "Warning: Could not parse discontinuity sequence: " + line, DebugLogLevel.WARN);
                    }
                }
                else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                    try {
                        // Stored upper-cased, so "vod" appears as "VOD" in both the field and the
                        // raw tag.
                        playlistType = line.substring("#EXT-X-PLAYLIST-TYPE:".length()).toUpperCase();
                        addRawTag("#EXT-X-PLAYLIST-TYPE", playlistType);
                    } catch (Exception e) {
                        Application.log().addPlayer(TAG, "Warning: Could not parse playlist type: " + line, DebugLogLevel.WARN);
                    }
                }
                else if (line.startsWith("#EXTINF:")) {
                    try {
                        String extInfValue = line.substring("#EXTINF:".length());
                        // Limit 2 keeps commas in the title: "10.5,My, Song" gives a duration of
                        // 10.5. The title survives only in the raw #EXTINF value.
                        String[] parts = extInfValue.split(",", 2);
                        nextSegmentDuration = Double.parseDouble(parts[0]);
                        addRawTag("#EXTINF", extInfValue);
                    } catch (Exception e) {
                        Application.log().addPlayer(TAG, "Warning: Could not parse EXTINF: " + line, DebugLogLevel.WARN);
                        // Clearing the duration means the next URI is not made a segment. It is
                        // either warned about or taken as a master URI.
                        nextSegmentDuration = null;
                    }
                }
                else if (line.equals("#EXT-X-DISCONTINUITY")) {
                    addRawTag("#EXT-X-DISCONTINUITY", "");
                    nextSegmentHasDiscontinuity = true;
                }
                else if (line.equals("#EXT-X-ENDLIST")) {
                    endList = true;
                    addRawTag("#EXT-X-ENDLIST", "");
                }
                else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    // Any STREAM-INF marks the playlist as master. From then on, URI lines with no
                    // pending #EXTINF are collected as variant URIs.
                    isMaster = true;
                    try {
                        addRawTag("#EXT-X-STREAM-INF", line.substring("#EXT-X-STREAM-INF:".length())
                        );
                    } catch (Exception e) {
                        addRawTag("#EXT-X-STREAM-INF","");
                    }
                }
                else if (line.startsWith("#EXT-X-IBROADCAST-SAMPLECOUNT:")) {
                    try {
                        // Not stored in rawTags. It stays 0 when the tag is absent or not a
                        // number.
                        sampleCount = Long.parseLong(line.substring("#EXT-X-IBROADCAST-SAMPLECOUNT:".length()));
                    } catch (Exception e) {
                        Application.log().addPlayer(TAG, "Unable to load samplecount in HLS playlist: " + e.getMessage(), DebugLogLevel.ERROR);
                    }
                }
                else {
                    String[] parts = line.split(":", 2);
                    String tagName = parts[0];
                    String tagValue = parts.length > 1 ? parts[1] : "";
                    addRawTag(tagName, tagValue);
                }
            } else if (line.startsWith("#")) {
                // Plain comment lines are stored with the same tag/value split.
                String[] parts = line.split(":", 2);
                String tagName = parts[0];
                String tagValue = parts.length > 1 ? parts[1] : "";
                addRawTag(tagName, tagValue);

            } else {
                // A URI becomes a segment only after a valid #EXTINF. A pending discontinuity
                // attaches to this segment.
                if (nextSegmentDuration != null) {
                    segments.add(new Segment(nextSegmentDuration, line, nextSegmentHasDiscontinuity));

                    nextSegmentDuration = null;
                    nextSegmentHasDiscontinuity = false;

                } else if (isMaster) {
                    // "#MASTER-PLAYLIST-URI" is a local key and never appears in playlist text.
                    // getVariants() reads it.
                    addRawTag("#MASTER-PLAYLIST-URI", line);  // this and the ext-x-stream-inf get matched up afterwards

                } else {
                    Application.log().addPlayer(TAG, "Warning: Found URI line without preceding #EXTINF: " + line, DebugLogLevel.WARN);
                }
            }
        }

        // An #EXTINF with no URI after it is dropped, and no segment is created.
        if (nextSegmentDuration != null) {
            Application.log().addPlayer(TAG, "Warning: Playlist ended after #EXTINF tag without a corresponding URI.", DebugLogLevel.WARN);
        }
    }

    private void addRawTag(String tag, String value) {
        // Repeated tags accumulate their values in file order.
        rawTags.computeIfAbsent(tag, k -> new ArrayList<>()).add(value);
    }

}
