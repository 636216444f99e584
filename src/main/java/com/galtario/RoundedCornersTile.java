/*
 * A Glide bitmap transformation that rounds a chosen subset of a bitmap's corners, using one
 * radius read from an integer resource in dp and converted to pixels. transform picks the corners
 * from the RoundingType. equals, hashCode and updateDiskCacheKey give Glide the identity it uses
 * for its memory and disk cache keys.
 */
package com.galtario;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Util;
import com.galtario.iblib.Application;
import com.galtario.iblib.util.MathUtil;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class RoundedCornersTile extends BitmapTransformation {
    private static final String ID = "com.bumptech.glide.load.resource.bitmap.RoundedCorners";

    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);
    /**
     * Read per instance at construction through the application context, and converted from dp to
     * pixels by MathUtil, so that context must already exist when a tile is created.
     */
    private final int roundingRadius = (int)MathUtil.convertDpToPixel(Application.getContext().getResources().getInteger(R.integer.image_roundness), Application.getContext());
    private final RoundingType roundingType;

    public RoundedCornersTile(RoundingType rounding) {
        roundingType = rounding;
    }

    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Glide's roundedCorners takes its corner arguments in the order top-left, top-right,
        // bottom-right, bottom-left. So TOP sets the first two, and LEFT sets the first and the
        // last. NONE returns the input bitmap unchanged.
        switch (roundingType) {
            case NONE:
                return toTransform;
            case FULL:
                return TransformationUtils.roundedCorners(pool, toTransform, roundingRadius);
            case TOP:
                return TransformationUtils.roundedCorners(pool, toTransform, roundingRadius, roundingRadius, 0, 0);
            case LEFT:
                return TransformationUtils.roundedCorners(pool, toTransform, roundingRadius, 0 , 0, roundingRadius);
            case TOP_RIGHT:
                return TransformationUtils.roundedCorners(pool, toTransform, 0, roundingRadius, 0, 0);
            case TOP_LEFT:
                return TransformationUtils.roundedCorners(pool, toTransform, roundingRadius, 0, 0, 0);
            case BOTTOM_LEFT:
                return TransformationUtils.roundedCorners(pool, toTransform, 0, 0, 0, roundingRadius);
            case BOTTOM_RIGHT:
                return TransformationUtils.roundedCorners(pool, toTransform, 0, 0, roundingRadius, 0);
            // All eight constants have their own case, so default is reached only by constants
            // added later, which would get all corners rounded.
            default:
                return TransformationUtils.roundedCorners(pool, toTransform, roundingRadius);
        }
    }

    /**
     * Two instances are equal when their radius and rounding type match, which lets Glide treat
     * repeated requests with the same transformation as the same key.
     */
    public boolean equals(Object o) {
        if (o instanceof RoundedCornersTile) {
            RoundedCornersTile other = (RoundedCornersTile)o;
            return this.roundingRadius == other.roundingRadius && this.roundingType == other.roundingType;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Util.hashCode("com.bumptech.glide.load.resource.bitmap.RoundedCorners".hashCode(), Util.hashCode(this.roundingRadius, this.roundingType.ordinal()));
    }

    /**
     * Adds the ID bytes, then the radius as four big-endian bytes from ByteBuffer. Per-type
     * separation on disk comes from the signature set in GlideHelper.loadRounded.
     */
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        byte[] radiusData = ByteBuffer.allocate(4).putInt(this.roundingRadius).array();
        messageDigest.update(radiusData);
    }

    public enum RoundingType {
        NONE,
        FULL,
        TOP,
        LEFT,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
    }
}
