/*
 * Binds one row of the home screen. setData reads the home at the given index and sets the row up
 * by its row type. TEXT shows HTML text with tappable links, CONTAINER and TRACK fill a horizontal
 * RecyclerView with a HomeContentContainerListAdapter, and BANNER shows the image nearest the
 * screen width, sized to fit it, and opens the home's URI when the row is tapped. LinkedText turns
 * the HTML into a SpannableString whose anchors carry ClickableSpanLink spans, and
 * ClickableSpanLink routes two in-app URLs to the holder's actionListener.
 */
package com.galtario.adapters.holders;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.AnswersManager;
import com.galtario.GlideHelper;
import com.galtario.R;
import com.galtario.RoundedCornersTile;
import com.galtario.adapters.EmptyAdapter;
import com.galtario.adapters.HomeContentContainerListAdapter;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.suggestionEngine.HomeRowType;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineHome;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.ColorUtil;

import java.util.Collections;

public class HomeContainerViewHolder extends RecyclerView.ViewHolder {

    public static final String TAG = "HomeContainerViewHolder";

    /**
     * Package-private; the inner ClickableSpanLink calls it when a link is tapped.
     */
    ActionListener actionListener;
    Context context;

    /**
     * Content Layout Manager
     */
    protected RecyclerView.LayoutManager layoutManager;

    private RecyclerView recyclerView;
    private TextView mainTitleTextView;
    private TextView subtitleTextView;
    private TextView textTextView;
    private ImageView bannerImageView;
    private View view;

    public HomeContainerViewHolder(View view, ActionListener actionListener, Context context) {
        super(view);
        this.view = view;
        this.actionListener = actionListener;
        this.context = context;

        // Horizontal and not reversed; made once and reused for every row this holder binds.
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);

        mainTitleTextView = view.findViewById(R.id.container_home_title);
        subtitleTextView = view.findViewById(R.id.container_home_subtitle);
        textTextView = view.findViewById(R.id.container_home_text);
        bannerImageView = view.findViewById(R.id.container_home_banner);
        recyclerView = view.findViewById(R.id.container_home_recycler_view);
        // The size is not fixed because the content varies from an empty adapter to a row of
        // tiles.
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setData(Integer index) {
        // An out-of-range index hides the text and banner views and returns, leaving the
        // recycler's current adapter in place.
        if (index >= Application.homeContentDataFile().getHomes().length) {
            mainTitleTextView.setVisibility(View.GONE);
            subtitleTextView.setVisibility(View.GONE);
            textTextView.setVisibility(View.GONE);
            bannerImageView.setVisibility(View.GONE);
            return;
        }
        SuggestionEngineHome home = Application.homeContentDataFile().getHomes()[index];
        // A row with no type returns before any view is changed.
        if (home.getRowType() == null) return;
        // Clears a banner click handler left from an earlier bind; only the BANNER branch sets one
        // again.
        view.setOnClickListener(null);

        mainTitleTextView.setText(home.getMaintitle());
        if (home.getMaintitle() != null) {
            mainTitleTextView.setVisibility(View.VISIBLE);
        } else {
            mainTitleTextView.setVisibility(View.GONE);
        }

        if (home.getMainSubtitle() != null) {
            subtitleTextView.setText(home.getMainSubtitle());
            subtitleTextView.setVisibility(View.VISIBLE);
        } else {
            subtitleTextView.setVisibility(View.GONE);
        }

        // Row types are matched as strings from HomeRowType.getType(). A type matching none of the
        // four leaves the adapter, text view and banner view as they were.
        if (home.getRowType().equals(HomeRowType.TEXT.getType())) {
            bannerImageView.setVisibility(View.GONE);
            textTextView.setVisibility(View.VISIBLE);
            HomeContainerViewHolder.LinkedText linkedText = new HomeContainerViewHolder.LinkedText(home.getText(), context);
            textTextView.setText(linkedText.getSpannableString());
            textTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // EmptyAdapter replaces any tile adapter the recycled holder still had.
            recyclerView.setAdapter(new EmptyAdapter());
        } else if (home.getRowType().equals(HomeRowType.CONTAINER.getType())) {
            bannerImageView.setVisibility(View.GONE);
            textTextView.setVisibility(View.GONE);
            // The adapter gets the row index; its final argument is true for container rows and
            // false in the TRACK branch.
            recyclerView.setAdapter(new HomeContentContainerListAdapter(context, actionListener, index, true));
        } else if (home.getRowType().equals(HomeRowType.TRACK.getType())) {
            //Create a container with no container id
            ContainerData containerData = ContainerData.createHomeContainer(null);
            containerData.setFilterArgs(Collections.singletonList(index.toString()));
            textTextView.setVisibility(View.GONE);
            bannerImageView.setVisibility(View.GONE);
            recyclerView.setAdapter(new HomeContentContainerListAdapter(context, actionListener, index, false));
        } else if (home.getRowType().equals(HomeRowType.BANNER.getType())) {
            // Banner rows show no title or subtitle, even when the home has them.
            mainTitleTextView.setVisibility(View.GONE);
            subtitleTextView.setVisibility(View.GONE);
            textTextView.setVisibility(View.GONE);

            if (home.getImages() != null) {
                bannerImageView.setVisibility(View.VISIBLE);
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                // Picks the image whose width is nearest the screen width, and ties keep the
                // earlier image. E.g. a 1080 screen with widths 720, 1080 and 1440 gives deltas
                // 360, 0 and 360, so index 1 is chosen.
                int closestIndex = 0;
                int closestDelta = Integer.MAX_VALUE;
                for (int i = 0; i < home.getImages().length; i++) {
                    int delta = Math.abs(home.getImages()[i].getWidth() - metrics.widthPixels);
                    if (delta < closestDelta) {
                        closestDelta = delta;
                        closestIndex = i;
                    }
                }

                String bannerUri = home.getImages()[closestIndex].getUri();

                try {
                    // The width fills the screen and the height keeps the image's aspect ratio: a
                    // 1440 x 480 image on a 1080 screen gives scale 0.75 and height 360. Failures
                    // here are logged and the image is still loaded.
                    int bannerWidth = metrics.widthPixels;
                    float scale = bannerWidth / (float) home.getImages()[closestIndex].getWidth();
                    int bannerHeight = (int) (home.getImages()[closestIndex].getHeight() * scale);

                    bannerImageView.getLayoutParams().width = bannerWidth;
                    bannerImageView.getLayoutParams().height = bannerHeight;

                } catch (Exception e) {
                    Application.log().addGeneral(TAG, "error loading banner dimensions: " + e.getMessage(), DebugLogLevel.ERROR);
                }

                GlideHelper.loadNoPlaceholder(bannerUri, bannerImageView, RoundedCornersTile.RoundingType.FULL);
                // Tapping the row view opens home.getUri() in the web browser; home is captured
                // for this bind.
                view.setOnClickListener(view -> {
                    Application.log().addGeneral(TAG, "Opening banner uri: " + home.getUri(), DebugLogLevel.INFO);
                    actionListener.showWebBrowser(home.getUri());
                });
            }
            // Banner rows have no tiles.
            recyclerView.setAdapter(new EmptyAdapter());
        }
    }

