/*
 * Shows one of four cache states for an item as a single compound control and turns taps into
 * CacheButtonListener callbacks. setCacheState records the state and swaps which of the download,
 * progress, queued and check images are visible. The root click handler reads that state back
 * through getState to choose between onCache and onOptions. The remove image stays hidden until
 * showRemoveButton is called, and any later state change other than CACHED hides it again. While
 * no listener is set, taps do nothing beyond hiding the remove image.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galtario.R;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.util.ColorUtil;

import java.util.Objects;

public class CacheButton extends RelativeLayout {
    private ImageView buttonImage;
    private ImageView checkedImageView;
    private ImageView queuedImageView;
    private ProgressBar progress;
    private ImageView removeImage;
    /**
     * Read from the is_header XML attribute. Only header buttons ever show the check image, so
     * only a cached header can send onPromptRemove.
     */
    private boolean isHeader = false;

    private View view;

    private CacheButtonListener listener;
    /**
     * Null until setCacheState is first called; getState reports that as NOT_CACHED, so a fresh
     * button starts by offering to cache.
     */
    private CacheState lastCacheState;

    public CacheButton(Context context) {
        super(context);
        init(context, null);
    }

    public CacheButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CacheButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        view = inflate(context, R.layout.cache_button, this);
        if(attrs != null) {
            // Only the attribute-set constructors pass attrs here, so the one-argument constructor
            // leaves isHeader false.
            try (TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CacheButton)) {
                isHeader = ta.getBoolean(R.styleable.CacheButton_is_header, false);
            }
        }

        buttonImage = findViewById(R.id.cache_button_button);
        buttonImage.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
        progress = findViewById(R.id.cache_button_progress);
        removeImage = findViewById(R.id.cache_button_remove_button);
        removeImage.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
        removeImage.setOnClickListener(v -> {
            // Hidden before notifying; once GONE the image takes no more clicks, so a double tap
            // cannot send onRemove twice.
            removeImage.setVisibility(GONE);
            if (listener != null)
                listener.onRemove();
        });
        queuedImageView = findViewById(R.id.cache_button_queued);
        queuedImageView.setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
        queuedImageView.setOnClickListener(v -> {
            if (listener != null)
                listener.onOptions();
        });
        checkedImageView = findViewById(R.id.cache_button_check_button);
        checkedImageView.setOnClickListener(v -> {
            if (listener != null)
                listener.onPromptRemove();
        });
        // Taps on the rest of the control depend on the recorded state. NOT_CACHED asks to cache,
        // and QUEUED or DOWNLOADING open options. CACHED falls through the switch and does nothing
        // here.
        view.setOnClickListener(v -> {
            if (listener != null) {
                switch (getState()) {
                    case NOT_CACHED:
                        listener.onCache();
                        break;
                    case QUEUED:
                    case DOWNLOADING:
                        listener.onOptions();
                        break;
                }
            }
        });
    }

    public void setListener(CacheButtonListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        buttonImage.setColorFilter(color);
        queuedImageView.setColorFilter(color);
        // SRC_IN makes the colour replace the spinner's pixels instead of blending with them. The
        // remove and check images are not retinted and keep their theme greyscale.
        progress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public interface CacheButtonListener {
        void onCache();
        void onRemove();
        void onPromptRemove();
        void onOptions();
    }


    public CacheState getState() {
        return Objects.requireNonNullElse(lastCacheState, CacheState.NOT_CACHED);
    }

    /**
     * state must not be null, because a switch on null throws NullPointerException. INVISIBLE
     * keeps an image's space so the control keeps its size between states, while CACHED collapses
     * the three images with GONE. CACHED leaves removeImage untouched, so a remove button already
     * shown stays visible.
     */
    public void setCacheState(CacheState state) {
        lastCacheState = state;
        switch (state) {
            case CACHED:
                buttonImage.setVisibility(GONE);
                progress.setVisibility(GONE);
                queuedImageView.setVisibility(GONE);
                if (isHeader) {
                    checkedImageView.setVisibility(VISIBLE);
                }
                break;
            case DOWNLOADING:
                buttonImage.setVisibility(INVISIBLE);
                progress.setVisibility(VISIBLE);
                queuedImageView.setVisibility(INVISIBLE);
                removeImage.setVisibility(GONE);
                if (isHeader) {
                    checkedImageView.setVisibility(GONE);
                }
                break;
            case NOT_CACHED:
                buttonImage.setVisibility(VISIBLE);
                progress.setVisibility(INVISIBLE);
                queuedImageView.setVisibility(INVISIBLE);
                removeImage.setVisibility(GONE);
                if (isHeader) {
                    checkedImageView.setVisibility(GONE);
                }
                break;
            case QUEUED:
                buttonImage.setVisibility(INVISIBLE);
                progress.setVisibility(INVISIBLE);
                queuedImageView.setVisibility(VISIBLE);
                removeImage.setVisibility(GONE);
                if (isHeader) {
                    checkedImageView.setVisibility(GONE);
                }
                break;
        }
    }

    public void showRemoveButton() {
        removeImage.setVisibility(VISIBLE);
    }

}
