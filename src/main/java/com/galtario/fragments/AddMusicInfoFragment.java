/*
 * Explains how to add music and offers two links. One hands off to
 * actionListener.showMediaSyncLite. The other opens the help center address from the API endpoints
 * through showWebBrowser. onCreateView builds both descriptions as SpannableStrings with a
 * clickable, theme-colored range, picks the first description's wording by whether
 * hasMediaSyncLite finds a launchable package, and connects the FAQ, start and cancel buttons and
 * the header to actionListener. No state is kept beyond the view references.
 */
package com.galtario.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galtario.AnswersManager;
import com.galtario.R;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.ColorUtil;

public class AddMusicInfoFragment extends BaseFragment {
    public static final String TAG = "AddMusicInfoFragment";

    public static AddMusicInfoFragment newInstance() {
        return new AddMusicInfoFragment();
    }

    @Override
    public void notifyDataRefreshed(boolean forceClose) {}

    private View view;

    private TextView mslActionTextView;
    private TextView faqTextView;

    private Button cancelButton;
    private Button faqButton;
    private Button startButton;

    private ImageButton backButton;


    /**
     * Tapping the linked part of the first description logs the tap and hands off to
     * actionListener.showMediaSyncLite.
     */
    ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View textView) {
            Application.log().addUI(TAG, "Show MediaSyncLite", DebugLogLevel.INFO);

            actionListener.showMediaSyncLite();
        }
    };

    /**
     * Unlike the FAQ button, this link also calls AnswersManager.logEvent before opening the help
     * center.
     */
    ClickableSpan clickableFaqSpan = new ClickableSpan() {
        @Override
        public void onClick(View textView) {
            Application.log().addUI(TAG, "Show Help Center", DebugLogLevel.INFO);

            AnswersManager.logEvent("faq", "add_music", null);

            actionListener.showWebBrowser(Application.api().getEndpointManager().getEndpoints().getHelpCenter());
        }
    };


    @Override
    public void backAction() {
        // not implemented
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_add_music_info, container, false);

        mslActionTextView = view.findViewById(R.id.add_music_info_msl_description);

        SpannableString ss1;

        if (hasMediaSyncLite())
            ss1 = new SpannableString(getResources().getString(R.string.ib_msl_descr) + " " + getResources().getString(R.string.ib_msl_open_descr));
        else
            ss1 = new SpannableString(getResources().getString(R.string.ib_msl_descr) + " " + getResources().getString(R.string.ib_msl_install_descr));

        // The clickable range runs from the first occurrence of the search text to one character
        // before the end, so the last character stays unlinked; both resource variants must
        // contain the search text, or indexOf returns -1 and setSpan throws.
        ss1.setSpan(clickableSpan, ss1.toString().indexOf("MediaSync"), ss1.toString().length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Uses the same range as the click span, so exactly the tappable text takes the headline
        // color from the theme.
        ss1.setSpan(new ForegroundColorSpan(ColorUtil.getAttrColor(getContext(), R.attr.themeColorHeadline)), ss1.toString().indexOf("MediaSync"), ss1.toString().length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mslActionTextView.setText(ss1);
        // LinkMovementMethod routes touches to the ClickableSpan; without it the text is colored
        // but not tappable.
        mslActionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString ss2 = new SpannableString(getResources().getString(R.string.ib_msl_faq_descr));

        // The range covers "Learn" through the end of "more", +4 being the length of "more"; e.g.
        // with "Learn" at 10 and "more" at 16 the span is 10 to 20.
        ss2.setSpan(clickableFaqSpan, ss2.toString().indexOf("Learn"), ss2.toString().indexOf("more") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss2.setSpan(new ForegroundColorSpan(ColorUtil.getAttrColor(getContext(), R.attr.themeColorHeadline)), ss2.toString().indexOf("Learn"), ss2.toString().indexOf("more") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        faqTextView = view.findViewById(R.id.add_music_info_faq_description);
        faqTextView.setText(ss2);
        faqTextView.setMovementMethod(LinkMovementMethod.getInstance());

        faqButton = view.findViewById(R.id.add_music_info_faq_button);

        faqButton.setOnClickListener(v -> {
            Application.log().addUI(TAG, "faqButton", DebugLogLevel.INFO);

            actionListener.showWebBrowser(Application.api().getEndpointManager().getEndpoints().getHelpCenter());
        });

        startButton = view.findViewById(R.id.add_music_info_start_button);

        startButton.setOnClickListener(v -> {
            Application.log().addUI(TAG, "startButton", DebugLogLevel.INFO);

            actionListener.showMediaSyncLite();
        });

        cancelButton = view.findViewById(R.id.add_music_info_cancel_button);

        cancelButton.setOnClickListener(v -> {
            Application.log().addUI(TAG, "cancelButton", DebugLogLevel.INFO);

            actionListener.navigateBackAction();
        });

        FragmentHeader fragmentHeader = view.findViewById(R.id.add_music_fragment_header);

        fragmentHeader.setListener((sender, action) -> actionListener.headerAction(action));

        return view;
    }

    /**
     * Returns true only when the package manager gives a launch intent for that package, and false
     * while detached from an activity.
     */
    private boolean hasMediaSyncLite()
    {
        if (getActivity() != null) {
            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.galtario.mediasynclite");
            return launchIntent != null;
        }

        return false;
    }


}
