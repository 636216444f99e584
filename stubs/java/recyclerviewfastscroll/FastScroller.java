package recyclerviewfastscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import recyclerviewfastscroll.viewprovider.ScrollerViewProvider;

/**
 * Stand-in for FastScroller of the RecyclerView fast-scroll library (futuremind
 * recyclerfastscroll), which no registry serves. Only the members the app calls, with the
 * library's behaviour in small: a LinearLayout laid beside a RecyclerView that holds a bubble and
 * a handle from a ScrollerViewProvider. The handle follows the list's scroll position; dragging it
 * scrolls the list to the matching adapter position and, if the adapter is a SectionTitleProvider,
 * puts that position's section title in the bubble.
 */
public class FastScroller extends LinearLayout {

    private RecyclerView recyclerView;
    private ScrollerViewProvider viewProvider;
    private View handle;
    private View bubble;
    private TextView bubbleTextView;
    private boolean dragging;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (!dragging) {
                placeHandle(scrollProportion());
            }
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.END | Gravity.TOP);
        setClipChildren(false);
    }

    /**
     * Attaches the scroller to a list; calling it again with the same list keeps one listener.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
        post(() -> placeHandle(scrollProportion()));
    }

    /**
     * Replaces the bubble and handle by the provider's views.
     */
    public void setViewProvider(ScrollerViewProvider viewProvider) {
        removeAllViews();
        this.viewProvider = viewProvider;
        bubble = viewProvider.provideBubbleView(this);
        handle = viewProvider.provideHandleView(this);
        bubbleTextView = viewProvider.provideBubbleTextView();
        addView(bubble);
        addView(handle);
        post(() -> placeHandle(scrollProportion()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeHandle(scrollProportion());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || handle == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the handle's column takes a touch; the rest goes to the views beneath.
                if (event.getX() < handle.getLeft()) {
                    return false;
                }
                dragging = true;
                handle.setPressed(true);
                viewProvider.onHandleGrabbed();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                handle.setPressed(false);
                viewProvider.onHandleReleased();
                return true;
            default:
                return dragging;
        }
    }

    /**
     * Moves the handle under the finger and scrolls the list to the same share of its items.
     */
    private void scrollTo(float y) {
        float range = getHeight() - handle.getHeight();
        float proportion = range <= 0 ? 0f : Math.max(0f, Math.min(1f, (y - handle.getHeight() / 2f) / range));
        placeHandle(proportion);

        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int position = Math.min(adapter.getItemCount() - 1, (int) (proportion * adapter.getItemCount()));
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        if (bubbleTextView != null && adapter instanceof SectionTitleProvider) {
            bubbleTextView.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
        }
    }

    /**
     * @return how far the list is scrolled, from 0 (top) to 1 (bottom)
     */
    private float scrollProportion() {
        if (recyclerView == null) {
            return 0f;
        }
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        return range <= 0 ? 0f : Math.max(0f, Math.min(1f, recyclerView.computeVerticalScrollOffset() / (float) range));
    }

    /**
     * Puts the handle at the given share of the scroller's height, with the bubble's bottom at
     * the handle's middle.
     */
    private void placeHandle(float proportion) {
        if (handle == null) {
            return;
        }
        float y = proportion * Math.max(0, getHeight() - handle.getHeight());
        handle.setY(y);
        if (bubble != null) {
            bubble.setY(Math.max(0f, y + handle.getHeight() / 2f - bubble.getHeight()));
        }
    }
}
