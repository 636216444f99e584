/*
 * A bottom sheet that spells out how the current search term will be read. It also has a switch
 * for the search-all-fields preference. The term and category come from the arguments. Toggling
 * the switch saves the preference, tells the listener and rebuilds the description text. The sheet
 * opens fully expanded, and dismissing it is forwarded to the listener.
 */
package com.galtario.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galtario.R;
import com.galtario.controls.SwitchThemed;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.SystemUtil;

import java.util.List;

public class SearchHelpDialogFragment extends BottomSheetDialogFragment {

    public static final String TAG = "SearchHelpDialogFragment";
    private static final String BUNDLE_SEARCH_TERM = "searchTerm";
    private static final String BUNDLE_SEARCH_CATEGORY = "searchCategory";
    private String searchTerm;
    private String searchCategory;
    SwitchThemed allFieldsSwitch;
    private View view;
    private TextView searchFieldInterpret;
    private ImageButton closeButton;
    /**
     * Set only by the three-argument constructor, so it is null after the system recreates the
     * sheet. Every call on it is guarded.
     */
    private SearchHelpDialogListener listener;

    /**
     * Used when the system recreates the sheet. The term and category come back from the
     * arguments; the listener does not.
     */
    public SearchHelpDialogFragment() {
    }

    /**
     * Puts the term and category in the arguments so they survive recreation. The listener is held
     * only in the field.
     */
    public SearchHelpDialogFragment(String search, String searchCategory, SearchHelpDialogListener listener) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_SEARCH_TERM, search);
        args.putString(BUNDLE_SEARCH_CATEGORY, searchCategory);
        setArguments(args);
        this.listener = listener;
    }

    /**
     * onChangeSearchScope runs after the all-fields switch changes and the new value is saved.
     * onDismiss runs after the sheet is dismissed.
     */
    public interface SearchHelpDialogListener {
        void onChangeSearchScope();
        void onDismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on each view creation. requireArguments() throws if the fragment was created
        // without arguments.
        searchTerm = requireArguments().getString(BUNDLE_SEARCH_TERM);
        searchCategory = requireArguments().getString(BUNDLE_SEARCH_CATEGORY);
        // Inflated with no parent, so the dialog decides the root's layout parameters.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_search_help_dialog, null);
        this.view = view;

        allFieldsSwitch = view.findViewById(R.id.search_tab_all_fields_switch);
        allFieldsSwitch.setChecked(Application.preferences().getSearchAllFields() );
        // The preference is saved before the listener is told and before the text is rebuilt, so
        // both see the new scope.
        allFieldsSwitch.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Search all fields switch: " + allFieldsSwitch.isChecked(), DebugLogLevel.INFO);
            Application.preferences().setSearchAllFields(allFieldsSwitch.isChecked());

            if ( listener != null ) {
                listener.onChangeSearchScope();
            }

            updateSearchOutput();
        });

        closeButton = view.findViewById(R.id.search_help_close_button);
        closeButton.setOnClickListener(v -> {
            dismiss();
        });


        updateSearchOutput();

        return view;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // On show, the sheet is set to expanded so it opens at full height rather than the
        // collapsed peek.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(dialogInterface -> {
            // design_bottom_sheet is the Material container that holds the sheet's content.
            FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        SystemUtil.setWindowTheme(dialog.getWindow());

        return dialog;
    }

    /**
     * Leaves the text unchanged when the term is empty. For tags rock and live joined by AND it
     * builds "Searching tags rock AND live in " plus the category. With no tags, all fields off,
     * category Albums and term blue, it builds "Searching Albums for 'blue' ".
     */
    private void updateSearchOutput() {

        if ( !searchTerm.isEmpty() ) {
            JsonQuery.SearchTerms searchStruct = JsonQuery.getSearchTermList(searchTerm);
            List<String> tags = JsonQuery.getSearchedTags(searchStruct);
            StringBuilder searchFieldText = new StringBuilder();
            searchFieldText.append("Searching ");

            if ( !tags.isEmpty() ) {
                searchFieldText.append("tags ");
                for (int i = 0; i < tags.size(); i++) {
                    searchFieldText.append(tags.get(i)).append(" ");
                    // A connector goes between tags only, never after the last one.
                    if (i < tags.size() - 1) {
                        searchFieldText.append(searchStruct.hasAnd() ? "AND " : "OR ");
                    }
                }
                // The inverted marker comes after the tag list and before the category.
                if (searchStruct.isInverted()) {
                    searchFieldText.append("(INVERTED) ");
                }
                searchFieldText.append("in ").append(searchCategory);
            } else {
                // The preference is read on each call, so after a toggle the text matches the new
                // setting.
                if (Application.preferences().getSearchAllFields()) {
                    searchFieldText.append("name, artist, album, genre ");
                } else {
                    searchFieldText.append(this.searchCategory).append(" ");
                }

                searchFieldText.append("for '").append(this.searchTerm).append("' ");
            }

            searchFieldInterpret = view.findViewById(R.id.search_tab_interpret);
            searchFieldInterpret.setText(searchFieldText.toString());
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if ( listener != null ) {
            listener.onDismiss();
        }
    }
}
