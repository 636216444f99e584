/*
 * Holds one list row's view and its cache button, and sets the button's state and visibility from
 * a CacheStateItem. That item is either passed in directly or fetched by a
 * GetCacheButtonStateTask, which gets this::setupCacheButton as its callback. Header rows are
 * handled differently from ordinary rows both for the state shown and for hiding.
 */
package com.galtario;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.controls.CacheButton;
import com.galtario.fragments.tasks.GetCacheButtonStateTask;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.CacheStateItem;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.PreferenceUtil;

public class CacheViewHolder extends RecyclerView.ViewHolder {

    public View view;
    public CacheButton cacheButton;
    public ContainerData containerData;
    boolean isHeader;
    Animation progressAnimation;
    /**
     * At most one task is kept per holder; the Object[] overload replaces it on each call.
     */
    private GetCacheButtonStateTask getCacheButtonStateTask = null;

    public CacheViewHolder(View v) {
        super(v);

        isHeader = false;

        view = v;
        progressAnimation = AnimationUtils.loadAnimation(BroadcastApplication.getContext(), R.anim.download_progress);
        cacheButton = v.findViewById(R.id.list_item_cache_button);
        containerData = null;

        view.setOnTouchListener(new TouchPulseAnimator(view));
    }

    public void setHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }

    /**
     * Does nothing when the item or the button is missing; a row layout without
     * list_item_cache_button leaves cacheButton null.
     */
    public void setupCacheButton(CacheStateItem cacheStateItem) {
        if (cacheStateItem == null || cacheButton == null)
            return;

        if (isHeader) {
            cacheButton.setCacheState(cacheStateItem.getCacheState());
        } else if (cacheStateItem.isPreload() && PreferenceUtil.isStreamingOnly()) {
            cacheButton.setCacheState(CacheState.NOT_CACHED);
        } else {
            cacheButton.setCacheState(cacheStateItem.getCacheState());
        }

        // Hide uncached or preloaded (non-header) items when download icons are turned off
        if (!Application.preferences().getShowTrackDownloadIcons()) {
            // This test reads the item's own state, so a non-header preload row is hidden even
            // when its state is cached.
            if ((cacheStateItem.getCacheState().equals(CacheState.NOT_CACHED) ||
                    cacheStateItem.isPreload()) &&
                    !isHeader) {
                cacheButton.setVisibility(View.GONE);
                return;
            }
        }

        // Set explicitly because a reused holder may still be GONE from an earlier row.
        cacheButton.setVisibility(View.VISIBLE);
    }

    public void setupCacheButton(Object[] cacheButtonParams) {

        // The earlier task is asked to cancel before a new one starts, so a rebound row does not
        // keep an old lookup pending.
        if (getCacheButtonStateTask != null) {
            getCacheButtonStateTask.cancel();
            getCacheButtonStateTask = null;
        }

        getCacheButtonStateTask = new GetCacheButtonStateTask(cacheButtonParams, this::setupCacheButton);

        getCacheButtonStateTask.execute();
    }
}
