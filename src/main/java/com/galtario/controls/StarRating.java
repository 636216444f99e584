/*
 * Row of five stars in which each slot has a filled and an empty image, and updateUI shows exactly
 * one of the two per slot, used both to display a rating and optionally to collect one. The scale,
 * read from XML before inflation, picks between a large and a small layout and drawable set, so it
 * has to be settled before init runs. setRating stores the value and redraws, tinting filled stars
 * with the accent color when the value changed and animation was asked for; previewRating redraws
 * tinted without storing anything. When made clickable, each star reports its 1-based position to
 * the listener, which decides whether to call setRating with it.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

/**
 *
 * Star rating element
 *
 * This element can be instantiated as a view and inserted into another view, or set to display inline in the xml
 *
 */
public class StarRating extends LinearLayout {

	public final static String TAG = "StarRating";

	public final static Float SCALE_LARGE = 0.85f;
	public final static Float SCALE_SMALL = 0.55f;
	public enum StarScale {
		SMALL, LARGE
	}

	/**
	 * Return value of inflate with this control as root, which is the control itself, so hiding
	 * view hides the whole row.
	 */
	View view;
	Long rating;
	Long lastSavedRating;
	/**
	 * When true the row stays visible for a zero or null rating and shows five empty stars.
	 */
	boolean showIfZero;

	public interface StarRatingListener{
		public abstract void onRatingsClicked(Long ratings);
	}

	private StarRatingListener listener;

	public void setListener(StarRatingListener listener){
		this.listener = listener;
	}

	/**
	 * Slot i holds star i+1; both arrays have five entries, all filled in by init.
	 */
	ImageView[] ratingImage;
	ImageView[] ratingImageEmpty;

	StarScale scale = StarScale.LARGE;

	public StarRating(Context context) {
		super(context);
		this.showIfZero = false;
		this.rating = 0L;
		this.lastSavedRating = 0L;
		ratingImage = new ImageView[5];
		ratingImageEmpty = new ImageView[5];
		init(context);
	}

	public StarRating(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.showIfZero = false;
		this.rating = 0L;
		this.lastSavedRating = 0L;
		ratingImage = new ImageView[5];
		ratingImageEmpty = new ImageView[5];
		// Attributes are read before init so that scale already selects the right layout and
		// drawables.
		initAttributes(context, attrs);
		init(context);
	}

	public StarRating(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.showIfZero = false;
		this.rating = 0L;
		this.lastSavedRating = 0L;
		ratingImage = new ImageView[5];
		ratingImageEmpty = new ImageView[5];
		// No attributes are read on this path, so scale stays LARGE.
		init(context);
	}