    /**
     * Builds the text shown in TEXT rows. If parsing throws, the error is logged and
     * getSpannableString returns what was built so far: null when the HTML itself failed, or the
     * plain text with the spans set before the failure.
     */
    public class LinkedText {

        SpannableString spannableString;

        public static final String TOKEN_START = "<a href=\"";
        public static final String TOKEN_CLOSE = "\">";
        public static final String TOKEN_END = "</a>";

        /**
         * Parses a text fragment according to ibroadcast specifications.
         *
         * @param valueInput the text to be parsed
         */
        public LinkedText(String valueInput, Context context) {

            try {
                String val = valueInput;

                // The displayed text is the HTML with its tags stripped. Span offsets are the
                // stripped length of val before each anchor, with earlier anchors already
                // replaced by their inner text as the loop goes.
                spannableString = new SpannableString(Html.fromHtml(val).toString());

                // Length is 9 ---> <a href="
                // Length is 2 ---> ">
                // Length is 4 ---> </a>
                int idx = val.indexOf(LinkedText.TOKEN_START);
                while (idx >= 0) {
                    // Both searches start at this anchor's start, so each anchor pairs with the
                    // first "> and </a> after it. A missing </a> gives -1, so the substring throws
                    // and the catch below logs it.
                    int valIdx = val.indexOf(LinkedText.TOKEN_CLOSE, idx);
                    int endIdx = val.indexOf(LinkedText.TOKEN_END, idx);
                    String value = val.substring(valIdx + LinkedText.TOKEN_CLOSE.length(), endIdx);
                    String linkref = val.substring(idx + LinkedText.TOKEN_START.length(), valIdx);
                    // The anchor is rebuilt from its parts only to know how many characters to
                    // cut, which relies on it appearing in exactly this form in val.
                    String replacement = LinkedText.TOKEN_START + linkref + LinkedText.TOKEN_CLOSE + value + LinkedText.TOKEN_END;
                    // Only this anchor is swapped, so identical later anchors get their own span.
                    val = val.substring(0, idx) + value + val.substring(idx + replacement.length());
                    // Offsets are measured on stripped HTML so that they match the displayed text,
                    // with any tags or entities before the anchor counted at their displayed
                    // length.
                    int spanStart = Html.fromHtml(val.substring(0, idx)).toString().length();
                    int spanEnd = spanStart + Html.fromHtml(value).toString().length();
                    spannableString.setSpan(new ClickableSpanLink(linkref), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Link text is drawn in the theme's primary color attribute.
                    spannableString.setSpan(new ForegroundColorSpan(ColorUtil.getAttrColor(context, R.attr.themeColorPrimary)), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Searching from idx + 1 in the rewritten text moves on to the next anchor.
                    idx = val.indexOf(LinkedText.TOKEN_START, idx + 1);
                }
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable to parse home text" + e.getMessage(), DebugLogLevel.ERROR);
            }
        }

        /**
         * Returns a {@link SpannableString} for use in the dialog.
         *
         * @return the {@link SpannableString}
         */
        public SpannableString getSpannableString() {
            return this.spannableString;
        }

    }

    /**
     * A link span that acts only on the exact FEEDBACKURL and FAQURL strings; any other URL is
     * logged and ignored. It is an inner class so that it can reach the holder's actionListener.
     */
    public class ClickableSpanLink extends ClickableSpan {

        public static final String FEEDBACKURL = "ibroadcast://feedback";
        public static final String FAQURL = "ibroadcast://faq";
        private String url;
        public final String TAG = "ClickableSpanLink";

        public ClickableSpanLink(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {

            Application.log().addUI(TAG, "onClick " + url, DebugLogLevel.INFO);

            switch (this.url) {
                case FEEDBACKURL:
                    actionListener.showFeedbackDialog();
                    break;

                case FAQURL:
                    // Logs a faq analytics event from home, then opens the help center URL taken
                    // from the current endpoints.
                    AnswersManager.logEvent("faq", "home", null);
                    actionListener.showWebBrowser(Application.api().getEndpointManager().getEndpoints().getHelpCenter());
                    break;

                default:
                    break;
            }
        }
    }

}
