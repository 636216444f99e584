/*
 * Compound view that inflates a layout holding title, subtitle and description texts plus two
 * buttons, and passes button taps on to a listener. The XML-driven constructors read the three
 * strings from styled attributes before inflating, and that order matters because initContext
 * copies those fields into the text views as it finds them. The button-text setters reach into
 * views created during inflation, so they work only after construction. Each tap is logged first
 * and then forwarded only if a listener has been set.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class RoundedSelectorLayout extends RelativeLayout {

	public static String TAG = "RoundedSelectorLayout";

	private TextView titleTextView;
	private TextView subtitleTextView;
	private TextView descriptionTextView;
	private Button leftButton;
	private Button rightButton;

	private String title;
	private String subtitle;
	private String description;

	private String leftButtonText;
	private String rightButtonText;
	/**
	 * May stay null, in which case button taps are logged and go no further.
	 */
	private RoundedSelectorLayoutListener listener;

	public void setListener(RoundedSelectorLayoutListener listener){
		this.listener = listener;
	}

	public RoundedSelectorLayout(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
		initContext(context);
	}

	public RoundedSelectorLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		initAttributes(context, attrs);
		initContext(context);
	}

	/**
	 * No attributes are read on this path, so title, subtitle and description are still null when
	 * initContext hands them to the text views.
	 */
	public RoundedSelectorLayout(Context context){
		super(context);
		initContext(context);
	}

	public void setLeftButtonText(String leftButtonText){
		this.leftButtonText = leftButtonText;
		// leftButton is assigned in initContext, which every constructor runs, so this setter is
		// usable on any constructed instance.
		leftButton.setText(leftButtonText);
	}

	public void setRightButtonText(String rightButtonText){
		this.rightButtonText = rightButtonText;
		rightButton.setText(rightButtonText);
	}

	private void initContext(Context context){

		inflate(context, R.layout.rounded_selector_layout, this);

		titleTextView = (TextView) findViewById(R.id.rounded_selector_title);
		titleTextView.setText(title);

		subtitleTextView = (TextView) findViewById(R.id.rounded_selector_subtitle);
		subtitleTextView.setText(subtitle);

		descriptionTextView = (TextView) findViewById(R.id.rounded_selector_description);
		descriptionTextView.setText(description);

		leftButton = (Button) findViewById(R.id.rounded_selector_left_button);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				Application.log().addUI(TAG, "leftButton", DebugLogLevel.INFO);
				if(listener != null){
					listener.leftButtonClick();
				}
			}
		});

		rightButton = (Button) findViewById(R.id.rounded_selector_right_button);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				Application.log().addUI(TAG, "rightButton", DebugLogLevel.INFO);
				if(listener != null){
					listener.rightButtonClick();
				}
			}
		});


	}

	private void initAttributes(Context context, AttributeSet attrs){
		// Indices below follow the styleable's attribute order, and getString returns null for any
		// attribute the XML leaves out.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedSelectorLayout, 0, 0);
		try {
			// styleable indices: 0 = description, 1 = subtitle, 2 = title
			this.title = a.getString(2);
			this.subtitle = a.getString(1);
			this.description = a.getString(0);
		} finally {
			// Recycling in finally returns the TypedArray even when one of the reads throws.
			a.recycle();
		}
	}

	/**
	 * Callbacks for the two buttons, invoked from the click handlers set in initContext.
	 */
	public interface RoundedSelectorLayoutListener {

		public abstract void leftButtonClick();

		public abstract void rightButtonClick();

	}
}
