/*
 * Fetches the image at a URL as a Bitmap with Glide in doInBackground, blocking on the request
 * until it finishes. The result is passed to the listener in onPostExecute.
 */
package com.galtario.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;

public class LoadBitmapTask extends AsyncExecutor {

    public static String TAG = "LoadBitmapTask";

    private Context context;
    private String url;

    private Bitmap bitmap = null;

    private LoadBitmapListener listener;

    public LoadBitmapTask(Context context, String url, LoadBitmapListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        // A null url skips loading entirely, so the listener receives null.
        if (this.url != null) {
            // Any failed or interrupted Glide request is logged and leaves bitmap null, so the
            // listener must handle a null result.
            try {
                bitmap = Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .submit().get();
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable to load bitmap: " + url + " : " + e.getMessage(), DebugLogLevel.ERROR);
            }
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            listener.onCompleted(bitmap);
        }
    }

    /**
     * <p><b>Callback for loading a bitmap</b></p>
     * <ul>
     * <li>Methods:
     *     <ul>
     * <li>void onCompleted(Bitmap bitmap)</li>
     *     </ul>
     * </li>
     * </ul>
     */
    public interface LoadBitmapListener {

        /**
         * The action to perform once the bitmap has been loaded
         *
         * @param bitmap The loaded bitmap from the url
         */
        void onCompleted(Bitmap bitmap);

    }

}
