package recyclerviewfastscroll.viewprovider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for ScrollerViewProvider of the RecyclerView fast-scroll library
 * (futuremind recyclerfastscroll), which no registry serves. Supplies the views of a FastScroller
 * and reacts when its handle is grabbed and released. The library's ViewBehavior animations are
 * left out: the two callbacks take their place.
 */
public abstract class ScrollerViewProvider {

    /**
     * @param container the FastScroller the view is added to
     * @return the handle, the part the user drags
     */
    public abstract View provideHandleView(ViewGroup container);

    /**
     * @param container the FastScroller the view is added to
     * @return the bubble shown beside the handle
     */
    public abstract View provideBubbleView(ViewGroup container);

    /**
     * @return the TextView inside the bubble that shows the section title
     */
    public abstract TextView provideBubbleTextView();

    /** Called when the user starts dragging the handle. */
    public abstract void onHandleGrabbed();

    /** Called when the user lets go of the handle. */
    public abstract void onHandleReleased();
}
