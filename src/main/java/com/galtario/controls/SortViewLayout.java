/*
 * Small header widget that shows how a container's contents are sorted: an arrow icon for
 * ascending or descending and, for non-default sorts, a text label. init inflates the layout and
 * caches the icon and text views that both setters write to. setViewSort takes the display from
 * the container's view-sort preference. When the app saves sort per container type, it uses the
 * stored preference for that type instead. setSortType uses the container's own sort type.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.sharedPreferences.DefaultViewSort;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ViewSortPreference;
import com.galtario.iblib.types.ViewSortType;
import com.galtario.iblib.types.ViewSortTypeOrder;

public class SortViewLayout extends RelativeLayout {
    View view;
    ImageView imageView;
    TextView textView;

    public SortViewLayout(Context context) {
        super(context);
        init(context);
    }

    public SortViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SortViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        view = inflate(context, R.layout.sort_view_layout, this);

        imageView = view.findViewById(R.id.sort_view_layout_image);
        textView = view.findViewById(R.id.sort_view_layout_text);
    }

    /**
     * The first pass uses the container's preference. With none, or with a DEFAULT sort type, the
     * label is hidden and the ascending icon is shown. Otherwise the label names the sort type and
     * the icon follows its order.
     */
    public void setViewSort(ContainerData containerData) {
        if (containerData.getViewSortPreference() == null ||
                containerData.getViewSortPreference().getSortType().equals(ViewSortType.DEFAULT)) {
            textView.setVisibility(View.GONE);
            imageView.setBackground(ResourcesCompat.getDrawable(view.getResources(),
                    R.drawable.i_groupsort_asc, view.getContext().getTheme()));
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(DefaultViewSort.toDisplayString(containerData.getViewSortPreference().getSortType()));
            imageView.setBackground(ResourcesCompat.getDrawable(view.getResources(),
                    containerData.getViewSortPreference().getTypeOrder().equals(ViewSortTypeOrder.ASC)
                            ? R.drawable.i_groupsort_asc : R.drawable.i_groupsort_desc,
                    view.getContext().getTheme()));
        }

        // When sorting is saved per container type, a stored preference that is not DEFAULT
        // overrides what the first pass set. For example, a container with a DEFAULT sort and a
        // stored type-level descending sort gets a visible label and the descending icon. A
        // DEFAULT stored preference leaves the first pass as it is.
        if (Application.preferences().getSaveContainerSort()) {
            ViewSortPreference pref = DefaultViewSort.getPreference(containerData.getContainerType());
            if (!pref.getSortType().equals(ViewSortType.DEFAULT)) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(DefaultViewSort.toDisplayString(pref.getSortType()));
                if (pref.getTypeOrder().equals(ViewSortTypeOrder.ASC)) {
                    imageView.setBackground(ResourcesCompat.getDrawable(view.getResources(),
                            R.drawable.i_groupsort_asc, view.getContext().getTheme()));
                } else {
                    imageView.setBackground(ResourcesCompat.getDrawable(view.getResources(),
                            R.drawable.i_groupsort_desc, view.getContext().getTheme()));
                }
            }
        } else {
            // Without saving per type, a non-null container preference sets the icon from its
            // order. This holds even when its sort type is DEFAULT, where the first pass had shown
            // the ascending icon.
            if (containerData.getViewSortPreference() != null) {
                if (containerData.getViewSortPreference().getTypeOrder().equals(ViewSortTypeOrder.ASC)) {
                    imageView.setBackground(ResourcesCompat.getDrawable(view.getResources(),
                            R.drawable.i_groupsort_asc, view.getContext().getTheme()));
                } else {
                    imageView.setBackground(ResourcesCompat.getDrawable(view.getResources(),
                            R.drawable.i_groupsort_desc, view.getContext().getTheme()));
                }
            }
        }
    }

    /**
     * Leaves the label's visibility untouched, so the label shows only if the layout or an earlier
     * call made it visible. getTextResourceId supplies a string resource id for setText.
     */
    public void setSortType(ContainerData containerData) {
        imageView.setBackground(ResourcesCompat.getDrawable(view.getResources(),
                containerData.getSortType().isAscending() ? R.drawable.i_groupsort_asc : R.drawable.i_groupsort_desc,
                view.getContext().getTheme()));
        textView.setText(containerData.getSortType().getTextResourceId());
    }
}
