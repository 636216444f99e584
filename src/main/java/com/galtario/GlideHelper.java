/*
 * Builds artwork URLs from the API artwork endpoint plus an artwork id and a size suffix, and
 * loads them with Glide into image views, optionally through RoundedCornersTile. loadArtwork is
 * the entry point for artwork strings. One id goes to the main image view. Four space-separated
 * ids fill a four-cell collage, where each cell is rounded only on the outer corners that the
 * requested rounding covers. The other load methods take either an id or a complete path, and they
 * differ in disk cache strategy, placeholder and rounding.
 */
package com.galtario;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.GlideRequestObject;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ImageSizeType;

public class GlideHelper {

	public static final String TAG = GlideHelper.class.getSimpleName();

	public static void load(String artwork, ImageView imageView, ImageSizeType imageSizeType) {
		// The path is plain concatenation with no separator added, so an id of 123 yields the
		// artwork endpoint, then 123, then the size type's suffix.
		String artworkPath =  Application.api().getEndpointManager().getEndpoints().getArtwork() + artwork + imageSizeType.getSuffix();

		// DATA caches only the downloaded source on disk, and the placeholder mipmap is shown
		// while the request is pending.
		Glide.with(BroadcastApplication.getContext())
				.load(artworkPath)
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.placeholder(R.mipmap.placeholder_300)
				.apply(new GlideRequestObject(true))
				.into(imageView);
	}

	public static void loadRounded(String artwork, ImageView imageView, ImageSizeType imageSize, RoundedCornersTile.RoundingType roundType) {
		String artworkPath =  Application.api().getEndpointManager().getEndpoints().getArtwork() + artwork + imageSize.getSuffix();

		// ALL keeps both the source and the rounded result on disk. The signature is built from
		// the id, the rounding and the size, so each variant of the same artwork gets its own
		// cache key; for example, id 123 with TOP and id 123 with NONE are stored apart.
		Glide.with(BroadcastApplication.getContext())
				.load(artworkPath)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.signature(new ObjectKey(artwork + roundType.toString() + imageSize.toString()))
				.apply(new GlideRequestObject(true).transform(new RoundedCornersTile(roundType)))
				.into(imageView);
	}

	// Loads artwork from a complete path
	public static void load(String artworkPath, ImageView imageView, RoundedCornersTile.RoundingType type) {
		// Unlike the id-based overload, the path is used as given with no endpoint or suffix
		// added, and only source data is cached on disk.
		Glide.with(BroadcastApplication.getContext())
				.load(artworkPath)
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.placeholder(R.mipmap.placeholder_300)
				.apply(new GlideRequestObject(true).transform(new RoundedCornersTile(type)))
				.into(imageView);
	}

	public static void loadNoPlaceholder(String artworkPath, ImageView imageView, RoundedCornersTile.RoundingType type) {
		// Same as the path overload above, but without a placeholder and with GlideRequestObject
		// built from false instead of true.
		Glide.with(BroadcastApplication.getContext())
				.load(artworkPath)
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.apply(new GlideRequestObject(false).transform(new RoundedCornersTile(type)))
				.into(imageView);
	}

