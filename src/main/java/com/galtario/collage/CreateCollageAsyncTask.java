/*
 * Builds a two-by-two collage of artwork on a background thread and reports it to a listener on
 * the main thread. It first asks CollageManager for a bitmap under a key built from the ids. On a
 * miss, it downloads each id's medium artwork, draws each image into one quadrant of a new
 * width-by-height bitmap, and stores the result on disk. An IOException ends the task with a
 * failure message instead of a bitmap.
 */
package com.galtario.collage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;

import com.galtario.BroadcastApplication;
import com.galtario.iblib.Application;
import com.galtario.iblib.types.ImageSizeType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CreateCollageAsyncTask extends AsyncTask<String, Void, Bitmap> {

    private CreateCollageListener createCollageListener;

    private int width;
    private int height;

    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the main
     * thread.
     */
    private boolean failed;
    private String failureMessage;

    public interface CreateCollageListener {
        void onCompleted(Bitmap bitmap);
        void onFailed(String message);
    }

    public CreateCollageAsyncTask(int width, int height, CreateCollageListener createCollageListener) {

        this.createCollageListener = createCollageListener;
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap doInBackground(String... ids) {

        Bitmap result = null;

        try {

            String key = generateKey(ids);

            result = BroadcastApplication.collageManager.getBitmap(key);

            if (result == null) {
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(result);

                // we should only ever get 4 ids, but check the length
                for (int i = 0; i < ids.length; i++) {
                    // The URL is the artwork endpoint, then the id, then the medium size suffix.
                    URL url = new URL(Application.api().getEndpointManager().getEndpoints().getArtwork() + ids[i] + ImageSizeType.MEDIUM.getSuffix());

                    Bitmap bmp;
                    InputStream in = url.openStream();
                    try {
                        bmp = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }

                    // Each image is scaled to half the width and height. With a 200x200 target, i
                    // = 0, 1, 2, 3 land at (0,0), (100,0), (0,100) and (100,100). A null decode
                    // leaves that quadrant transparent, as the new bitmap starts out empty.
                    if (bmp != null) {
                        // draw each image at half size, two per row
                        canvas.drawBitmap(Bitmap.createScaledBitmap(bmp, width / 2, height / 2, true), i % 2 * width / 2, i / 2 * height / 2, null);
                    }
                }

                // Stored only after every image is drawn. An IOException skips this line, so a
                // partly built collage is not cached.
                BroadcastApplication.collageManager.addBitmap(key, result);
            }

        } catch (IOException e) {
            // The failure is reported from onPostExecute on the main thread, instead of onCompleted.
            failed = true;
            failureMessage = e.getMessage();
            return null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        // With a null listener, the result is discarded.
        if (createCollageListener != null) {
            if (failed)
                createCollageListener.onFailed(failureMessage);
            else
                createCollageListener.onCompleted(bitmap);
        }
    }

    /**
     * Puts an underscore after each of the first three ids, so ["a", "b", "c", "d"] gives
     * "a_b_c_d".
     */
    private String generateKey(String[] ids) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            builder.append(ids[i]);
            if (i < 3)
                builder.append("_");
        }
        return builder.toString();
    }
}
