/*
 * Turns a string into a square black-and-white QR code bitmap in the AsyncExecutor background
 * step, then gives the bitmap to an optional listener in the post-execute step. The constructor
 * stores the side length, content and listener, doInBackground fills qrCodeBitmap, and
 * onPostExecute reads that field, so the listener receives null when encoding failed.
 */
package com.galtario.iblib.oAuth.task;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;

import java.util.HashMap;
import java.util.Map;

public class CreateOAuthQRCodeTask extends AsyncExecutor {

    public static final String TAG = "CreateOAuthQRCodeTask";
    private CreateOAuthQRCodeListner listner;

    private int size;
    private String uri;

    Bitmap qrCodeBitmap;

    public CreateOAuthQRCodeTask(int size, String uri, CreateOAuthQRCodeListner listener) {
        this.size = size;
        this.uri = uri;
        this.listner = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        QRCodeWriter writer = new QRCodeWriter();
        try {

            Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
            // A margin of 0 drops the quiet-zone border, so the modules fill the whole requested
            // size instead of being inset.
            hintMap.put(EncodeHintType.MARGIN, 0);


            BitMatrix bitMatrix = writer.encode(this.uri, BarcodeFormat.QR_CODE, this.size, this.size, hintMap);
            // RGB_565 has no alpha channel, which is enough for two colours; pixels are then set
            // one at a time with i as x and j as y.
            qrCodeBitmap = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.RGB_565);
            for (int i = 0; i < this.size; i++) {
                for (int j = 0; j < this.size; j++) {
                    qrCodeBitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }

        } catch (WriterException ex) {
            // The bitmap is never created on this path, so it stays null and onPostExecute passes
            // null to the listener.
            Application.log().addGeneral(TAG, "Unable to generate login QR code: " + ex.getMessage(), DebugLogLevel.ERROR);
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listner != null) listner.onComplete(qrCodeBitmap);
    }

    public interface CreateOAuthQRCodeListner {
        void onComplete(Bitmap bitmap);
    }
}
