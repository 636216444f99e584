/*
 * Shows one section of a container, with a title, subtitle, image, rating and disc number, plus a
 * cache button for the section's tracks. load stores the container and starts a
 * LoadSectionViewHolderTask. The task's callback replaces the track array, updates the cache
 * button and notifies the listener. The cache button callbacks set up by load send the most
 * recently loaded tracks as the selected track ids when caching. refresh repeats load with the
 * stored container and tracks.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.CacheViewHolder;
import com.galtario.R;
import com.galtario.TouchPulseAnimator;
import com.galtario.controls.CacheButton;
import com.galtario.controls.UserRating;
import com.galtario.iblib.Application;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.CacheStateItem;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.LongUtil;
import com.galtario.tasks.LoadSectionViewHolderTask;

public class SectionViewHolder extends CacheViewHolder {
    public static final String TAG = "SectionViewHolder";

    public View view;
    public TextView titleTextView;
    public TextView subTitleTextView;
    public ImageView imageView;
    public UserRating userRating;
    public LinearLayout sectionLayout;
    public TextView infoTextView;
    public TextView discNumberTextView;

    LoadSectionViewHolderTask loadSectionViewHolderTask;
    SectionViewHolderListener listener;
    ActionListener actionListener;

    /**
     * Stays null until the first load, so refresh before any load passes a null container to the
     * task.
     */
    private ContainerData containerData = null;
    /**
     * Starts as an empty array so getTracks returns an array before the first load completes.
     */
    private Object[] tracks = new Object[0];
    /**
     * Incremented by every load. A callback acts only if the value it captured still equals this
     * field. For example, two quick loads capture 1 and 2, and the first callback returns early
     * because 1 != 2.
     */
    private int loadGeneration = 0;

    public SectionViewHolder(View itemView, ActionListener actionListener) {
        super(itemView);

        this.actionListener = actionListener;

        view = itemView;
        titleTextView = (TextView) view.findViewById(R.id.list_section_title);
        subTitleTextView = (TextView) view.findViewById(R.id.list_section_sub_title);
        infoTextView = (TextView) view.findViewById(R.id.list_section_additional_text);
        imageView = (ImageView) view.findViewById(R.id.list_section_image);
        userRating = (UserRating) view.findViewById(R.id.list_section_user_rating);
        sectionLayout = (LinearLayout) view.findViewById(R.id.list_section_layout);
        discNumberTextView = (TextView) view.findViewById(R.id.list_section_disc_number);

        // Both touch listeners animate the whole row view, so pressing the image pulses the entire
        // row.
        view.setOnTouchListener(new TouchPulseAnimator(view));
        imageView.setOnTouchListener(new TouchPulseAnimator(view));

        // The button shows the CACHED state until a load result supplies the real state.
        setupCacheButton(new CacheStateItem(CacheState.CACHED));
    }

    public void setListener(SectionViewHolderListener listener) {
        this.listener = listener;
    }

    public interface SectionViewHolderListener {
        void onComplete(Object[] tracks);
    }

    public Object[] getTracks() {
        return this.tracks;
    }

    /**
     * Feeds the last loaded tracks back in as input, so the new load starts from the previous
     * result rather than from empty.
     */
    public void refresh() {
        load(containerData, tracks);
    }

    public void load(ContainerData containerData, Object[] tracks) {
        this.containerData = containerData;
        final int generation = ++loadGeneration;

        // Every load creates a new task. Its callback replaces the track array and the button
        // state, then passes the new tracks to the listener. Results of superseded loads are ignored.
        loadSectionViewHolderTask = new LoadSectionViewHolderTask(this.containerData, this, tracks, (item, t) -> {
            if (generation != loadGeneration) return;
            this.tracks = t;
            setupCacheButton(item);

            if (listener != null) {
                listener.onComplete(this.tracks);
            }
        });

        // If the task cannot start, the failure is only logged and the holder keeps its previous
        // tracks and button state.
        try {
            loadSectionViewHolderTask.execute();
        } catch (Exception e) {
            Application.log().silentFail(e);
            Application.log().addGeneral(TAG, "Unable to start UI update thread (" + TAG + ") " + e.getMessage(), DebugLogLevel.WARN);
        }

        // Each load replaces the button listener. The callbacks use the containerData passed to
        // this load, but read the tracks field at click time, so they send the latest loaded
        // tracks.
        cacheButton.setListener(new CacheButton.CacheButtonListener() {
            @Override
            public void onCache() {
                Application.log().addUI(TAG, "Cache Track", DebugLogLevel.INFO);

                // Shows a local state before the request is sent: QUEUED when the cache already
                // has queued work, otherwise DOWNLOADING.
                if (BroadcastApplication.cache().queueCount() > 0) setupCacheButton(new CacheStateItem(CacheState.QUEUED));
                else setupCacheButton(new CacheStateItem(CacheState.DOWNLOADING));

                if (actionListener != null) {
                    // This writes the current tracks as ids into the ContainerData passed to load,
                    // changing that shared object before it is handed to cacheContainer.
                    containerData.setSelectedTrackIds(LongUtil.toList(SectionViewHolder.this.tracks));
                    actionListener.cacheContainer(containerData);
                }
            }

            @Override
            public void onRemove() {

            }

            @Override
            public void onPromptRemove() {
                if (actionListener != null) {
                    actionListener.showDownloadedOptionsDialog(containerData);
                }
            }

            @Override
            public void onOptions() {
                actionListener.showCacheOptionsDialog(containerData);
            }
        });
    }
}
