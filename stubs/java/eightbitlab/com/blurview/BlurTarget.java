package eightbitlab.com.blurview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for BlurTarget of the BlurView library (Dimezis/BlurView, package
 * eightbitlab.com.blurview), which no registry serves. A plain FrameLayout that marks the content
 * a BlurView sits over; the app only inflates it and hands it to BlurView.setupWith.
 */
public class BlurTarget extends FrameLayout {

    public BlurTarget(Context context) {
        super(context);
    }

    public BlurTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurTarget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
