/*
 * Tab view built outside a RecyclerView. The constructor inflates tab_view with no parent, and set
 * fills the icon and text from resource ids and remembers the fragment the tab stands for.
 * colorSelected and colorUnselected tint the icon and text together with the primary or greyscale
 * theme color. set always ends unselected, so the caller marks the active tab after binding.
 */
package com.galtario.adapters.holders;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.galtario.R;
import com.galtario.iblib.util.ColorUtil;

public class TabViewHolder {
    private final TextView textView;
    private final ImageView icon;
    private final RelativeLayout layout;
    private Fragment fragment;

    public TabViewHolder(Context context) {

        // With a null root, the XML root's layout params are not applied until the caller adds the
        // layout to a parent.
        layout = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.tab_view, null);

        textView = layout.findViewById(R.id.tab_text);
        icon = layout.findViewById(R.id.tab_icon);
    }

    /**
     * iconDrawable and title are resource ids. An invalid title id makes getString throw
     * Resources.NotFoundException.
     */
    public void set(Context context, int iconDrawable, int title, Fragment fragment) {

        this.fragment = fragment;

        icon.setImageDrawable(
                ResourcesCompat.getDrawable(
                        context.getResources(),
                        iconDrawable,
                        context.getTheme()
                )
        );

        textView.setText(context.getString(title));

        // Resets the tint on every bind, so a reused holder never keeps a stale selected color.
        colorUnselected(context);
    }

    public Fragment getFragment() {
        return fragment;
    }

    public RelativeLayout getLayout() {
        return layout;
    }

    public void colorSelected(Context context) {
        icon.setColorFilter(ColorUtil.getAttrColor(context, R.attr.themeColorPrimary));
        textView.setTextColor(ColorUtil.getAttrColor(context, R.attr.themeColorPrimary));
    }

    public void colorUnselected(Context context) {
        icon.setColorFilter(ColorUtil.getAttrColor(context, R.attr.themeColorGreyscale));
        textView.setTextColor(ColorUtil.getAttrColor(context, R.attr.themeColorGreyscale));
    }
}