	/*
		This method load artworks in the ImageView/Collage layout with rounded corners according to the roundingType set
	 */
	public static void loadArtwork(ImageView artworkIv, View collageLayoutView, String artwork, RoundedCornersTile.RoundingType rounding, ImageSizeType sizeType) {
		// A null artwork falls to the else branch, which loads id 0 at LARGE size as the default
		// image.
		if (artwork != null) {
			// Ids are separated by single spaces. Counts other than one or four, such as "a b",
			// match neither branch and leave both views unchanged.
			String[] artworkItems = artwork.split(" ");
			if (artworkItems.length == 1) {
				//normal display
				loadRounded(artworkItems[0], artworkIv, sizeType, rounding);
				// The main view is shown and the collage is hidden, so only one of them is
				// visible.
				artworkIv.setVisibility(View.VISIBLE);
				if (collageLayoutView != null) {
					collageLayoutView.setVisibility(View.GONE);
				}
			} else if (artworkItems.length == 4) {

				// Without a collage view the four ids cannot be shown, so the error is logged and
				// both views are left as they were.
				if (collageLayoutView != null) {

					// Each index maps to one fixed collage cell, and a cell is rounded only on the
					// corner that lies on an edge the requested rounding covers. For example, LEFT
					// rounds the top-left and bottom-left cells and leaves the right cells square,
					// while FULL rounds all four outer corners.
					for (int i = 0; i < artworkItems.length; i++) {
						switch (i) {
							case 0: //left top
								ImageView mIvTopLeft = collageLayoutView.findViewById(R.id.artwork_control_collage_left_top);
								// Top-left is an outer corner for TOP, FULL and LEFT.
								if (mIvTopLeft != null && (rounding.equals(RoundedCornersTile.RoundingType.TOP) ||
										rounding.equals(RoundedCornersTile.RoundingType.FULL) ||
										rounding.equals(RoundedCornersTile.RoundingType.LEFT))) {
									loadRounded(artworkItems[i], mIvTopLeft, sizeType, RoundedCornersTile.RoundingType.TOP_LEFT);
								} else {
									loadRounded(artworkItems[i], mIvTopLeft, sizeType, RoundedCornersTile.RoundingType.NONE);
								}
								break;
							case 1: //right top
								ImageView mIvTopRight = collageLayoutView.findViewById(R.id.artwork_control_collage_right_top);
								// Top-right is outer only for TOP and FULL; LEFT and every other
								// rounding load it square.
								if (mIvTopRight != null && (rounding.equals(RoundedCornersTile.RoundingType.TOP) ||
										rounding.equals(RoundedCornersTile.RoundingType.FULL))) {
									loadRounded(artworkItems[i], mIvTopRight, sizeType, RoundedCornersTile.RoundingType.TOP_RIGHT);
								} else if (mIvTopRight != null && rounding.equals(RoundedCornersTile.RoundingType.LEFT)) {
									loadRounded(artworkItems[i], mIvTopRight, sizeType, RoundedCornersTile.RoundingType.NONE);
								} else {
									loadRounded(artworkItems[i], mIvTopRight, sizeType, RoundedCornersTile.RoundingType.NONE);
								}
								break;
							case 2: //left bottom
								ImageView mIvLeftBottom = collageLayoutView.findViewById(R.id.artwork_control_collage_left_bottom);
								// Bottom-left is outer for LEFT and FULL.
								if (mIvLeftBottom != null && (rounding.equals(RoundedCornersTile.RoundingType.LEFT) ||
										rounding.equals(RoundedCornersTile.RoundingType.FULL))) {
									loadRounded(artworkItems[i], mIvLeftBottom, sizeType, RoundedCornersTile.RoundingType.BOTTOM_LEFT);
								} else {
									loadRounded(artworkItems[i], mIvLeftBottom, sizeType, RoundedCornersTile.RoundingType.NONE);
								}
								break;
							case 3: //right bottom
								ImageView mIvRightBottom = collageLayoutView.findViewById(R.id.artwork_control_collage_right_bottom);
								// Bottom-right is rounded only for FULL.
								if (mIvRightBottom != null && (rounding.equals(RoundedCornersTile.RoundingType.FULL))) {
									loadRounded(artworkItems[i], mIvRightBottom, sizeType, RoundedCornersTile.RoundingType.BOTTOM_RIGHT);
								} else {
									loadRounded(artworkItems[i], mIvRightBottom, sizeType, RoundedCornersTile.RoundingType.NONE);
								}
								break;
						}
					}
					artworkIv.setVisibility(View.INVISIBLE); //View.INVISIBLE to keep the space of main artwork view is.
					collageLayoutView.setVisibility(View.VISIBLE);
				} else {
					Application.log().addGeneral(GlideHelper.class.getName(), "not null collageView expected", DebugLogLevel.ERROR);
				}
			}
		} else {
		    // show default image
            loadRounded("0", artworkIv, ImageSizeType.LARGE, rounding);
            artworkIv.setVisibility(View.VISIBLE);
            if (collageLayoutView != null) {
                collageLayoutView.setVisibility(View.GONE);
            }
        }
	}

}
