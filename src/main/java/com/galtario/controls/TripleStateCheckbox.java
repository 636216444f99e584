/*
 * Select-all checkbox with a third, indeterminate look, kept in its own state field apart from
 * CheckBox's checked flag. Each user toggle flips the field between unchecked and checked and
 * calls selectNone or selectAll. setState lets the owner show any state without calling the
 * listener. updateDrawable swaps the button image to match the state, optionally tinted white.
 */
package com.galtario.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.R;

import java.util.Objects;

public class TripleStateCheckbox extends CheckBox {
    public TripleStateCheckbox(Context context) {
        super(context);
        init();
    }

    public TripleStateCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TripleStateCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * These are the values for state. INDETERMINATE is reached only through setState.
     */
    public static final int UNCHECKED = 0;
    public static final int CHECKED = 1;
    public static final int INDETERMINATE = -1;

    public interface TripleStateCheckboxListener {
        void selectAll();
        void selectNone();
    }

    TripleStateCheckboxListener listener;

    public void setListener(TripleStateCheckboxListener tripleStateCheckboxListener) {
        this.listener = tripleStateCheckboxListener;
    }

    private int state;

    private boolean forceWhite = false;

    private void init() {
        this.state = UNCHECKED;
        updateDrawable();
        // Decides by state, not isChecked. From CHECKED or INDETERMINATE a toggle goes to
        // UNCHECKED and calls selectNone; from UNCHECKED it goes to CHECKED and calls selectAll.
        // For example, a click while INDETERMINATE clears everything.
        this.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (state != UNCHECKED) {
                state = UNCHECKED;
                if (listener != null) {
                    listener.selectNone();
                }
            } else {
                state = CHECKED;
                if (listener != null) {
                    listener.selectAll();
                }
            }
            updateDrawable();
        });
    }

    private void updateDrawable() {
        Drawable drawable = null;
        switch (state) {
            case CHECKED:
                drawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.i_check_box_checked, getContext().getTheme());
                break;
            case INDETERMINATE:
                drawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.i_check_box_indeterminate, getContext().getTheme());
                break;
            case UNCHECKED:
            default:
                drawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.i_check_box_unchecked, getContext().getTheme());
        }
        // SRC_ATOP paints the drawable's opaque pixels white. requireNonNull throws if the
        // drawable fails to load.
        if (forceWhite) {
            Objects.requireNonNull(drawable).setColorFilter(getContext().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        this.setButtonDrawable(drawable);
    }

    /**
     * Takes effect only on the next updateDrawable, so the current image stays until setState or a
     * toggle redraws it.
     */
    public void forceWhite() {
        this.forceWhite = true;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Does not touch the CheckBox checked flag, so no change listener fires and neither selectAll
     * nor selectNone is called. Unknown values are drawn as unchecked.
     */
    public void setState(int state) {
        this.state = state;
        updateDrawable();
    }
}
