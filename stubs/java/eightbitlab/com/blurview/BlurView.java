package eightbitlab.com.blurview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.eightbitlab.blurview.R;

/**
 * Stand-in for BlurView of the BlurView library (Dimezis/BlurView, package
 * eightbitlab.com.blurview), which no registry serves. Only the members the app calls.
 *
 * It does NOT blur: the library's renderer is not rebuilt. Once set up with a target it draws,
 * under its children, the frame-clear drawable and then its overlay colour (attribute
 * blurOverlayColor, read through the library's own R, com.eightbitlab.blurview.R). Before
 * setupWith it draws nothing of its own, as the library does.
 */
public class BlurView extends FrameLayout implements BlurViewFacade {

    private final int overlayColor;
    private BlurTarget blurTarget;
    private Drawable frameClearDrawable;
    private float blurRadius;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BlurView, defStyleAttr, 0);
        overlayColor = a.getColor(R.styleable.BlurView_blurOverlayColor, Color.TRANSPARENT);
        a.recycle();
        setWillNotDraw(false);
    }

    /**
     * @param target the content this view sits over
     * @return this view's settings, to chain
     */
    public BlurViewFacade setupWith(BlurTarget target) {
        this.blurTarget = target;
        invalidate();
        return this;
    }

    @Override
    public BlurViewFacade setFrameClearDrawable(Drawable frameClearDrawable) {
        this.frameClearDrawable = frameClearDrawable;
        invalidate();
        return this;
    }

    @Override
    public BlurViewFacade setBlurRadius(float radius) {
        this.blurRadius = radius;
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (blurTarget != null) {
            if (frameClearDrawable != null) {
                // The drawable is usually the window's own background: its bounds are put back.
                Rect bounds = frameClearDrawable.copyBounds();
                frameClearDrawable.setBounds(0, 0, getWidth(), getHeight());
                frameClearDrawable.draw(canvas);
                frameClearDrawable.setBounds(bounds);
            }
            canvas.drawColor(overlayColor);
        }
        super.onDraw(canvas);
    }
}
