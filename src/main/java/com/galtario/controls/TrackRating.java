/*
 * Shows a thumbs-up or thumbs-down icon for a track's stored star rating. The icon's edge size
 * comes from an XML attribute or DEFAULT_SIZE and is written into the image's layout params during
 * inflation, so attributes are read first. setTrackId looks the rating up and either logs an error
 * and returns 0 without touching the image, or redraws the icon and returns the rating.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.MathUtil;

/**
 *
 * Track Rating Control
 *
 */
public class TrackRating extends RelativeLayout {

	public static String TAG = "TrackRating";

	public static Integer DEFAULT_SIZE = 70;

	private ImageView ratingImage;
	private RelativeLayout ratingImageLayout;

	private Long trackId;
	private Long rating;

	private ActionListener actionListener;

	/**
	 * Read in initAttributes before initContext uses it; the single-argument constructor keeps 70.
	 */
	Integer size = DEFAULT_SIZE;

	public TrackRating(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
		initContext(context);
	}

	public TrackRating(Context context, AttributeSet attrs){
		super(context, attrs);
		initAttributes(context, attrs);
		initContext(context);
	}

	public TrackRating(Context context){
		super(context);
		initContext(context);
	}

	public Long setTrackId(Long trackId){
		this.trackId = trackId;
		this.rating = JsonLookup.getStarRating(trackId, ContainerType.TRACK);
		if(this.rating == null){
			Application.log().addGeneral(TAG, "", DebugLogLevel.ERROR);
			// The image keeps whatever state it had before, and callers get 0 instead of null.
			return 0L;
		}
		updateRating();
		return this.rating;
	}

	public void setActionListener(ActionListener actionListener){
		this.actionListener = actionListener;
	}

	private void initContext(Context context){

		inflate(context, R.layout.track_rating_control_layout, this);

		// The result is written straight into the image's layout params as both height and width.
		Integer sizePX = MathUtil.convertPixelToDp(size, context);

		ratingImage = findViewById(R.id.track_rating_control_image);
		ratingImage.getLayoutParams().height = sizePX;
		ratingImage.getLayoutParams().width = sizePX;
		ratingImageLayout = findViewById(R.id.list_item_artwork_layout_layout);

	}

	private void initAttributes(Context context, AttributeSet attrs){
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TrackRating, 0, 0);
		try {
			// styleable index 0 = size
			this.size = a.getInteger(0, DEFAULT_SIZE);
		} finally {
			a.recycle();
		}
	}

	private void updateRating(){
		// Only ratings 1 and 5 map to icons; any other value, such as 3, hides the image. rating
		// is non-null here because setTrackId returns early on null.
		if(rating == 1){
			ratingImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_down_fill, null));
			ratingImage.setVisibility(View.VISIBLE);
		}else if(rating == 5){
			ratingImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_icon_thumb_up_fill, null));
			ratingImage.setVisibility(View.VISIBLE);
		}else{
			ratingImage.setVisibility(View.GONE);
		}
	}
}
