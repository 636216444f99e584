/*
 * An image button that cycles through three repeat modes: 0 for off, 1 for repeat all and 2 for
 * repeat one. Each mode shows a drawable taken from XML attributes. Each click advances the mode
 * and redraws the image, tinted grey when off and in the primary theme color otherwise. It then
 * reports the new RepeatState to the registered listener. setRepeatState sets a mode from outside
 * without notifying that listener.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.galtario.R;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.util.ColorUtil;

public class RepeatButton extends AppCompatImageButton {

    /**
     * Current mode id, kept to the same mapping as setRepeatState: NONE is 0, ALL is 1, ONE is 2.
     */
    int repeatState;
    Drawable imageRepeatOff;
    Drawable imageRepeatOne;
    Drawable imageRepeatAll;
    private RepeatButtonListener listener;

    public interface RepeatButtonListener {
        void onClick(RepeatState newRepeatState);
    }

    /**
     * An overload taking a RepeatButtonListener; it does not replace the standard View click
     * listener.
     */
    public void setOnClickListener(RepeatButtonListener listener) {
        this.listener = listener;
    }

    /**
     * This constructor and the three-argument one read no attributes, so all three drawables stay
     * null and the state starts at 0.
     */
    public RepeatButton(Context context) {
        super(context);
    }

    public RepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        try (TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RepeatButton, 0, 0)) {
            repeatState = a.getInteger(R.styleable.RepeatButton_repeat_state, 0);
            imageRepeatOff = a.getDrawable(R.styleable.RepeatButton_image_repeat_off);
            imageRepeatOne = a.getDrawable(R.styleable.RepeatButton_image_repeat_one);
            imageRepeatAll = a.getDrawable(R.styleable.RepeatButton_image_repeat_all);
        }

        // Only the image is set here. The tint is first applied by a click or by setRepeatState.
        switch (repeatState) {
            case 0:
                setImageDrawable(imageRepeatOff);
                break;
            case 1:
                setImageDrawable(imageRepeatAll);
                break;
            case 2:
                setImageDrawable(imageRepeatOne);
                break;
        }
    }

    public RepeatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performClick() {

        // The superclass call runs any standard click listener and accessibility handling before
        // the state changes. The listener called afterwards receives the already advanced state.
        super.performClick();

		/* Switch image states and update button background */
        nextState();
        setStateBackground();

        if (listener != null) {
            listener.onClick(RepeatState.getRepeatState(repeatState));
        }

        return true;
    }

    private void nextState() {
        // The next mode comes from RepeatState, and only its id is kept, so the switch statements
        // here work on plain integers.
        repeatState = RepeatState.getNextState(repeatState).getId();
    }

    private void setStateBackground() {

        switch (repeatState) {
            case 0:
                setImageDrawable(imageRepeatOff);
                setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorGreyscale));
                break;
            case 1:
                setImageDrawable(imageRepeatAll);
                setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary));
                break;
            case 2:
                setImageDrawable(imageRepeatOne);
                setColorFilter(ColorUtil.getAttrColor(getContext(), R.attr.themeColorPrimary));
                break;
        }
    }

    public void setRepeatState(RepeatState state) {

        switch (state) {
            case NONE:
                repeatState = 0;
                break;
            case ALL:
                repeatState = 1;
                break;
            case ONE:
                repeatState = 2;
                break;
        }
        setStateBackground();
    }

    public void setRepeatState(Integer state) {
        setRepeatState(RepeatState.getRepeatState(state));
    }
}
