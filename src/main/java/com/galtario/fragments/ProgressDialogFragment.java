/*
 * A spinner ProgressDialog that uses the app's ProgressDialog style and shows a message from a
 * string resource. When the dialog is created, its window background is replaced with a
 * transparent drawable inset by 10 dp. Setting a cancel listener also makes it cancelable.
 */
package com.galtario.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.Nullable;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.util.MathUtil;

public class ProgressDialogFragment extends ProgressDialog {

    public ProgressDialogFragment(Context context, int stringId) {
        super(context, R.style.ProgressDialog);
        setMessage(context.getString(stringId));
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ColorDrawable margin = new ColorDrawable(Color.TRANSPARENT);

        float dpi = 10; // Set your dpi for margin
        // Converts 10 dp using the application context. InsetDrawable with a single value applies
        // that inset to all four sides, not just left and right.
        int marginLeftAndRight = (int) MathUtil.convertDpToPixel(dpi, Application.getContext());

        InsetDrawable insetDrawable = new InsetDrawable(margin, marginLeftAndRight);
        Window window = getWindow();
        if ( window != null ) {
            window.setBackgroundDrawable(insetDrawable);
        }
    }

    @Override
    public void setOnCancelListener(@Nullable DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        // Registering a cancel listener also turns on cancelable, so the listener can actually be
        // called.
        setCancelable(true);
    }
}
