/*
 * Spinner control for the keep-screen-awake setting, with its options taken from
 * R.array.ib_keep_screen_awake_options. On creation it inflates its layout, attaches the adapter
 * and, outside the layout editor, selects the stored preference. updateSelection resyncs with the
 * preference and restores the listener given to setListener.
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

public class KeepAwakeSpinner extends RelativeLayout {

    private View view;
    private Spinner spinner;

    private AdapterView.OnItemSelectedListener listener;

    public KeepAwakeSpinner(Context context) {
        super(context);
        init(context);
    }

    public KeepAwakeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KeepAwakeSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.ib_keep_screen_awake_options, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_checked);

        view = inflate(context, R.layout.keep_awake_spinner, this);
        spinner = view.findViewById(R.id.settings_keep_awake_spinner);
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
        // The listener is detached while the selection is set and then reattached from the stored
        // field.
        spinner.setOnItemSelectedListener(null);
        // The stored preference is used directly as the spinner position, so it must lie within
        // the range of the options array.
        spinner.setSelection(Application.preferences().getKeepAwake());
        spinner.setOnItemSelectedListener(listener);
    }
}