	private void initAttributes(Context context, AttributeSet attrs){
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StarRating, 0, 0);
		try {
			// styleable index 0 = scale
			String scaleStr = a.getString(0);
			if(scaleStr!=null && scaleStr.toLowerCase().equals("small")){
				scale = StarScale.SMALL;
			}
		} finally {
			a.recycle();
		}
	}

	public void init(Context context) {

		// Inflate Layout
		if(scale == StarScale.SMALL){
			view = inflate(context, R.layout.star_rating_sml, this);
		}else{
			view = inflate(context, R.layout.star_rating, this);
		}

		ratingImage[0] = (ImageView) view.findViewById(R.id.star_rating_1);
		ratingImage[1] = (ImageView) view.findViewById(R.id.star_rating_2);
		ratingImage[2] = (ImageView) view.findViewById(R.id.star_rating_3);
		ratingImage[3] = (ImageView) view.findViewById(R.id.star_rating_4);
		ratingImage[4] = (ImageView) view.findViewById(R.id.star_rating_5);

		ratingImageEmpty[0] = (ImageView) view.findViewById(R.id.star_rating_1_empty);
		ratingImageEmpty[1] = (ImageView) view.findViewById(R.id.star_rating_2_empty);
		ratingImageEmpty[2] = (ImageView) view.findViewById(R.id.star_rating_3_empty);
		ratingImageEmpty[3] = (ImageView) view.findViewById(R.id.star_rating_4_empty);
		ratingImageEmpty[4] = (ImageView) view.findViewById(R.id.star_rating_5_empty);

		// Filled stars start untinted; which of the two images shows in each slot is decided by
		// the first updateUI call.
		for (ImageView img : ratingImage) {
			img.setImageDrawable(getStarIcon(false));
		}

		for (ImageView img : ratingImageEmpty) {
			img.setImageDrawable(getEmptyStarIcon());
		}
	}

	public View getView(){
		return view;
	}

	/**
	 * The preview value is not stored, and the showIfZero flag from the last setRating still
	 * decides visibility.
	 */
	public void previewRating(Long preview){
		updateUI(preview, true);
	}

	public void setRating(Long rating, boolean showIfZero, boolean animateToNewValue){
		boolean animate = false;
		// Animation needs both the old and new value to be non-null and different, plus
		// animateToNewValue true: going from 3 to 4 with true tints the stars, 3 to 3 does not.
		if(rating!= null && this.rating!=null && !rating.equals(this.rating)){
			if(animateToNewValue==true){
				animate = true;
			}
		}
		this.rating = rating;
		this.showIfZero = showIfZero;

		updateUI(rating, animate);
	}

	private void updateUI(Long rating, boolean animate){
		// For rating 3, slots 0 to 2 show filled stars and slots 3 and 4 show empty ones; a null
		// rating with showIfZero true shows all five empty.
		if(showIfZero == true || (rating != null && rating != 0)){
			setVisibility(view, View.VISIBLE);
			for(int i = 0; i < ratingImage.length; i++){
				if(rating != null && i < rating){
					if(animate){
						// highlighted star for a changed or previewed rating
						ratingImage[i].setImageDrawable(getStarIcon(true));
					}else{
						ratingImage[i].setImageDrawable(getStarIcon(false));
					}
					setVisibility(ratingImage[i], View.VISIBLE);
					setVisibility(ratingImageEmpty[i], View.GONE);
				}else{
					setVisibility(ratingImage[i], View.GONE);
					setVisibility(ratingImageEmpty[i], View.VISIBLE);
				}
			}
		}else{
			setVisibility(view, View.GONE);
		}
	}

	/**
	 * When highlighted is true, LightingColorFilter multiplies by black, which zeroes the original color,
	 * then adds the accent, so the star is drawn in the accent color.
	 */
	public Drawable getStarIcon(boolean highlighted){
		Drawable image ;
		// Each call loads the drawable matching the current scale, so filled stars stay the same
		// size as the layout chosen in init.
		if(scale.equals(StarScale.LARGE)){
			image = getResources().getDrawable(R.drawable.ic_icon_star_full);
		}else{
			image = getResources().getDrawable(R.drawable.ic_icon_star_full_sml);
		}
		if(highlighted==true) {
			image.setColorFilter(new LightingColorFilter(Color.BLACK, getResources().getColor(R.color.colorAccent)));
		}
		return image ;
	}

	public Drawable getEmptyStarIcon(){
		Drawable image ;
		if(scale.equals(StarScale.LARGE)){
			image = getResources().getDrawable(R.drawable.ic_icon_star_empty);
		}else{
			image = getResources().getDrawable(R.drawable.ic_icon_star_empty_sml);
		}
		return image ;
	}

	/**
	 * Passing false only clears the clickable flag; listeners attached by an earlier call with
	 * true remain set.
	 */
	public void setRatingsClickable(boolean clickable){
		for(int i=0; i<ratingImageEmpty.length; i++) {
			ratingImageEmpty[i].setClickable(clickable);
		}
		for(int i=0; i<ratingImage.length; i++) {
			ratingImage[i].setClickable(clickable);
		}

		if(clickable==true) {

			for (int i = 0; i < ratingImage.length; i++) {
				// A final boxed copy of i+1 is made per iteration because the loop variable itself
				// cannot be captured by the anonymous listener.
				final Integer rating = (i + 1);

				ratingImage[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Application.log().addUI(TAG, "ratingImage " + String.valueOf(rating), DebugLogLevel.INFO);
						if(listener != null) {
							listener.onRatingsClicked(rating.longValue());
						}
					}

				});
			}

			for (int i = 0; i < ratingImageEmpty.length; i++) {
				final Integer rating = (i + 1);
				ratingImageEmpty[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Application.log().addUI(TAG, "ratingImageEmpty " + String.valueOf(rating), DebugLogLevel.INFO);
						if(listener != null) {
							listener.onRatingsClicked(rating.longValue());
						}
					}

				});
			}
		}
	}

	/**
	 *
	 * Changes the visibility of a view only when it differs
	 *
	 * @param v
	 * @param visibility
	 */
	private void setVisibility(View v, int visibility){
		if(v.getVisibility() != visibility){
			v.setVisibility(visibility);
		}
	}
}
