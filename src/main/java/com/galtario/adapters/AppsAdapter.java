/*
 * Shows apps in one RecyclerView split by three headers, built into combinedList as the official
 * header, official apps, the third-party header, third-party apps and the developers header.
 * Headers are empty App placeholders. getItemViewType finds them by arithmetic on the sizes of the
 * two lists kept from the constructor. Item rows show an app's name, short description and
 * platform, plus a details button. They also have a right button that opens an app holding an
 * unrevoked token or else enables it, with each action passed to AppsAdapterListener.
 * setProcessing marks one app id whose row shows a progress bar in place of that button.
 */
package com.galtario.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.holders.AppItemViewHolder;
import com.galtario.adapters.holders.AppViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.App;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter<AppViewHolder> {
    public final static String TAG = "AppsAdapter";

    /**
     * Implemented by the host to carry out the actions chosen in the list.
     */
    public interface AppsAdapterListener{
        void enableApp(String appId);
        void showApp(String id, String token, String name);

        void showDetails(String appName, String description);

        void showDeveloper();
    }

    /**
     * View type values returned by getItemViewType and checked in onCreateViewHolder.
     */
    public static int HEADER = 1;
    public static int ITEM = 0;
    /**
     * The clickable span is placed by searching the developer info text for this exact string.
     */
    public static String DEV_URL = "https://media.galtario.com";

    /**
     * With 2 official and 3 third-party apps this holds 8 entries, with headers at 0, 3 and 7.
     */
    List<App> combinedList;
    private List<App> officialApps;
    private List<App> thirdPartyApps;
    /**
     * Id of the app whose row shows progress instead of the right button; null means none.
     */
    private String setProcessingAppId = null;


    private AppsAdapterListener appsAdapterListener;

    /**
     * Attached to the developers header text; clicking the linked part logs and asks the listener
     * to show the developer guide.
     */
    ClickableSpan developerClickableSpan = new ClickableSpan() {
        @Override
        public void onClick(@NonNull View widget) {
            Application.log().addUI(TAG, "Show developer guide", DebugLogLevel.INFO);
            appsAdapterListener.showDeveloper();
        }
    };


    /**
     * combinedList is built once here. Header positions are computed from officialApps and
     * thirdPartyApps, so they line up only while those lists keep the sizes they had at
     * construction.
     */
    public AppsAdapter(List<App> officialApps, List<App> thirdPartyApps, AppsAdapterListener appsAdapterListener){
        combinedList = new ArrayList<>();
        combinedList.add(new App()); //This is the official header
        combinedList.addAll(officialApps);
        combinedList.add(new App()); //This is the third party header
        combinedList.addAll(thirdPartyApps);
        combinedList.add(new App()); //This is the developers header

        this.officialApps = officialApps;
        this.thirdPartyApps = thirdPartyApps;
        this.appsAdapterListener = appsAdapterListener;
    }

    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Items use AppItemViewHolder, which onBindViewHolder casts back to when the type is ITEM.
        if (viewType == HEADER) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_header_layout, parent, false));
        } else {
            return new AppItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rounded_selector_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        Context context = holder.itemView.getContext();

        if(getItemViewType(position) == HEADER){
            // Shown first because a recycled header may have been the official one, which hides
            // it.
            holder.subheader.setVisibility(View.VISIBLE);
            // Headers are told apart by position: 0 is official, officialApps.size()+1 is
            // third-party, and any other header position is the developers one.
            if(position == 0){
                //Official header
                holder.header.setText(context.getString(R.string.ib_apps_official_header));
                holder.subheader.setVisibility(View.GONE);
            } else if(position == (officialApps.size() + 1)){
                //Third Party header
                holder.header.setText(context.getString(R.string.ib_apps_third_party_header));
                String text = context.getString(R.string.ib_apps_third_party_info);
                holder.subheader.setText(text);
            } else {
                //Developers header with a clickable link to the developer guide.
                holder.header.setText(context.getString(R.string.ib_apps_developers_header));
                SpannableString content = new SpannableString(context.getString(R.string.ib_apps_developer_info));
                // The span runs from the first occurrence of DEV_URL to that index plus its
                // length, so only the URL text is clickable.
                content.setSpan(developerClickableSpan, content.toString().indexOf(DEV_URL), content.toString().indexOf(DEV_URL) + DEV_URL.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.subheader.setText(content);
                holder.subheader.setLinkTextColor(ColorUtil.getAttrColor(context, R.attr.themeColorPrimary));
                // LinkMovementMethod is what lets the ClickableSpan receive touches.
                holder.subheader.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            //App item
            final App app = combinedList.get(position);
            // The ITEM type is always created as AppItemViewHolder, so the cast matches.
            AppItemViewHolder itemHolder = (AppItemViewHolder) holder;
            itemHolder.title.setText(app.getName().toString());
            itemHolder.subTitle.setText(app.getShortDescription().toString());
            itemHolder.description.setText(app.getPlatform().toString());
            itemHolder.setDetailsText(app.getDescription().toString());
            itemHolder.leftButton.setBackgroundColor(ColorUtil.getAttrColor(context, R.attr.themeColorBackgroundLight));
            itemHolder.leftButton.setText(context.getResources().getString(R.string.ib_detail));
            itemHolder.leftButton.setOnClickListener( v -> {
                Application.log().addUI(TAG, "Detail", DebugLogLevel.INFO);
                if(appsAdapterListener != null){
                    appsAdapterListener.showDetails(app.getName().toString(), app.getDescription().toString());
                }
            });

            // Rebinding the processing app's row keeps its progress bar showing instead of
            // restoring the button.
            if(setProcessingAppId != null && app.getId().toString().equals(setProcessingAppId)){
                itemHolder.rightButton.setVisibility(View.GONE);
                itemHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                itemHolder.rightButton.setVisibility(View.VISIBLE);
                itemHolder.progressBar.setVisibility(View.GONE);
                // Only a token with no revocation date counts as enabled; the button then shows
                // the token text and opens the app.
                if (app.getToken() != null && app.getRevokedOn() == null) {
                    itemHolder.rightButton.setText(app.getToken().toString());
                    itemHolder.rightButton.setTextColor(ColorUtil.getAttrColor(context, R.attr.themeColorBackground));
                    itemHolder.rightButton.setBackgroundColor(ColorUtil.getAttrColor(context, R.attr.themeColorPrimary));
                    itemHolder.rightButton.setOnClickListener(v -> {
                        Application.log().addUI(TAG, "Show App", DebugLogLevel.INFO);
                        if (appsAdapterListener != null) {
                            appsAdapterListener.showApp(app.getId().toString(), app.getToken().toString(), app.getName().toString());
                        }
                    });
                } else {
                    itemHolder.rightButton.setText(context.getResources().getString(R.string.ib_enable));
                    itemHolder.rightButton.setTextColor(ColorUtil.getAttrColor(context, R.attr.themeColorHeadline));
                    itemHolder.rightButton.setBackgroundColor(ColorUtil.getAttrColor(context, R.attr.themeColorBackgroundLight));
                    itemHolder.rightButton.setStrokeColorResource(ColorUtil.getAttrColorRes(context, R.attr.themeColorPrimary));
                    itemHolder.rightButton.setStrokeWidth(4);
                    itemHolder.rightButton.setOnClickListener(v -> {
                        Application.log().addUI(TAG, "Enable App", DebugLogLevel.INFO);
                        // The progress state set here lives only in these views; only
                        // setProcessing makes it survive a rebind.
                        appsAdapterListener.enableApp(app.getId().toString());
                        itemHolder.rightButton.setVisibility(View.GONE);
                        itemHolder.progressBar.setVisibility(View.VISIBLE);
                    });
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return combinedList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 2 official and 3 third-party apps, positions 0, 3 and 7 are headers.
        if(position == 0 || position == (officialApps.size() + 1) || position == (officialApps.size()+thirdPartyApps.size()+2)){
            return HEADER;
        }
        return ITEM;
    }

    public void setProcessing(String appId){
        // Takes effect on the next bind; the caller has to notify the adapter for visible rows to
        // update.
        setProcessingAppId = appId;
    }

}
