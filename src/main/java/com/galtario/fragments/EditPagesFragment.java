/*
 * Shows the library pages as a vertical list that the user can reorder by dragging and reset to
 * defaults. Items are moved inside EditPagesAdapter: drags start either from the adapter's
 * onStartDragging callback or from ItemTouchHelper's default long press. ReorderTouchCallback
 * passes each move's positions back to the adapter. A header button asks for confirmation before
 * resetting, and backAction tells the host that the page list changed.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.EditPagesAdapter;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class EditPagesFragment extends BaseFragment {
    public static final String TAG = "PagesFragment";
    View view;
    FragmentHeader fragmentHeader;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Empty because the page list lives in the adapter; there is nothing to reload.
     */
    @Override
    public void notifyDataRefreshed(boolean keepCache) {
    }

    @Override
    public void backAction() {
        // Leaving the screen reports the change so the host can rebuild its pages from the edited
        // order.
        actionListener.libraryPagesChanged();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit_pages, container, false);

        // Uses the listener field, which is assigned at construction, so it is non-null here.
        adapter = new EditPagesAdapter(getContext(), editPagesAdapterListener);
        fragmentHeader = view.findViewById(R.id.edit_pages_fragment_header);
        fragmentHeader.setListener((view, actionType) -> actionListener.headerAction(actionType));
        fragmentHeader.addImageButton(R.drawable.i_reset_settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //  Show dialog asking user to confirm
                Application.log().addGeneral(TAG, "Reset defaults", DebugLogLevel.INFO);
                // These keys are what ConfirmationDialogFragment reads for its title, message and
                // OK label.
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_HEADER", getResources().getString(R.string.ib_reset_pages));
                bundle.putString("BUNDLE_MESSAGE", getResources().getString(R.string.ib_reset_pages_descr));
                bundle.putString("BUNDLE_OK_TEXT", getResources().getString(R.string.ib_ok));
                ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(bundle);
                confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                    @Override
                    public void onOk() {
                        ((EditPagesAdapter)adapter).resetDefaults();
                    }

                    @Override
                    public void onCancel() {}

                    @Override
                    public void onDismiss() {	}
                });

                FragmentActivity activity = getActivity();
                // The dialog is shown only while the fragment is attached to an activity.
                if (activity != null) {
                    confirmationDialogFragment.show(activity.getSupportFragmentManager(), "ConfirmationDialogFragment");
                }
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView = view.findViewById(R.id.edit_pages_list_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        //  Set up reordering
        callback = new ReorderTouchCallback();
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        return view;
    }


    ItemTouchHelper.Callback callback;
    ItemTouchHelper touchHelper;

    private EditPagesAdapter.EditPagesAdapterListener editPagesAdapterListener = new EditPagesAdapter.EditPagesAdapterListener() {
        @Override
        public void onCheckChanged(RecyclerView.ViewHolder viewHolder, boolean isChecked) {
        }

        @Override
        public void onStartDragging(RecyclerView.ViewHolder viewHolder) {
            // Lets the adapter start a drag itself, on top of ItemTouchHelper's default long-press
            // drag.
            touchHelper.startDrag(viewHolder);
        }

    };


    public class ReorderTouchCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            int swipeFlags = 0;
            // Only vertical drags are allowed; with swipe flags at zero, swiping is turned off.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            ((EditPagesAdapter)adapter).onItemMove(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());

            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }
    }
}
