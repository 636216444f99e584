/*
 * Checkbox drawn as a tag chip for a flex-wrapped tag list. The standard box is hidden, the text
 * is centred, margins and padding are fixed in dp, and the background is themed. set binds a
 * TagHolder, taking the chip text and initial checked state from it, and stores the listener. A
 * click then reports the tag's tracks to onTagSelected or onTagUnSelected, according to the
 * checked state after the toggle.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.galtario.R;
import com.galtario.adapters.holders.TagHolder;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.MathUtil;

/**
 * creates styled AppCompatCheckBox, with added onClickListener to listen to on onTagSelected() and onTagUnSelected()
 */
public class TagBox extends AppCompatCheckBox {
    /**
     * Both stay null until set is called. Clicks before that report nothing because of the
     * listener check.
     */
    TagHolder tagHolder;
    TagBoxListener listener;

    /**
     * callbacks for tracks to select and unselect
     */
    public interface TagBoxListener {
        void onTagSelected(Object[] tracks);

        void onTagUnSelected(Object[] tracks);
    }

    public TagHolder getTagHolder() {
        return tagHolder;
    }

    /**
     * setChecked here does not fire the click listener, so binding an already selected tag does
     * not call onTagSelected. A chip can be rebound with a new holder and listener.
     */
    public void set(TagHolder tagHolder, TagBoxListener listener) {
        this.listener = listener;
        this.tagHolder = tagHolder;
        this.setText(tagHolder.name);
        if (tagHolder.isSelected()) {
            this.setChecked(true);
        } else {
            this.setChecked(false);
        }
    }

    public TagBox(Context context) {
        super(context);
        init(context);
    }

    public TagBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TagBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // This theme color is replaced by the checkbox_tag_text color state list when that
        // resolves, giving the text per-state colors. It stays only if the lookup returns null.
        this.setTextColor(ColorUtil.getAttrColor(getContext(), R.attr.themeColorHeadline));
        this.setButtonDrawable(null);
        this.setBackgroundResource(R.drawable.checkbox_tag_bg);
        ColorStateList colorStateList = AppCompatResources.getColorStateList(context, R.color.checkbox_tag_text);
        if (colorStateList != null) {
            this.setTextColor(colorStateList);
        }
        // FlexboxLayoutManager params are set up front: 4dp left and right, 2dp top and bottom. At
        // density 2 that is 8px and 4px.
        FlexboxLayoutManager.LayoutParams lp = new FlexboxLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin1 = (int) MathUtil.convertDpToPixel(4, context);
        int margin2 = (int) MathUtil.convertDpToPixel(2, context);
        lp.setMargins(margin1, margin2, margin1, margin2); // left, top, right, bottom
        this.setLayoutParams(lp);
        // The padding is 16dp horizontal and 8dp vertical, converted to pixels with the display
        // density.
        int paddingDp_1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        int paddingDp_2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        this.setPadding(paddingDp_1, paddingDp_2, paddingDp_1, paddingDp_2);
        this.setGravity(android.view.Gravity.CENTER);
        this.setTextAlignment(android.view.View.TEXT_ALIGNMENT_CENTER);
        // CompoundButton toggles the checked state before the click listener runs, so isChecked
        // already holds the new state. A click that checks the chip therefore reports
        // onTagSelected.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if (TagBox.this.isChecked()) {
                        listener.onTagSelected(tagHolder.tracks);
                    } else {
                        listener.onTagUnSelected(tagHolder.tracks);
                    }
                }
            }
        });
    }
}
