package com.galtario.tasks;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;

/**
 * Reads the VBR flag, bit rate and sample rate of an audio file. MP3s go through jaudiotagger;
 * other formats use the MediaExtractor format of the first track.
 */
public class GetTrackEncodingDetails extends AsyncExecutor {

    public static String TAG = "GetTrackEncodingDetails";

    private GetTrackEncodingDetailsListener listener;

    // USE THIS PATH FOR GETTING ENCODING DETAILS
    private final String trackPath;

    /**
     * Starts true, so a null path or a file with no tracks reports success with isVBR false and
     * zero rates.
     */
    private boolean success = true;

    private boolean isVBR;
    private long bitRate;
    private int sampleRate;
    private boolean isMP3 = false;


    /**
     * Constructor passes in the filepath that is used in the extraction
     * @param trackPath the location of the file
     * @param listener  callback once the data extraction and analysing is complete
     */
    public GetTrackEncodingDetails(String trackPath, GetTrackEncodingDetailsListener listener) {
        this.listener = listener;
        this.trackPath = trackPath;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();

        if (trackPath != null) {
            // The File is used only by AudioFileIO in the MP3 branch.
            File file = new File(trackPath);
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(trackPath);

                if (extractor.getTrackCount() > 0) {
                    // Only track 0 is inspected.
                    MediaFormat format = extractor.getTrackFormat(0);
                    if (format != null) {
                        String mime = format.getString(MediaFormat.KEY_MIME);

                        if (mime != null && mime.equals(MediaFormat.MIMETYPE_AUDIO_MPEG)) {
                            isMP3 = true;

                            // Try to get VBR info on MP3s
                            try {
                                // If this read fails, isMP3 stays true but success is set to
                                // false.
                                AudioFile f = AudioFileIO.read(file);
                                isVBR = f.getAudioHeader().isVariableBitRate();
                                bitRate = f.getAudioHeader().getBitRateAsNumber();
                                sampleRate = f.getAudioHeader().getSampleRateAsNumber();
                                Application.log().addGeneral(TAG, "Got track encoding VBR: " + isVBR + " bitrate: " + bitRate + " sampleRate: " + sampleRate, DebugLogLevel.INFO);
                            } catch (Exception e) {
                                Application.log().addGeneral(TAG, "Error extracting encoding details (AudioFileIO) " + trackPath + " : " + e.getMessage(), DebugLogLevel.ERROR);
                                success = false;
                            }

                        } else {
                            isVBR = false;
                            // For non-MP3 files bitRate holds the bits-per-sample value, for
                            // example 16, not bits per second. getInteger throws when the key is
                            // absent, and the outer catch then sets success to false.
                            bitRate = format.getInteger("bits-per-sample");
                            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            Application.log().addGeneral(TAG, "Got track encoding VBR: " + isVBR + " bitrate: " + bitRate + " sampleRate: " + sampleRate, DebugLogLevel.INFO);
                        }
                    } else {
                        Application.log().addGeneral(TAG, "Unable to load MediaFormat", DebugLogLevel.ERROR);
                        success = false;
                    }
                }
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Error extracting encoding details (MediaExtractor)" + trackPath + " : " + e.getMessage(), DebugLogLevel.ERROR);
                success = false;
            } finally {
                extractor.release();
            }
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            listener.onComplete(success, isVBR, bitRate, sampleRate, isMP3);
        }
    }

    /**
     * <p><b>Callback for getting the encoding details of the track</b></p>
     * <ul>
     * <li>Methods:
     *     <ul>
     * <li>void onComplete(boolean success, boolean isVBR, long bitRate, int sampleRate, boolean isMP3)</li>
     *     </ul>
     * </li>
     * </ul>
     */
    public interface GetTrackEncodingDetailsListener {

        /**
         * The task to perform once the encoding details query completes
         *
         * @param success    If the extraction was successful
         * @param isVBR      If the track is a VBR
         * @param bitRate    The bit-rate of the track
         * @param sampleRate The sample rate of the track
         * @param isMP3      if the track is an MP3;
         */
        void onComplete(boolean success, boolean isVBR, long bitRate, int sampleRate, boolean isMP3);

    }
}
