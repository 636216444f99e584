/*
 * Text view that takes its size, color, weight and padding from app-wide styling data, either from
 * a home entry picked by index or from preference values. style records the type and index and
 * then applies one of three variants: default, main (default plus padding) and sub-main. Because
 * refreshDrawableState calls style again with the stored values before the superclass refresh, the
 * styling is reapplied on every drawable-state refresh.
 */
package com.galtario.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineHome;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.MathUtil;

public class StyledTextView extends AppCompatTextView {

	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_MAIN = 1;
	public static final int TYPE_SUB_MAIN = 2;

	private int type = TYPE_DEFAULT;
	/**
	 * Holds the last non-null index passed to style, 0 at first; refreshDrawableState passes it
	 * boxed, so from the first refresh on, the home branch is used whenever homes has an entry at
	 * this index, even if init styled from preferences.
	 */
	private int homeIndex = 0;

	public StyledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public StyledTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs){
		// A null index makes this first pass use the preference values.
		style(TYPE_DEFAULT, null);
	}

	@Override
	public void refreshDrawableState() {
		style(type, homeIndex);
		super.refreshDrawableState();
	}

	public void style(int type, Integer homeIndex){
		this.type = type;
		// A null argument keeps the stored index, but the branches below test the argument, so a
		// call with null always styles from preferences.
		if(homeIndex != null){
			this.homeIndex = homeIndex;
		}
		if(type == TYPE_DEFAULT || type == TYPE_MAIN){
			// An index inside the homes array picks that home; otherwise preferences are used, so
			// with three homes an index of 3 falls back.
			if(homeIndex != null && Application.homeContentDataFile().getHomes().length > homeIndex){
				SuggestionEngineHome home = Application.homeContentDataFile().getHomes()[homeIndex];
				setTextSize(home.getMainTitleSize());
				setTextColor(ColorUtil.hexToInt(home.getMainTitleColor()));
				if(home.getMainTitleWeight() != null && home.getMainTitleWeight().equals("bold")){
					// Bold is requested as a style on the regular font rather than through a
					// separate bold font file.
					setTypeface(ResourcesCompat.getFont(getContext(), R.font.sarabun_regular), Typeface.BOLD);
				}else{
					setTypeface(ResourcesCompat.getFont(getContext(), R.font.sarabun_regular), Typeface.NORMAL);
				}
				// On the home path a main title gets only bottom padding, while on the preferences
				// path it gets equal top and bottom padding.
				if(type == TYPE_MAIN){
					setPadding(0, 0, 0, MathUtil.convertPixelToDp(home.getMainTitlePadding(), getContext()));
				}
			}else{
				setTextSize(Application.preferences().getStyledTextMainSize());
				setTextColor(ColorUtil.hexToInt(Application.preferences().getStyledTextMainColor()));
				if(Application.preferences().getStyledTextMainWeight().equals("bold")){
					setTypeface(ResourcesCompat.getFont(getContext(), R.font.sarabun_regular), Typeface.BOLD);
				}else{
					setTypeface(ResourcesCompat.getFont(getContext(), R.font.sarabun_regular), Typeface.NORMAL);
				}
				if(type == TYPE_MAIN){
					setPadding(0, MathUtil.convertPixelToDp(Application.preferences().getStyledTextMainPadding(), getContext()), 0, MathUtil.convertPixelToDp(Application.preferences().getStyledTextMainPadding(), getContext()));
				}
			}
		}else if(type == TYPE_SUB_MAIN){
			if(homeIndex != null && Application.homeContentDataFile().getHomes().length > homeIndex){
				SuggestionEngineHome home = Application.homeContentDataFile().getHomes()[homeIndex];
				setTextSize(home.getMainSubtitleSize());
				setTextColor(ColorUtil.hexToInt(home.getMainSubtitleColor()));
				setPadding(0, 0, 0, MathUtil.convertPixelToDp(home.getMainSubtitlePadding(),getContext()));
			}else{
				setTextSize(Application.preferences().getStyledTextSubSize());
				setTextColor(ColorUtil.hexToInt(Application.preferences().getStyledTextSubColor()));
				setPadding(0, 0, 0, MathUtil.convertPixelToDp(Application.preferences().getStyledTextSubPadding(), getContext()));
			}
		}
	}
}
