/*
 * Compact cache-status control: setState() turns a CacheState into visibility for a cache button,
 * a queued icon, a progress background and six progress segments. Progress states show segments
 * one through N with only the Nth animated. Taps call out through CacheCloudListener: the cache
 * button first switches the view to QUEUED or STARTING, depending on whether the cache already has
 * queued work, then asks for the container to be cached. The queued icon and progress background
 * open the cache options dialog. setContainerData() and setListener() must be called before any
 * tap, since the handlers pass containerData and dereference listener.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;

public class CacheCloud extends RelativeLayout {
    public static String TAG = "CacheCloud";
    public RelativeLayout cacheLayout;
    public ImageView cacheProgressBackground;
    public ImageView cacheProgressSegment1;
    public ImageView cacheProgressSegment2;
    public ImageView cacheProgressSegment3;
    public ImageView cacheProgressSegment4;
    public ImageView cacheProgressSegment5;
    public ImageView cacheProgressSegment6;
    public ImageView cacheQueued;
    public ImageButton cacheButton;
    /**
     * One Animation instance loaded once and shared; each state attaches it to at most one segment
     * and clears it from the rest.
     */
    Animation progressAnimation;
    private ContainerData containerData;
    /**
     * Must be set before the first tap; the click handlers call it without a null check, so a tap
     * with no listener throws NullPointerException.
     */
    private CacheCloudListener listener;

    /**
     * The one-argument constructor skips initAttributes; all three inflate and wire the same views
     * through initContext.
     */
    public CacheCloud(Context context) {
        super(context);

        initContext(context);
    }

    public CacheCloud(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
        initContext(context);
    }

    public CacheCloud(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs);
        initContext(context);
    }

    private void initContext(Context context) {
        inflate(context, R.layout.cache_cloud_layout, this);

        // Loaded with the application context from BroadcastApplication rather than the context
        // passed to the constructor.
        progressAnimation = AnimationUtils.loadAnimation(BroadcastApplication.getContext(), R.anim.download_progress);

        cacheLayout = (RelativeLayout) findViewById(R.id.cache_cloud_layout);
        cacheButton = (ImageButton) findViewById(R.id.cache_cloud_cache_button);

        // The cache button is drawn at 0.6 alpha from the moment it is inflated.
        if (cacheButton != null)
            cacheButton.setAlpha(0.6f);

        cacheProgressBackground = (ImageView) findViewById(R.id.cache_cloud_progress_background);

        cacheProgressSegment1 = (ImageView) findViewById(R.id.cache_cloud_progress_segment_1);
        cacheProgressSegment2 = (ImageView) findViewById(R.id.cache_cloud_progress_segment_2);
        cacheProgressSegment3 = (ImageView) findViewById(R.id.cache_cloud_progress_segment_3);
        cacheProgressSegment4 = (ImageView) findViewById(R.id.cache_cloud_progress_segment_4);
        cacheProgressSegment5 = (ImageView) findViewById(R.id.cache_cloud_progress_segment_5);
        cacheProgressSegment6 = (ImageView) findViewById(R.id.cache_cloud_progress_segment_6);

        cacheQueued = (ImageView) findViewById(R.id.cache_cloud_download_queue);

        // The view changes state before the listener is called, so it reacts at once: when
        // BroadcastApplication.cache().queueCount() is above zero it shows QUEUED, otherwise
        // STARTING.
        cacheButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "cacheButton", DebugLogLevel.INFO);

                if (BroadcastApplication.cache().queueCount() > 0) {
                    setState(CacheState.QUEUED);
                } else {
                    setState(CacheState.STARTING);
                }

                listener.cacheContainer(containerData);
            }
        });

        // The queued icon and the progress background both open the options dialog for the same
        // container.
        cacheQueued.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "queue button", DebugLogLevel.INFO);

                listener.showCacheOptionsDialog(containerData);
            }
        });

        cacheProgressBackground.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "progress button", DebugLogLevel.INFO);

                listener.showCacheOptionsDialog(containerData);
            }
        });
    }

    private void initAttributes(Context context, AttributeSet attrs) {
    }

    public void setContainerData(ContainerData containerData) {
        this.containerData = containerData;
    }

    public void setListener(CacheCloudListener listener) {
        this.listener = listener;
    }

    /**
     * A null state returns without touching any view. Every case sets all nine views, so the
     * result never depends on the previous state.
     */
    public void setState(CacheState state) {
        if (state == null)
            return;

        switch (state) {

            // CACHED hides the button with INVISIBLE, keeping its space, and removes everything
            // else; NOT_CACHED differs only in showing the button.
            case CACHED: {
                setVisibility(cacheButton, INVISIBLE);
                setVisibility(cacheProgressBackground, GONE);
                setVisibility(cacheQueued, GONE);
                setProgress(cacheProgressSegment1, GONE, null);
                setProgress(cacheProgressSegment2, GONE, null);
                setProgress(cacheProgressSegment3, GONE, null);
                setProgress(cacheProgressSegment4, GONE, null);
                setProgress(cacheProgressSegment5, GONE, null);
                setProgress(cacheProgressSegment6, GONE, null);
            }
            break;
            case NOT_CACHED: {
                setVisibility(cacheButton, VISIBLE);
                setVisibility(cacheProgressBackground, GONE);
                setVisibility(cacheQueued, GONE);
                setProgress(cacheProgressSegment1, GONE, null);
                setProgress(cacheProgressSegment2, GONE, null);
                setProgress(cacheProgressSegment3, GONE, null);
                setProgress(cacheProgressSegment4, GONE, null);
                setProgress(cacheProgressSegment5, GONE, null);
                setProgress(cacheProgressSegment6, GONE, null);
            }
            break;
            // STARTING shows the empty progress background with no segments lit.
            case STARTING:
                setVisibility(cacheButton, INVISIBLE);
                setVisibility(cacheQueued, GONE);
                setVisibility(cacheProgressBackground, VISIBLE);
                setProgress(cacheProgressSegment1, GONE, null);
                setProgress(cacheProgressSegment2, GONE, null);
                setProgress(cacheProgressSegment3, GONE, null);
                setProgress(cacheProgressSegment4, GONE, null);
                setProgress(cacheProgressSegment5, GONE, null);
                setProgress(cacheProgressSegment6, GONE, null);
                break;

            // Each PROGRESS_n shows segments 1 through n with the nth animated and passes null to
            // the earlier ones to clear their animation; e.g. PROGRESS_3 shows 1 and 2 still, 3
            // animating, and removes 4 to 6.
            case PROGRESS_1:
                setVisibility(cacheButton, INVISIBLE);
                setVisibility(cacheQueued, GONE);
                setVisibility(cacheProgressBackground, VISIBLE);
                setProgress(cacheProgressSegment1, VISIBLE, progressAnimation);
                setProgress(cacheProgressSegment2, GONE, null);
                setProgress(cacheProgressSegment3, GONE, null);
                setProgress(cacheProgressSegment4, GONE, null);
                setProgress(cacheProgressSegment5, GONE, null);
                setProgress(cacheProgressSegment6, GONE, null);
                break;

            case PROGRESS_2:
                setVisibility(cacheButton, INVISIBLE);
                setVisibility(cacheQueued, GONE);
                setVisibility(cacheProgressBackground, VISIBLE);
                setProgress(cacheProgressSegment1, VISIBLE, null);
                setProgress(cacheProgressSegment2, VISIBLE, progressAnimation);
                setProgress(cacheProgressSegment3, GONE, null);
                setProgress(cacheProgressSegment4, GONE, null);
                setProgress(cacheProgressSegment5, GONE, null);
                setProgress(cacheProgressSegment6, GONE, null);
                break;

            case PROGRESS_3:
                setVisibility(cacheButton, INVISIBLE);
                setVisibility(cacheQueued, GONE);
                setVisibility(cacheProgressBackground, VISIBLE);
                setProgress(cacheProgressSegment1, VISIBLE, null);
                setProgress(cacheProgressSegment2, VISIBLE, null);
                setProgress(cacheProgressSegment3, VISIBLE, progressAnimation);
                setProgress(cacheProgressSegment4, GONE, null);
                setProgress(cacheProgressSegment5, GONE, null);
                setProgress(cacheProgressSegment6, GONE, null);
                break;

            case PROGRESS_4:
                setVisibility(cacheButton, INVISIBLE);
                setVisibility(cacheQueued, GONE);
                setVisibility(cacheProgressBackground, VISIBLE);
                setProgress(cacheProgressSegment1, VISIBLE, null);
                setProgress(cacheProgressSegment2, VISIBLE, null);
                setProgress(cacheProgressSegment3, VISIBLE, null);
                setProgress(cacheProgressSegment4, VISIBLE, progressAnimation);
                setProgress(cacheProgressSegment5, GONE, null);
                setProgress(cacheProgressSegment6, GONE, null);
                break;

            case PROGRESS_5:
                setVisibility(cacheButton, INVISIBLE);
                setVisibility(cacheQueued, GONE);
                setVisibility(cacheProgressBackground, VISIBLE);
                setProgress(cacheProgressSegment1, VISIBLE, null);
                setProgress(cacheProgressSegment2, VISIBLE, null);
                setProgress(cacheProgressSegment3, VISIBLE, null);
                setProgress(cacheProgressSegment4, VISIBLE, null);
                setProgress(cacheProgressSegment5, VISIBLE, progressAnimation);
                setProgress(cacheProgressSegment6, GONE, null);
                break;
            case PROGRESS_6:
                setVisibility(cacheButton, INVISIBLE);
                setVisibility(cacheQueued, GONE);
                setVisibility(cacheProgressBackground, VISIBLE);
                setProgress(cacheProgressSegment1, VISIBLE, null);
                setProgress(cacheProgressSegment2, VISIBLE, null);
                setProgress(cacheProgressSegment3, VISIBLE, null);
                setProgress(cacheProgressSegment4, VISIBLE, null);
                setProgress(cacheProgressSegment5, VISIBLE, null);
                setProgress(cacheProgressSegment6, VISIBLE, progressAnimation);
                break;

            // Every other state, including QUEUED set by the cache button, shows only the queued
            // icon; the cache button stays INVISIBLE and the progress views are removed.
            default:
                setVisibility(cacheButton, INVISIBLE);
                setVisibility(cacheProgressBackground, GONE);
                setVisibility(cacheQueued, VISIBLE);
                setProgress(cacheProgressSegment1, GONE, null);
                setProgress(cacheProgressSegment2, GONE, null);
                setProgress(cacheProgressSegment3, GONE, null);
                setProgress(cacheProgressSegment4, GONE, null);
                setProgress(cacheProgressSegment5, GONE, null);
                setProgress(cacheProgressSegment6, GONE, null);
                break;

        }
    }

    /**
     * Skips a null segment; otherwise it applies the visibility and attaches the given animation,
     * with null clearing any earlier one.
     */
    private void setProgress(ImageView progressBackground, int visibility, Animation animation) {
        if (progressBackground == null)
            return;

        setVisibility(progressBackground, visibility);
        progressBackground.setAnimation(animation);
    }

    /**
     * Applies only VISIBLE, INVISIBLE and GONE, and only when the view is not already in that
     * state; any other value, or a null view, leaves things unchanged.
     */
    private void setVisibility(ImageView layout, int visibility) {
        if (layout == null)
            return;

        if (visibility == INVISIBLE && layout.getVisibility() != INVISIBLE) {
            layout.setVisibility(INVISIBLE);
        } else if (visibility == GONE && layout.getVisibility() != GONE) {
            layout.setVisibility(GONE);
        } else if (visibility == VISIBLE && layout.getVisibility() != VISIBLE) {
            layout.setVisibility(VISIBLE);
        }
    }

    //Dialog and action events
    public interface CacheCloudListener {
        /**
         * Called by the cache button after the view has already moved to QUEUED or STARTING.
         */
        void cacheContainer(ContainerData containerData);

        /**
         * Called from the queued icon and the progress background with the current containerData.
         */
        void showCacheOptionsDialog(ContainerData containerData);

    }
}
