/*
 * Shows a dialog when the play queue ends, with three choices: close it, repeat the whole queue
 * and play, or clear the jukebox. Each button dismisses the dialog first, then calls the inherited
 * action listener. On TV devices the three buttons get a rounded background and a focus handler,
 * and OK takes initial focus. The view is wrapped in an AlertDialog with the dialog animation
 * style and a transparent window background inset by 20 dp.
 */
package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.R;
import com.galtario.TVUtil;
import com.galtario.iblib.Application;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.util.MathUtil;
import com.galtario.iblib.util.SystemUtil;

public class EndOfQueueDialog extends BaseDialogFragment {

    public static final String TAG = "EndOfQueueDialog";
    private View view;

    private EndOfQueueDialogListener listener;

    Button okButton;
    Button repeatOnButton;
    Button clearButton;

    public void setListener(EndOfQueueDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_end_of_queue, null);

        okButton = view.findViewById(R.id.end_of_queue_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        repeatOnButton = view.findViewById(R.id.end_of_queue_repeat_button);
        repeatOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then sets repeat to ALL with the flag true and resumes playback
                // through the host.
                getDialog().dismiss();
                actionListener.setRepeat(RepeatState.ALL, true);
                actionListener.play();
            }
        });

        clearButton = view.findViewById(R.id.end_of_queue_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // All flags are passed as true. Their meaning lives in the action listener.
                actionListener.clearJukebox(true, true, true);
            }
        });

        // Apply TV specific button styling, if it is a TV device.
        if (SystemUtil.isTVDevice()) {
            okButton.setBackground(ResourcesCompat.getDrawable(Application.getContext().getResources(),
                    R.drawable.btn_tv_rounded, okButton.getContext().getTheme()));
            // On focus changes, TVUtil.handleMenuButtonFocus receives the button and whether it
            // gained focus. The same handler is attached to all three buttons.
            okButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TVUtil.handleMenuButtonFocus(v, hasFocus);
                }
            });

            repeatOnButton.setBackground(ResourcesCompat.getDrawable(Application.getContext().getResources(),
                    R.drawable.btn_tv_rounded, repeatOnButton.getContext().getTheme()));
            repeatOnButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TVUtil.handleMenuButtonFocus(v, hasFocus);
                }
            });

            clearButton.setBackground(ResourcesCompat.getDrawable(Application.getContext().getResources(),
                    R.drawable.btn_tv_rounded, clearButton.getContext().getTheme()));
            clearButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TVUtil.handleMenuButtonFocus(v, hasFocus);
                }
            });

            // Ensure the Ok button has TV remote control focus, if it is a TV device.
            okButton.requestFocus();
        }

        // The ContextThemeWrapper applies the dialogAnimation style to the dialog built here.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        builder.setView(view);

        AlertDialog alertDialog = builder.create();
        // getWindow can return null, so the window settings below are applied only when a window
        // exists.
        if (alertDialog.getWindow() != null) {
            // Asks for the soft keyboard to be visible whenever this dialog's window has focus.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            final ColorDrawable background = new ColorDrawable(Color.TRANSPARENT);
            // 20 dp is converted to pixels for this device. The InsetDrawable then leaves that
            // margin of transparent space on every side of the dialog.
            float margin = MathUtil.convertDpToPixel(20, Application.getContext());
            InsetDrawable inset = new InsetDrawable(background, (int)margin);
            alertDialog.getWindow().setBackgroundDrawable(inset);
        }

        return alertDialog;
    }

    public interface EndOfQueueDialogListener{
        void onOk();
        void onActivateQueueRepeat();
    }
}
