/*
 * Static bitmap helpers, each returning a new bitmap built from its inputs. preScale shrinks an
 * image by a fixed 30-pixel margin and centres it on an empty canvas of the original size. blur
 * shrinks the image to 75% and runs it through RenderScript's intrinsic blur. blackout stretches
 * one bitmap to another's dimensions.
 */
package com.galtario.iblib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class ImageUtil
{
    private static final String TAG = "ImageUtil";

    /**
     * Factor applied to both sides in blur, so a 400x200 input is blurred at 300x150 and the
     * result keeps that smaller size.
     */
    private static final float BITMAP_SCALE = 0.75f;
    /**
     * ScriptIntrinsicBlur accepts radii only in the range (0, 25]; 10 is within it.
     */
    private static final float BLUR_RADIUS = 10f;

    public static Bitmap preScale(Bitmap source)
    {
        // Scale the bitmap down to reduce image glow
        int cutMargin = 30;
        // For a 200x100 source this gives 170x70. Both sides must exceed 30, because
        // createScaledBitmap rejects a width or height of zero or less.
        int scaledWidth = Math.round(source.getWidth() - cutMargin);
        int scaledHeight = Math.round(source.getHeight() - cutMargin);
        // Half the margin on each side, so for 200x100 the copy sits at (15, 15) with a 15-pixel
        // border all round.
        int offset = cutMargin / 2;

        Bitmap scaledImageCut = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);

        // Place the scaled image centered in a bitmap of the original size.
        int[] pixels = new int[(source.getWidth() - cutMargin) * (source.getHeight() - cutMargin)];
        // The stride equals the scaled width, so the rows are packed end to end in the array.
        scaledImageCut.getPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);

        // A freshly created bitmap starts fully transparent, so the border left by the offset
        // stays empty.
        Bitmap clearedBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        clearedBitmap.setPixels(pixels, 0, scaledImageCut.getWidth(), offset, offset, scaledImageCut.getWidth(), scaledImageCut.getHeight());

        return clearedBitmap;
    }

    public static Bitmap blur(Context applicationContext, Bitmap image)
    {
        // Scale original bitmap to help blur
        Bitmap croppedBitmap = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * BITMAP_SCALE), Math.round(image.getHeight() * BITMAP_SCALE), true);

        // Create a bitmap to hold the result
        Bitmap blurBitmap = Bitmap.createBitmap(croppedBitmap);

        // Initialize RenderScript
        RenderScript rs = RenderScript.create(applicationContext);
        // U8_4 means four 8-bit channels per pixel, which matches 32-bit bitmaps such as
        // ARGB_8888.
        final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        final Allocation tmpIn = Allocation.createFromBitmap(rs, croppedBitmap);
        final Allocation tmpOut = Allocation.createFromBitmap(rs, blurBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);

        theIntrinsic.forEach(tmpOut);
        // The blur writes into the output allocation; this copies the result back into the
        // returned bitmap.
        tmpOut.copyTo(blurBitmap);
        // The allocations, the script and the RenderScript context are all created on each call,
        // so they are all destroyed before returning.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        return blurBitmap;
    }

    public static Bitmap blackout(Bitmap background, Bitmap foreground) {
        // Only the background's width and height are used; its pixels are ignored.
        return Bitmap.createScaledBitmap(foreground, background.getWidth(), background.getHeight(), true);
    }
}
