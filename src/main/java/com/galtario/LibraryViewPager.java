/*
 * A ViewPager whose swiping can be switched off. While swiping is disabled, both touch handlers
 * return false, so page drags are neither intercepted nor handled.
 */
package com.galtario;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class LibraryViewPager extends ViewPager {

	/**
	 * Starts true, so swiping stays off until swiperNoSwiping(true) is called.
	 */
	boolean swipeDisabled = true;

	public LibraryViewPager(@NonNull Context context) {
		super(context);
		// just use super
	}

	public LibraryViewPager(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		// just use super
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The && short-circuits, so the superclass never sees the event while swiping is disabled.
		return !swipeDisabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !swipeDisabled && super.onTouchEvent(event);
	}

	public void swiperNoSwiping(boolean enabled) {
		swipeDisabled = !enabled;
	}
}
