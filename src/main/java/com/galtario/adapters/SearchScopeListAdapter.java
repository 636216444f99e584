/*
 * Shows three search scope options, each with a label and a description, as a single-choice list
 * in which a radio icon marks the selected row. The text is loaded from string resources in the
 * constructor and again on every notifyDataSetChanged. Tapping a row stores it in selectedItem,
 * tells the optional listener and refreshes the list so every icon is redrawn. The hosting
 * activity must implement ActionListener or construction fails.
 */
package com.galtario.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class SearchScopeListAdapter extends BaseAdapter {
    public static final String TAG = "SDCardListAdapter";

    private View view;
    String[] optionLabels;
    String[] optionLabelDescrs;
    /**
     * Index of the chosen row; starts at the first option and changes only when a row is tapped.
     */
    Integer selectedItem = 0;
    private SearchScopeListListener listener;

    private Activity activity;
    ActionListener actionListener;

    public interface SearchScopeListListener {
        public void onSelected(int position);
    }

    public SearchScopeListAdapter(Activity activity, SearchScopeListListener listener) {
        this.activity = activity;
        // Any activity that does not implement ActionListener makes the constructor throw a
        // RuntimeException.
        if (activity instanceof ActionListener) {
            actionListener = (ActionListener) activity;
        } else {
            throw new RuntimeException("Parent must implement OnInteractionListener");
        }
        this.listener = listener;
        // The arrays must exist before getCount is called, since it reads optionLabels.length.
        loadData();
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads the arrays before notifying, so each refresh reads the strings from resources
        // again.
        loadData();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Always three, the size fixed in loadData.
        return optionLabels.length;
    }

    @Override
    public Object getItem(int position) {
        return optionLabels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Integer getSelectedItem() {
        return selectedItem;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; a new one is inflated only when convertView is
        // null.
        view = convertView;
        final TextView optionText, optionDescription;
        final ImageView optionSelectedIcon;

        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            if (layoutInflater != null) {
                // Inflated without a parent, so layout parameters on the XML root are not applied
                // to the row.
                view = layoutInflater.inflate(R.layout.search_scope_list_view, null);
            }
        }
        optionText = view.findViewById(R.id.search_option);
        optionDescription = view.findViewById(R.id.search_option_description);
        optionSelectedIcon = view.findViewById(R.id.search_selected_icon);

        optionText.setText(optionLabels[position]);
        optionDescription.setText(optionLabelDescrs[position]);

        // selectedItem is an Integer, so equals compares it with the boxed position; e.g. a
        // selectedItem of 2 checks only the third row.
        if (selectedItem.equals(position)) {
            optionSelectedIcon.setBackground(ResourcesCompat.getDrawable(view.getResources(), R.drawable.ic_radio_circle_checked, view.getContext().getTheme()));
        } else {
            optionSelectedIcon.setBackground(ResourcesCompat.getDrawable(view.getResources(), R.drawable.ic_radio_circle_empty, view.getContext().getTheme()));
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "Search option", DebugLogLevel.INFO);
                // The index is stored before the listener and the refresh run, so both see the new
                // selection.
                selectedItem = position;
                if (listener != null) listener.onSelected(position);
                SearchScopeListAdapter.this.notifyDataSetChanged();
            }
        });
        return view;
    }

    private void loadData() {
        // Both arrays are filled index by index so that label i and description i belong to the
        // same option; changing one size means changing the other, and getCount follows
        // optionLabels.
        optionLabels = new String[3];
        optionLabels[0] = Application.getContext().getResources().getString(R.string.ib_upload_music_folder);
        optionLabels[1] = Application.getContext().getResources().getString(R.string.ib_upload_music_device);
        optionLabels[2] = Application.getContext().getResources().getString(R.string.ib_upload_music_select_folder);

        optionLabelDescrs = new String[3];
        optionLabelDescrs[0] = Application.getContext().getResources().getString(R.string.ib_upload_music_folder_descr);
        optionLabelDescrs[1] = Application.getContext().getResources().getString(R.string.ib_upload_music_device_descr);
        optionLabelDescrs[2] = Application.getContext().getResources().getString(R.string.ib_upload_music_select_folder_descr);

    }
}
