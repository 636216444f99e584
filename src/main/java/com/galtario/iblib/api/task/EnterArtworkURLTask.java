/*
 * Uploads artwork to the server's artwork endpoint from one of two sources. A content URI has its
 * bytes read fully into memory and posted as a file part; an entered URL is posted as a form
 * field. The content URI is used whenever it is set, even if a URL is also given. Both forms carry
 * the user id, token, client name and device name. The JSON reply is parsed into
 * uploadArtworkResponse, which onPostExecute uses to call onComplete with the artwork id or onFail
 * with a reason. Every early return or error leaves the field null, so the listener then gets
 * onFail with the "message unavailable" text.
 */
package com.galtario.iblib.api.task;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.UploadArtworkResponse;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EnterArtworkURLTask extends AsyncExecutor {
    public static final String TAG = "EnterArtworkURLTask";

    private final String enteredUrl;
    private final Uri contentResolverUri;
    private final EnterArtworkURLListener listener;
    /**
     * This field is package-private and starts null. It stays null on every failure path, and
     * onPostExecute treats null as failure.
     */
    UploadArtworkResponse uploadArtworkResponse = null;

    public EnterArtworkURLTask(String enteredUrl, Uri contentResolverUri, EnterArtworkURLListener listener) {
        this.enteredUrl = enteredUrl;
        this.contentResolverUri = contentResolverUri;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {

        OAuth.validateTokenOrRefresh();

        // A new OkHttpClient is created on every run.
        OkHttpClient client = new OkHttpClient();
        Request request = null;
        MultipartBody requestBody = null;

        if (contentResolverUri != null) {

            // Stays null when the resolver gives no display name; the upload then uses "unknown"
            // as the file name and JPEG as the media type.
            String fileName = null;
            // Attempt to get the original filename
            Cursor cursor = Application.getContext().getContentResolver().query(contentResolverUri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex != -1) {
                            fileName = cursor.getString(nameIndex);
                        }
                    }
                } catch (Exception e) {
                    Application.log().addGeneral(TAG, "Error getting display name" + e, DebugLogLevel.ERROR);
                } finally {
                    // Closed in finally so the cursor is released even if reading the name throws.
                    cursor.close();
                }
            }

            InputStream inputStream = null;

            try {
               inputStream = Application.getContext().getContentResolver().openInputStream(contentResolverUri);
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable open read image file: " + e.getMessage(), DebugLogLevel.ERROR);
                // Returning here builds no request, so the listener receives onFail.
                return;
            }

            if (inputStream == null) {
                Application.log().addGeneral(TAG, "Unable to process file, null input stream", DebugLogLevel.ERROR);
                return;
            }

            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            // Copies the stream 1024 bytes at a time, so the whole image sits in byteBuffer before
            // upload.
            byte[] buffer = new byte[1024];

            try {
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, read);
                }
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable to read image file: " + e.getMessage(), DebugLogLevel.ERROR);
                return;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Application.log().addPlayer(TAG, "Error occoured attempting to close inputStream:" + e.getMessage(), DebugLogLevel.ERROR);
                }
            }

            Application.log().addGeneral(TAG, "Image byteBuffer: " + byteBuffer.size(), DebugLogLevel.INFO);

            // JPEG is the default when the file name has no usable extension.
            MediaType mediaType = MediaType.parse("image/jpeg");

            // The check `> 0` skips names that have no dot or whose only dot is the first
            // character. The substring keeps the dot, so "cover.PNG" becomes ".png" and the media
            // type becomes "image/.png".
            if ( fileName != null && fileName.lastIndexOf(".") > 0) {
                mediaType = MediaType.parse("image/" + fileName.substring(fileName.lastIndexOf(".")).toLowerCase());
            }

            // Because the subtype keeps the dot, a name such as "art.webp" matches here. Its bytes
            // are decoded and re-encoded as JPEG at quality 100, and the media type is reset to
            // image/jpeg.
            if (mediaType != null && mediaType.subtype().equals(".webp")) {

                Application.log().addGeneral(TAG, "Converting artwork from webp", DebugLogLevel.INFO);
                mediaType = MediaType.parse("image/jpeg");

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                Bitmap bitmap = BitmapFactory.decodeByteArray(byteBuffer.toByteArray(), 0, byteBuffer.size());
                // decodeByteArray returns null for data it cannot decode. The task then stops
                // without a request and reports failure.
                if (bitmap == null) {
                    Application.log().addGeneral(TAG, "Unable to decode webp image", DebugLogLevel.ERROR);
                    return;
                }
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                // Swaps the upload bytes for the JPEG output. Closing a ByteArrayOutputStream has
                // no effect on its contents, so toByteArray still works later.
                byteBuffer = byteArrayOutputStream;
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    Application.log().silentFail(e);
                    Application.log().addGeneral(TAG, "Unable to close output stream for image conversion " + e.getMessage(), DebugLogLevel.INFO);
                }
            }

            // The file goes in the uploaded_file part, with "unknown" as the file name when none
            // was found.
            requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("_userid", String.valueOf(Application.preferences().getUserId()))
                    .addFormDataPart("_token", String.valueOf(Application.preferences().getUserToken()))
                    .addFormDataPart("client", Api.getClient())
                    .addFormDataPart("device_name", SystemUtil.getDeviceName())
                    .addFormDataPart("uploaded_file", fileName != null ? fileName : "unknown", RequestBody.create(byteBuffer.toByteArray(), mediaType))
                    .build();

        } else if (enteredUrl != null) {
            // No content uri, so upload from the entered URL
            Application.log().addGeneral(TAG, "Upload url: " + enteredUrl, DebugLogLevel.INFO);

            // Sends the same identifying fields, but the server fetches the image itself from the
            // artworkurl field.
            requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("_userid", String.valueOf(Application.preferences().getUserId()))
                    .addFormDataPart("_token", String.valueOf(Application.preferences().getUserToken()))
                    .addFormDataPart("client", Api.getClient())
                    .addFormDataPart("device_name", SystemUtil.getDeviceName())
                    .addFormDataPart("artworkurl", enteredUrl)
                    .build();

        } else {

            // With neither source, requestBody stays null and no request is built.
            Application.log().addGeneral(TAG, "Unable to add artwork, no input", DebugLogLevel.ERROR);

        }

        // A request exists only when one of the branches above built a body.
        if (requestBody != null) {
            request = new Request.Builder()
                    .url(Application.api().getEndpointManager().getEndpoints().getArtworkUpload())
                    .post(requestBody)
                    .build();
        }

        // When no request was built, requireNonNull throws here and the catch logs it; onPostExecute
        // then reports the failure through onFail.
        try (Response response = client.newCall(Objects.requireNonNull(request)).execute()) {
            // The response body must be non-null. Its text is parsed with the API's Gson into
            // UploadArtworkResponse. A failed call or unparseable text is caught below and leaves
            // the field null, and try-with-resources closes the response.
            uploadArtworkResponse = Application.api().getGson().fromJson(Objects.requireNonNull(response.body()).string(), UploadArtworkResponse.class);
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to parse add artwork response: " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        // Success needs both a parsed response and a true result; onComplete then receives the
        // server's artwork id.
        if (uploadArtworkResponse != null && uploadArtworkResponse.getResult()) {
            if (listener != null) {
                listener.onComplete( uploadArtworkResponse.getArtworkId() );
            }
        } else {

            if (listener != null) {

                // A parsed response with a false result passes on the server's message; otherwise
                // a fixed text is sent.
                if (uploadArtworkResponse != null) {
                    listener.onFail("Unable to add entered url " + uploadArtworkResponse.getMessage());
                } else {
                    listener.onFail("Unable to add entered url (message unavailable)");
                }

            }

        }

    }

    public interface EnterArtworkURLListener {
        void onComplete(String artworkId);
        void onFail(String reason);
    }

}
