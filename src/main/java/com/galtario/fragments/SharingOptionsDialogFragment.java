/*
 * Builds a modal dialog that offers share actions for a playlist, in one of two modes chosen by
 * whether a public playlist id has been set. With no id it shows the unshared description and the
 * share layout, with share and cancel buttons; with an id it shows the shared layout, with revoke,
 * visit and cancel buttons. Every button closes the dialog first and then reports the choice to
 * the optional listener. The id and the listener must be set before the dialog is created, because
 * onCreateDialog reads the id once when it builds the view.
 */
package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.util.MathUtil;

public class SharingOptionsDialogFragment extends BaseDialogFragment {

    public static final String TAG = "SharingOptionsDialogFragment";

    /**
     * Receives the button choice after the dialog has closed; it may stay null, and then a click
     * only dismisses the dialog.
     */
    private SharingOptionsListener listener;
    /**
     * Null means the playlist is not shared yet; a non-null value both selects the shared layout
     * and is passed to onVisit as the share key.
     */
    private String publicPlaylistId;

    public interface SharingOptionsListener {
        void onCancel();

        void onShare();

        void onRevoke();

        void onVisit(String shareKey);
    }

    public void setListener(SharingOptionsListener listener) {
        this.listener = listener;
    }

    public String getPublicPlaylistId() {
        return publicPlaylistId;
    }

    public void setPublicPlaylistId(String publicPlaylistId) {
        this.publicPlaylistId = publicPlaylistId;
    }

    private View view;

    private Button cancelButton;
    private Button shareButton;
    private Button revokeButton;
    private Button visitButton;

    private TextView descriptionTextView;

    private View shareLayout;
    private View sharedLayout;
    AlertDialog alertDialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_sharing_options_dialog, null);

        descriptionTextView = view.findViewById(R.id.sharing_options_description);

        if (publicPlaylistId == null) {
            descriptionTextView.setText(getResources().getText(R.string.ib_sharing_options_unshared_desc));
        } else {
            descriptionTextView.setText(getResources().getText(R.string.ib_sharing_options_desc));
        }

        // Revoke and visit belong to the shared layout and share to the unshared one, yet all
        // three get listeners; only the buttons in the visible layout can be tapped.
        revokeButton = view.findViewById(R.id.sharing_options_shared_revoke_button);
        revokeButton.setOnClickListener((v) -> {
            alertDialog.dismiss();
            if (listener != null) {
                listener.onRevoke();
            }
        });

        shareButton = view.findViewById(R.id.sharing_options_share_button);
        shareButton.setOnClickListener((v) -> {
            alertDialog.dismiss();
            if (listener != null) {
                listener.onShare();
            }
        });

        visitButton = view.findViewById(R.id.sharing_options_shared_visit_button);
        visitButton.setOnClickListener((v) -> {
            alertDialog.dismiss();
            if (listener != null) {
                listener.onVisit(publicPlaylistId);
            }
        });

        shareLayout = view.findViewById(R.id.sharing_options_share_layout);
        sharedLayout = view.findViewById(R.id.sharing_options_shared_layout);

        // Each layout has its own cancel button, so the reference is looked up in whichever layout
        // is shown.
        if (publicPlaylistId != null) {
            shareLayout.setVisibility(View.GONE);
            sharedLayout.setVisibility(View.VISIBLE);

            cancelButton = view.findViewById(R.id.sharing_options_shared_cancel_button);
            cancelButton.setOnClickListener((v) -> {
                alertDialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            });

        } else {
            sharedLayout.setVisibility(View.GONE);
            shareLayout.setVisibility(View.VISIBLE);

            cancelButton = view.findViewById(R.id.sharing_options_cancel_button);
            cancelButton.setOnClickListener((v) -> {
                alertDialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            });
        }

        // alertDialog is assigned only here, after the click handlers were created; this works
        // because clicks can only arrive once the returned dialog is on screen.
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        builder.setView(view);
        alertDialog = builder.create();

        // A fully transparent background inset by 20 dp on every side keeps the custom view away
        // from the window edges; the dp value is converted to pixels for the current display
        // density.
        if (alertDialog.getWindow() != null) {
            ColorDrawable dialogColour = new ColorDrawable(0);
            float px = MathUtil.convertDpToPixel(20, Application.getContext());
            InsetDrawable inset = new InsetDrawable(dialogColour, (int) px);
            alertDialog.getWindow().setBackgroundDrawable(inset);
        }

        return alertDialog;
    }
}
