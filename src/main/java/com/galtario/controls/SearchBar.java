/*
 * A search field with play, clear, help and tag buttons that keeps a trimmed copy of the typed
 * text in searchTerm and reports changes to a SearchBoxListener. A text watcher on the field
 * updates searchTerm and notifies the listener. textUpdate is switched off around programmatic
 * clears so those edits bypass the watcher. updateSearchUI shows the clear and play buttons only
 * while searchTerm is non-empty. The buttons need the hosting context to be an ActionListener, an
 * Activity and an ActionActivity, for hiding the keyboard, showing it and opening the help dialog.
 */
package com.galtario.controls;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.activities.ActionActivity;
import com.galtario.fragments.SearchHelpDialogFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.SystemUtil;

public class SearchBar extends RelativeLayout {

    public static String TAG = "SearchBar";
    ImageButton playButton;
    ImageButton clearSearchButton;
    ImageButton helpButton;
    ImageButton tagButton;
    private EditText textInput;
    private View view;
    private SearchBoxListener listener;
    private String searchTerm = "";
    /**
     * When false, the text watcher ignores changes. Each place that clears it sets it back to true
     * right after its setText call.
     */
    boolean textUpdate = true;

    public SearchBar(Context context) {
        super(context);
        init(context, null);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    /**
     * The term is stored trimmed before the field is set, so the watcher then sees text equal to
     * searchTerm. It only forwards that text to the listener, without logging again; for example "
     * rock " is stored and displayed as "rock".
     */
    public void setSearchTerm(String term) {
        updateSearchTerm(term);
        textInput.setText(searchTerm);
    }

    /**
     * The watcher is suppressed here, so the listener is not notified. The clear and play buttons
     * are hidden.
     */
    public void clearSearchTerm() {
        textUpdate = false;
        textInput.setText("");
        searchTerm = "";
        textUpdate = true;
        // updateSearchTerm is bypassed here, so the buttons are refreshed explicitly.
        updateSearchUI();
    }

    public void setListener(SearchBoxListener listener) {
        this.listener = listener;
    }

    /**
     * Sets play visibility directly; the next updateSearchUI call overrides it based on
     * searchTerm.
     */
    public void showPlay(boolean show) {
        if (show) {
            if (playButton.getVisibility() != View.VISIBLE) {
                playButton.setVisibility(VISIBLE);
            }
        } else if (playButton.getVisibility() != View.GONE) {
            playButton.setVisibility(GONE);
        }
    }

    public void init(Context context, AttributeSet attrs) {

        view = inflate(context, R.layout.search_box_layout, this);

        textInput = view.findViewById(R.id.search_box_text);
        textInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                if (textUpdate) {
                    // Until the database reports loaded, typed text is erased at once, and
                    // searchTerm and the listener are left untouched.
                    if (!Application.db().getLoaded()) {
                        textInput.getText().clear();
                    } else {
                        // The listener is called on every edit, even when trimming leaves
                        // searchTerm unchanged, such as typing a trailing space after "abc".
                        updateSearchTerm(s.toString());
                        if (listener != null)
                            listener.onSearchChanged(searchTerm);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        playButton = view.findViewById(R.id.search_box_play_icon);
        // Hides the keyboard through the hosting ActionListener before asking the listener to
        // play.
        playButton.setOnClickListener(view -> {

            Application.log().addUI(TAG,"Play Search results", DebugLogLevel.INFO);
            ((ActionListener) this.view.getContext()).hideSoftKeyboard(this.view);

            if(listener != null)
                listener.onPlay();
        });
        playButton.setVisibility(GONE);

        clearSearchButton = view.findViewById(R.id.search_box_clear_icon);
        // Unlike clearSearchTerm, this notifies onClearSearch and then reopens the keyboard if it
        // is hidden, so a new term can be typed at once.
        clearSearchButton.setOnClickListener(view -> {
            Application.log().addGeneral(TAG,"Clear Search", DebugLogLevel.INFO);
            searchTerm = "";
            textUpdate = false;
            textInput.setText("");
            textUpdate = true;
            clearSearchButton.setVisibility(GONE);
            playButton.setVisibility(GONE);

            if (listener != null) {
                listener.onClearSearch();
            }

            // Keyboard handling needs the context to be an Activity. Any exception is logged, and
            // the cleared state still stands.
            try {

                boolean showing = SystemUtil.isKeyboardShowing(this.view,(Activity) this.view.getContext());

                // Only reopen the keyboard if it is not currently showing
                if (!showing)
                    SystemUtil.showSoftKeyboard((Activity) this.view.getContext());
            } catch (Exception ex) {
                Application.log().addGeneral(TAG,"Error handling soft keyboard: " + ex.getMessage(), DebugLogLevel.ERROR);
            }
        });

        helpButton = view.findViewById(R.id.search_box_help_icon);
        helpButton.setColorFilter(ColorUtil.getAttrColor(helpButton.getContext(),R.attr.themeColorBody));
        helpButton.setOnClickListener(view -> {
            Application.log().addUI(TAG,"Help button", DebugLogLevel.INFO);
            // The help icon stays in the primary color while the dialog is open and returns to the
            // body color in onDismiss.
            helpButton.setColorFilter(ColorUtil.getAttrColor(getContext(),R.attr.themeColorPrimary));

            // The dialog receives searchTerm as it is at the moment of the click.
            SearchHelpDialogFragment dialog = new SearchHelpDialogFragment(searchTerm,"track list", new SearchHelpDialogFragment.SearchHelpDialogListener() {
                @Override
                public void onChangeSearchScope() {
                    Application.log().addUI(TAG,"Change search scope", DebugLogLevel.INFO);
                    // A scope change is forwarded only when there is a term to search with.
                    if(!searchTerm.isEmpty() && listener != null)
                        listener.onChangeSearchScope();
                }

                @Override
                public void onDismiss() {
                    Application.log().addUI(TAG,"Close help", DebugLogLevel.INFO);
                    helpButton.setColorFilter(ColorUtil.getAttrColor(helpButton.getContext(),R.attr.themeColorBody));
                }
            });
            dialog.show(((ActionActivity) this.view.getContext()).getSupportFragmentManager(), "SearchHelpDialogFragment");
        });


        tagButton = view.findViewById(R.id.search_box_tag_icon);
        // The tag button starts with the body tint; setTagButtonHighlight switches it later.
        setTagButtonHighlight(false);

        tagButton.setOnClickListener(view -> {

            Application.log().addUI(TAG,"Tag button", DebugLogLevel.INFO);

            if(listener != null)
                listener.onTagButton();
        });
    }

    private void updateSearchTerm(String newSearchTerm) {

        // Because of trimming, leading and trailing spaces never count as a change, and a term of
        // only spaces becomes empty, which hides the clear and play buttons.
        newSearchTerm = newSearchTerm.trim();

        if (!newSearchTerm.equals(searchTerm)) {
            searchTerm = newSearchTerm;

            Application.log().addGeneral(TAG,"Search text changed: " + searchTerm, DebugLogLevel.INFO);
            updateSearchUI();
        }
    }

    private void updateSearchUI() {
        if (!searchTerm.isEmpty()) {
            clearSearchButton.setVisibility(VISIBLE);

            // Play button is always visible so long as there is a search .
            playButton.setVisibility(VISIBLE);

        } else {

            // We should always associate an empty string with no search
            clearSearchButton.setVisibility(GONE);
            playButton.setVisibility(GONE);
        }
    }

    public void setTagButtonHighlight(boolean highlight) {
        if (highlight) {
            tagButton.setColorFilter(ColorUtil.getAttrColor(getContext(),R.attr.themeColorPrimary));
        } else {
            tagButton.setColorFilter(ColorUtil.getAttrColor(getContext(),R.attr.themeColorBody));
        }
    }
    public interface SearchBoxListener {
        void onPlay();
        void onTagButton();
        void onSearchChanged(String searchTerm);
        void onChangeSearchScope();
        void onClearSearch();
    }
}
