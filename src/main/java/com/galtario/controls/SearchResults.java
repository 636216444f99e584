/*
 * Bar shown while a search filter is active: it shows a fixed prefix string followed by the search
 * term in a separate color, and offers toggle, cancel and play actions through a listener.
 * setSearchTerm stores the term and calls update, which rebuilds the styled text and shows the
 * bar, or hides it when the term is empty. Cancel hides the bar itself before notifying the
 * listener, while toggle and play only notify. A layout transition on the play area slides its
 * appearing and disappearing children along Y over 400 ms.
 */
package com.galtario.controls;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

/**
 *
 * Search results box, appears when the user searches for a term.
 *
 */
public class SearchResults extends RelativeLayout {

	public static String TAG = "SearchResults";

	private TextView searchResultsText;

	private RelativeLayout searchResultsTextLayout;

	private RelativeLayout searchResultsCloseLayout;

	private RelativeLayout searchResultsPlayLayout;

	private SearchResultsListener searchResultsListener;

	/**
	 * Starts empty so the update call at the end of init hides the bar; it must never be null
	 * because update calls length() on it.
	 */
	private String searchTerm = "";

	public interface SearchResultsListener{
		public abstract void onToggle();
		public abstract void onCancel();
		public abstract void onPlay();
	}

	public SearchResults(Context context) {
		super(context);
		init(context);
	}

	public SearchResults(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SearchResults(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Inflate Layout
		inflate(context, R.layout.search_results, this);
		searchResultsText = (TextView) findViewById(R.id.search_results_filter_text);

		searchResultsTextLayout = (RelativeLayout) findViewById(R.id.search_results_filter_text_layout);
		searchResultsTextLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Application.log().addUI(TAG, "search results text", DebugLogLevel.INFO);
				if(searchResultsListener != null){
					searchResultsListener.onToggle();
				}
			}
		});

		searchResultsCloseLayout = (RelativeLayout) findViewById(R.id.search_results_close_layout);
		searchResultsCloseLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Application.log().addUI(TAG, "cancel search", DebugLogLevel.INFO);
				// Hiding leaves searchTerm as it was, so a later update() shows the bar again
				// unless the term is first cleared with setSearchTerm("").
				hide();
				if(searchResultsListener != null){
					searchResultsListener.onCancel();
				}
			}
		});

		searchResultsPlayLayout = (RelativeLayout) findViewById(R.id.search_results_play_layout);
		searchResultsPlayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Application.log().addUI(TAG, "play search", DebugLogLevel.INFO);
				if(searchResultsListener != null){
					searchResultsListener.onPlay();
				}
			}
		});

		// All four start delays are zeroed so the animations begin at once rather than after
		// LayoutTransition's default delays.
		LayoutTransition transition = new LayoutTransition();
		transition.setStartDelay(LayoutTransition.APPEARING, 0);
		transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
		transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
		transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);

		// slide along Y when appearing / disappearing
		ObjectAnimator appearAnimation = ObjectAnimator.ofFloat(null, View.Y, (float)searchResultsPlayLayout.getMeasuredHeight() - searchResultsPlayLayout.getY(), searchResultsPlayLayout.getY());
		ObjectAnimator disappearAnimation = ObjectAnimator.ofFloat(null, View.Y, searchResultsPlayLayout.getY(), (float)searchResultsPlayLayout.getMeasuredHeight() - searchResultsPlayLayout.getY());
		// Both animators have a null target because LayoutTransition sets the target to each child
		// being added or removed; their start and end Y values are taken from the play area's
		// position and measured height once, when init runs.
		transition.setAnimator(LayoutTransition.APPEARING, appearAnimation);
		transition.setAnimator(LayoutTransition.DISAPPEARING, disappearAnimation);
		transition.setDuration(400);
		searchResultsPlayLayout.setLayoutTransition(transition);

		// searchTerm is still empty here, so this call hides the bar until a term is set.
		update();
	}

	public void setListener(SearchResultsListener searchResultsListener){
		this.searchResultsListener = searchResultsListener;
	}

	public void setSearchTerm(String searchTerm){
		this.searchTerm = searchTerm;
		update();
	}

	/**
	 * The prefix comes from a string resource and the term is appended after it; only the appended
	 * part gets the color span.
	 */
	public void update(){
		if(searchTerm.length() > 0){
			String unstyled = getResources().getString(R.string.ib_search_filter_applied);
			int styledStart = unstyled.length();
			unstyled = unstyled + searchTerm;
			SpannableString styled;
			styled = new SpannableString(unstyled);
			// The span runs from the end of the prefix to the end of the string, so with a
			// 8-character prefix and the term "jazz" it covers indices 8 to 12;
			// EXCLUSIVE_EXCLUSIVE keeps it from growing if text is inserted at either edge.
			styled.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textColor)), styledStart, unstyled.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			searchResultsText.setText(styled);
			show();
		}else{
			hide();
		}
	}

	public void show(){
		// Visibility is set only when it differs, matching hide below.
		if(getVisibility() != View.VISIBLE){
			setVisibility(View.VISIBLE);
		}
	}

	public void hide(){
		if(getVisibility() != View.GONE){
			setVisibility(View.GONE);
		}
	}
}
