/*
 * Shows a dialog that cycles through a fixed array of usage tips one at a time, with a welcome
 * line shown only on the first tip. onCreate sets a no-title style, onCreateView tints the dialog
 * window and inflates the layout, and onViewCreated wires the buttons and renders the current tip
 * through setTipText. tipIndex is the shared state: the next button advances it and wraps to zero
 * after the last tip, and setTipText reads it to fill the tip text and the counter. Tapping the
 * root view or the close button dismisses the dialog and then notifies the optional listener.
 */
package com.galtario.fragments;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galtario.R;

import java.util.Objects;

public class UsageTipDialogFragment extends DialogFragment {
    public static final String TAG = "UsageTipDialogFragment";
    /**
     * Zero-based position into tips; it stays within 0 to tips.length - 1 because the next button
     * wraps it.
     */
    int tipIndex = 0;

    UsageTipDialogListener listener;

    TextView welcomeText;
    Button nextButton;
    Button closeButton;
    TextView tipTextIndex;
    TextView tipText;

    public static String[] tips = {
            "To play an album (or artist, genre, etc) tap the artwork. To open and list the tracks, tap the name of the album.",
            "You can group and sort your library in a variety of ways, tap the \"Albums\" tab once to activate it, and again for options.",
            "Your library has many display options available, including \"Tile\" and \"List\" modes. Explore the side menu > Library Display Options for more.",
            "There are many options and customizable features available in the side menu. If you run into any issues or have questions please let us know!",
    };

    public void setListener(UsageTipDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.usage_tips_dialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog and its window are required to be non-null here, so requireNonNull throws
        // NullPointerException if the fragment is shown without a dialog.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setBackgroundDrawable(new ColorDrawable(inflater.getContext().getColor(R.color.transparent_semi)));
        return inflater.inflate(R.layout.fragment_usage_tip_dialog, container);
    }

    @Override
    public void onViewCreated(View inflatedView, Bundle savedInstanceState) {
        super.onViewCreated(inflatedView, savedInstanceState);
        // A tap anywhere on the root view closes the dialog, just like the close button.
        inflatedView.setOnClickListener((view) -> this.close());

        welcomeText = inflatedView.findViewById(R.id.usage_tip_welcome);

        nextButton = inflatedView.findViewById(R.id.usage_tip_next);
        nextButton.setOnClickListener((view) -> {
            // Wraps around: with 4 tips, index 3 goes back to 0 instead of 4, which would make
            // tips[tipIndex] throw.
            if (tipIndex < tips.length - 1) {
                this.tipIndex++;
            } else {
                this.tipIndex = 0;
            }
            setTipText();
        });

        closeButton = inflatedView.findViewById(R.id.usage_tip_close);
        closeButton.setOnClickListener((view) -> this.close());

        tipTextIndex = inflatedView.findViewById(R.id.usage_tip_index);
        tipText = inflatedView.findViewById(R.id.usage_tip_text);

        // The views must be looked up before this first call, because setTipText writes to
        // tipText, tipTextIndex and welcomeText.
        setTipText();
    }


    /**
     * Dismisses first, then notifies the listener set through setListener. A null dialog skips the
     * dismissal but still notifies, and a null listener is skipped.
     */
    private void close() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (listener != null) {
            listener.onClose();
        }
    }

    private void setTipText() {
        tipText.setText(tips[tipIndex]);
        // The counter is one-based: index 0 of 4 tips passes 1 and 4 to the format string.
        tipTextIndex.setText(getString(R.string.ib_usage_tip_index_text, tipIndex + 1, tips.length));
        if (tipIndex == 0) {
            welcomeText.setVisibility(View.VISIBLE);
        } else {
            welcomeText.setVisibility(View.GONE);
        }
    }

    public interface UsageTipDialogListener {
        void onClose();
    }
}
