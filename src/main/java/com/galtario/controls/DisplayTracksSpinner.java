/*
 * Spinner control for choosing which tracks are displayed, with its options taken from
 * R.array.ib_display_tracks_options. On creation it inflates its layout and attaches the adapter.
 * Outside the layout editor it then selects the option matching the download preferences.
 * updateSelection can be called again later to resync with the preferences, after which the
 * listener passed to setListener is attached again.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.galtario.R;
import com.galtario.iblib.Application;

public class DisplayTracksSpinner extends RelativeLayout {

    private View view;
    private Spinner spinner;

    private AdapterView.OnItemSelectedListener listener;

    public DisplayTracksSpinner(Context context) {
        super(context);
        init(context);
    }

    public DisplayTracksSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DisplayTracksSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.ib_display_tracks_options, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_checked);

        view = inflate(context, R.layout.display_tracks_spinner, this);
        spinner = view.findViewById(R.id.settings_track_display_spinner);
        spinner.setAdapter(adapter);

        // The preference read is skipped in the layout editor preview.
        if (!view.isInEditMode()) {
            updateSelection();
        }
    }

    public void setListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
        spinner.setOnItemSelectedListener(listener);
    }

    public void updateSelection() {
        // The listener is detached around setSelection and then reattached from the stored field,
        // which is why setListener keeps a copy.
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(getPreferenceIndex());
        spinner.setOnItemSelectedListener(listener);
    }

    public int getPreferenceIndex() {

        // Index 2 applies when neither flag is set. Download-only is checked first, so if both
        // flags are set the result is 0.
        int index = 2;

        if (Application.preferences().getDownloadOnly()) {
            index = 0;
        } else if (Application.preferences().getNonDownloadedOnly()) {
            index = 1;
        }

        return index;
    }
}
