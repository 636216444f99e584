/*
 * Shows a bottom sheet that lists sort options for a container, plus a button that reverses the
 * sort direction. Picking a row or tapping the direction button reports a SortType to the
 * listener, and every such tap closes the sheet, listener or not. Swiping the sheet fully hidden
 * also closes the dialog, and when the dialog opens its peek height is set to about two thirds of
 * the layout height.
 */
package com.galtario.controls;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.galtario.R;
import com.galtario.adapters.LibrarySortAdapter;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.SortType;

public class LibrarySortDialog extends BottomSheetDialog
{
    public interface LibrarySortDialogListener
    {
        void onSelect(SortType sortType);
    }

    public final String TAG = "LibrarySortDialog";

    View view;

    /**
     * May be null; each path that reports a choice checks it first.
     */
    private final LibrarySortDialogListener listener;

    ContainerData containerData;

    RecyclerView recyclerView;
    LibrarySortAdapter librarySortAdapter;

    ImageButton closeButton;
    ImageButton sortButton;

    public LibrarySortDialog(Context context, ContainerData containerData, LibrarySortDialogListener listener)
    {
        super(context, R.style.sort_dialog);

        this.listener = listener;
        this.containerData = containerData;

        view = View.inflate(getContext(), R.layout.library_sort_dialog, null);

        recyclerView = view.findViewById(R.id.library_sort_item_list);

        // The chosen row's type is forwarded, and the dialog closes even without a listener.
        librarySortAdapter = new LibrarySortAdapter(containerData, sortType -> {
            if (listener != null)
            {
                listener.onSelect(sortType);
            }

            dismiss();
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(librarySortAdapter);

        closeButton = view.findViewById(R.id.library_sort_close_button);
        closeButton.setOnClickListener(view -> dismiss());

        sortButton = view.findViewById(R.id.library_sort_direction_button);
        // The starting icon shows the container's current direction.
        setSortIcon(containerData.getSortType().isAscending());
        sortButton.setOnClickListener(view -> {
            if (listener != null)
            {
                // The inverse is worked out from containerData's current sort type on each tap,
                // since this dialog never changes that type. The icon and the listener both get
                // the reversed direction.
                setSortIcon(containerData.getSortType().getInverse().isAscending());
                listener.onSelect(containerData.getSortType().getInverse());
            }

            dismiss();
        });

        // setContentView must come first: it places the view inside the sheet container, and
        // BottomSheetBehavior.from needs that parent.
        setContentView(view);
        configureBottomSheetBehavior(view);
    }

    private void setSortIcon(boolean isAscending)
    {
        if (isAscending)
        {
            sortButton.setImageDrawable(ResourcesCompat.getDrawable(
                    view.getResources(), R.drawable.i_groupsort_asc, view.getContext().getTheme()));
        }
        else
        {
            sortButton.setImageDrawable(ResourcesCompat.getDrawable(
                    view.getResources(), R.drawable.i_groupsort_desc, view.getContext().getTheme()));
        }
    }

    private void configureBottomSheetBehavior(View layout)
    {
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View)layout.getParent());
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState)
            {
                // Swiping the sheet fully away closes the dialog itself.
                if (newState == BottomSheetBehavior.STATE_HIDDEN)
                {
                    dismiss();
                }
            }
            @Override
            public void onSlide(View bottomSheet, float slideOffset) { }
        });

        // Worked out on show, when the layout has been measured; for example a 900 px layout peeks
        // at 594 px.
        setOnShowListener(dialog -> behavior.setPeekHeight((int)((double) layout.getHeight() * 0.66)));
    }
}
