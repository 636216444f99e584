/*
 * Builds a collage bitmap of the given width and height off the main thread from the artwork of a
 * container's tracks, then hands it to a listener. doInBackground collects the artwork ids of the
 * container's tracks. With one id it uses that single image directly; otherwise it draws the
 * downloaded images as half-size tiles onto a blank ARGB_8888 canvas. The result and any failure
 * are kept in fields and delivered from onPostExecute, so that method relies on doInBackground
 * having finished.
 */
package com.galtario.tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bumptech.glide.Glide;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.util.AsyncExecutor;

public class LoadCollageBitmapTask extends AsyncExecutor {

    public final static String TAG = "LoadCollageBitmapTask";

    private final CreateCollageListener createCollageListener;

    private Bitmap collageBitmap = null;
    private boolean failed;
    private String failureMessage;

    private final int width;
    private final int height;

    private final ContainerData containerData;

    public LoadCollageBitmapTask(int width, int height, ContainerData containerData, CreateCollageListener createCollageListener) {
        this.createCollageListener = createCollageListener;
        this.width = width;
        this.height = height;
        this.containerData = containerData;
    }

    /**
     * Callback that receives either the finished bitmap or the message of the exception that
     * stopped the build; onPostExecute calls only one of the two per run.
     */
    public interface CreateCollageListener {
        void onCompleted(Bitmap bitmap);
        void onFailed(String message);
    }

    @Override
    public void doInBackground() {

        try {
            // Created first so the canvas has a target; if none of several images load, the
            // listener still gets this blank, fully transparent bitmap.
            collageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(collageBitmap);
            float halfWidth = width / 2.0f;
            float halfHeight = height / 2.0f;

            Object[] tracks = JsonQuery.getTracks(containerData, null, false, false, false);
            String artworkIdsString = JsonLookup.getArtworkIds(tracks);
            // Ids come back space-separated, so splitting yields one entry per artwork.
            String[] artworkIds = artworkIdsString.split(" ");

            if (artworkIds.length == 1) {

                // With one id, the downloaded image replaces the blank bitmap as is, without
                // scaling to width and height; if the download fails, the blank bitmap is kept.
                String artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork() + artworkIds[0] + ImageSizeType.LARGE.getSuffix();

                try {
                    // submit().get() blocks this background thread until Glide has loaded and
                    // decoded the image.
                    collageBitmap = Glide.with(Application.getContext())
                            .asBitmap()
                            .load(artworkUrl).submit().get();
                } catch (Exception e) {
                    Application.log().addGeneral(TAG, "Unable to load bitmap: " + artworkUrl + " : " + e.getMessage(), DebugLogLevel.ERROR);
                }
            } else {
                for (int i = 0; i < artworkIds.length; i++) {

                    String artworkUrl = Application.api().getEndpointManager().getEndpoints().getArtwork() + artworkIds[i] + ImageSizeType.LARGE.getSuffix();

                    Bitmap bitmap = null;

                    try {
                        bitmap = Glide.with(Application.getContext())
                                .asBitmap()
                                .load(artworkUrl).submit().get();
                    } catch (Exception e) {
                        // A failed image is only logged; its tile stays transparent and the loop
                        // moves on to the next id.
                        Application.log().addGeneral(TAG, "Unable to load bitmap: " + artworkUrl + " : " + e.getMessage(), DebugLogLevel.ERROR);
                    }

                    if (bitmap != null) {
                        // Each image is scaled to half width and half height; x is halfWidth for
                        // odd indices, and y is halfHeight for indices 2 and 3. For a 400x400
                        // collage, index 0 lands at (0,0), 1 at (200,0), 2 at (0,200) and 3 at
                        // (200,200).
                        canvas.drawBitmap(
                                Bitmap.createScaledBitmap(bitmap, (int) halfWidth, (int) halfHeight, true),
                                halfWidth * (i % 2.0f),
                                (i == 2 || i == 3) ? halfHeight : 0, null);
                    }
                }
            }
        } catch (Exception e) {
            // Errors outside the per-image fetches, such as bitmap allocation, are reported from
            // onPostExecute on the main thread, instead of onCompleted.
            failed = true;
            failureMessage = e.getMessage();
        }

    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        // Without a listener the result is dropped.
        if (createCollageListener != null) {
            if (failed)
                createCollageListener.onFailed(failureMessage);
            else
                createCollageListener.onCompleted(collageBitmap);
        }
    }
}
