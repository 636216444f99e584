/*
 * Shows square artwork in one of three views that replace each other: a single image, a built-in
 * icon inside a padded system layout, or a four-tile collage layout. Each public setter chooses
 * which child layouts are visible and then fills the one it needs. The edge length in pixels comes
 * from the art_size attribute, converted from dp, or from setImageSizePixels, and initSize pushes
 * it into every child's layout params. When the size is -1, sizing waits until the view has been
 * laid out and then uses its measured width.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.GlideHelper;
import com.galtario.R;
import com.galtario.RoundedCornersTile;
import com.galtario.iblib.Application;
import com.galtario.iblib.types.ImageSizeType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.util.MathUtil;

public class ArtworkView extends RelativeLayout {
    /**
     * Edge length in pixels; -1 means it is taken from the laid-out width.
     */
    private int size;

    private ImageView singleImage;
    private RelativeLayout systemImageLayout;
    private ImageView systemImage;
    private RelativeLayout collageImageLayout;
    private ImageView collageTopLeft;
    private ImageView collageTopRight;
    private ImageView collageBottomLeft;
    private ImageView collageBottomRight;

    public ImageView getSingleImage() {
        return singleImage;
    }

    /**
     * No attributes are read, so size keeps its default of 0 and initContext sizes the children at
     * once from that value.
     */
    public ArtworkView(Context context) {
        super(context);
        initContext();
    }

    public ArtworkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
        initContext();
    }

    public ArtworkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
        initContext();
    }

    public void setAddMusic() {
        singleImage.setVisibility(View.GONE);
        collageImageLayout.setVisibility(View.GONE);
        systemImageLayout.setVisibility(View.VISIBLE);

        systemImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_all_tracks, systemImage.getContext().getTheme()));

        // Tile mode uses 50 dp of padding around the icon, otherwise 20 dp, converted to pixels.
        int padding = (int) MathUtil.convertDpToPixel(Application.preferences().getTileMode() ? 50 : 20, getContext());
        systemImage.setPadding(padding, padding, padding, padding);
    }

    public void setSystemImage(SystemPlaylistType type, int padding) {
        singleImage.setVisibility(View.GONE);
        collageImageLayout.setVisibility(View.GONE);
        systemImageLayout.setVisibility(View.VISIBLE);

        // Types not listed here keep whatever drawable the system image already had.
        switch (type) {
            case ALL_SONGS:
                systemImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_all_tracks, systemImage.getContext().getTheme()));
                break;
            case DOWNLOADED_SONGS:
                systemImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_downloaded_tracks, systemImage.getContext().getTheme()));
                break;
            case TRASH:
                systemImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_trash, systemImage.getContext().getTheme()));
                break;
            case CREATE_NEW_PLAYLIST:
                systemImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_new, systemImage.getContext().getTheme()));
                break;
        }

        // Zero or negative padding leaves the current padding as it is rather than clearing it.
        if (padding > 0) {
            int p = (int) MathUtil.convertDpToPixel(padding, getContext());
            systemImage.setPadding(p, p, p, p);
        }
    }

    public void setPlaylistFolderImage(int padding) {
        singleImage.setVisibility(View.GONE);
        collageImageLayout.setVisibility(View.GONE);
        systemImageLayout.setVisibility(View.VISIBLE);

        systemImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_folder, systemImage.getContext().getTheme()));

        if (padding > 0) {
            int p = (int) MathUtil.convertDpToPixel(padding, getContext());
            systemImage.setPadding(p, p, p, p);
        }
    }

    /**
     * Only the system layout is hidden here; the single image and the collage layout are both
     * handed to GlideHelper.loadArtwork along with the source, rounding and size.
     */
    public void setImage(String source, RoundedCornersTile.RoundingType roundingType, ImageSizeType requestedSize) {
        systemImageLayout.setVisibility(View.GONE);
        GlideHelper.loadArtwork(singleImage, collageImageLayout, source, roundingType, requestedSize);
    }

    public void setImageUrl(String urlSource, RoundedCornersTile.RoundingType roundingType) {
        systemImageLayout.setVisibility(View.GONE);
        collageImageLayout.setVisibility(View.GONE);
        singleImage.setVisibility(View.VISIBLE);
        GlideHelper.load(urlSource, singleImage, roundingType);
    }

    public void setPlaceholder() {
        singleImage.setVisibility(View.VISIBLE);
        collageImageLayout.setVisibility(View.GONE);
        systemImageLayout.setVisibility(View.GONE);

        singleImage.setImageResource(R.mipmap.placeholder_300);
    }

    /**
     * Overrides the attribute or measured size; the value is already in pixels, so no dp
     * conversion is applied.
     */
    public void setImageSizePixels(int size) {
        this.size = size;
        initSize();
    }

    private void initContext() {
        // Inflation must come before the lookups and before initSize, which dereferences every
        // child's layout params.
        View view = inflate(getContext(), R.layout.artwork_control_layout, this);

        singleImage = view.findViewById(R.id.artwork_control_single_image);
        systemImageLayout = view.findViewById(R.id.artwork_control_system_artwork_layout);
        systemImage = view.findViewById(R.id.artwork_control_system_artwork);

        collageImageLayout = view.findViewById(R.id.artwork_control_artwork_collage);
        collageTopLeft = view.findViewById(R.id.artwork_control_collage_left_top);
        collageTopRight = view.findViewById(R.id.artwork_control_collage_right_top);
        collageBottomLeft = view.findViewById(R.id.artwork_control_collage_left_bottom);
        collageBottomRight = view.findViewById(R.id.artwork_control_collage_right_bottom);

        // With -1 the real width is unknown during construction, so the work is posted to run
        // after layout; the view then makes itself square by copying its width into its own
        // height.
        if (size == -1) {
            post(() -> {
                size = getWidth();
                getLayoutParams().width = size;
                getLayoutParams().height = size;
                initSize();
                postInvalidate();
            });
        } else {
            initSize();
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        try (TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArtworkView, 0, 0)) {
            // The attribute is in dp; when it is absent, the list_artwork_size integer resource
            // supplies the value.
            size = a.getInteger(R.styleable.ArtworkView_art_size, getResources().getInteger(R.integer.list_artwork_size));
        }

        // Negative values such as -1 mark a size to be measured, not a dimension, so they skip
        // conversion and reach initContext unchanged.
        if (size >= 0) {
            size = (int) MathUtil.convertDpToPixel(size, getContext());
        }
    }

    private void initSize() {
        // The collage container is one pixel smaller than the edge, while each quadrant is half
        // the edge by integer division: for size 101 the container is 100 and each quadrant 50, so
        // the four tiles fill it exactly.
        collageImageLayout.getLayoutParams().width = size - 1;
        collageImageLayout.getLayoutParams().height = size - 1;

        singleImage.getLayoutParams().width = size;
        singleImage.getLayoutParams().height = size;
        systemImage.getLayoutParams().width = size;
        systemImage.getLayoutParams().height = size;

        collageTopLeft.getLayoutParams().width = size / 2;
        collageTopLeft.getLayoutParams().height = size / 2;
        collageTopRight.getLayoutParams().width = size / 2;
        collageTopRight.getLayoutParams().height = size / 2;
        collageBottomLeft.getLayoutParams().width = size / 2;
        collageBottomLeft.getLayoutParams().height = size / 2;
        collageBottomRight.getLayoutParams().width = size / 2;
        collageBottomRight.getLayoutParams().height = size / 2;

        // Needed because the layout params were changed in place, which by itself does not start a
        // new layout pass.
        requestLayout();
    }
}
