/*
 * Builds a header bar by inflating a layout into itself, showing a title taken from an XML
 * attribute or a default string, and optionally pushing its content below the status bar with a
 * top spacer. Taps on the back button and on the title are logged and both reported to one
 * listener as BACK. Callers can append image buttons, or show a text button or an options area,
 * and the two swap visibility. activateButton must run before deactivateButton, and
 * activateOptions before either can touch the options area, because each of those views is only
 * looked up when it is first activated.
 */
package com.galtario.controls;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.SystemUtil;

public class FragmentHeader extends RelativeLayout
{
    /**
     * Within this class only BACK is ever sent to the listener.
     */
    public enum HeaderActionType
    {
        BACK,
        MUTE,
        MY_DEVICES,
        STOP_SELECTING,
    }

    public interface FragmentHeaderListener // define interface
    {
        void onAction(View view, HeaderActionType type);
    }

    /**
     * Tag attached to every UI log entry this header writes.
     */
    public static String TAG = "FragmentHeader";
    /**
     * Single receiver of header actions; while it is null, taps are only logged.
     */
    private FragmentHeaderListener listener; // variable for listener
    // Listener setter
    public void setListener(FragmentHeaderListener listener)
    {
        this.listener = listener;
    }

    private View view;
    private TextView titleTextView;
    /**
     * Stays null until activateButton looks it up, so deactivateButton relies on an earlier
     * activateButton call.
     */
    private RelativeLayout buttonLayout;
    private TextView buttonText;
    private RelativeLayout optionsLayout;
    private RelativeLayout imageButtons;
    /**
     * Set by activateOptions and never cleared; it guards every use of optionsLayout, which is
     * null until then.
     */
    private boolean hasOptions = false;

    public FragmentHeader(Context context)
    {
        super(context);
        init(context, null);
    }

    public FragmentHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Each call appends another borderless, unpadded button with no check for duplicates, and
     * reveals the container on the first add.
     */
    public void addImageButton(int resource, View.OnClickListener listener)
    {
        ImageButton button = new ImageButton(getContext());
        button.setBackground(null);
        button.setPadding(0,0,0,0);
        button.setImageDrawable(AppCompatResources.getDrawable(getContext(), resource));
        button.setOnClickListener(listener);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, the value that switches on a verb rule such as vertical
        // centring.
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        params.setMargins(0,0,0,0);

        button.setLayoutParams(params);

        imageButtons.addView(button);
        imageButtons.setVisibility(VISIBLE);
    }

    public void activateButton(String text, OnClickListener listener)
    {
        buttonLayout = findViewById(R.id.header_control_button);
        buttonText = findViewById(R.id.header_control_button_text);
        buttonText.setText(text);
        buttonLayout.setOnClickListener(listener);
        buttonLayout.setVisibility(VISIBLE);

        // The text button and the options area take turns: showing the button hides options if
        // they were activated.
        if (hasOptions)
        {
            optionsLayout.setVisibility(GONE);
        }
    }

    public void activateOptions(OnClickListener listener)
    {
        hasOptions = true;
        optionsLayout = findViewById(R.id.header_control_options_layout);
        optionsLayout.setOnClickListener(listener);
        optionsLayout.setVisibility(VISIBLE);
    }

    public void deactivateButton()
    {
        buttonLayout.setVisibility(GONE);

        // Hiding the button brings the options area back only if activateOptions ran earlier.
        if (hasOptions)
        {
            optionsLayout.setVisibility(VISIBLE);
        }
    }

    public void setTitleText(String text)
    {
        titleTextView.setText(text);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // With this header given as root, the layout's views become its children and the returned
        // root is the header itself.
        view = inflate(context, R.layout.fragment_header_control, this);
        // Default title, used when the header is built in code without attributes.
        String titleString = getResources().getString(R.string.ib_ph_title);
        boolean statusPadding = true;
        if (attrs != null)
        {
            // Closing the TypedArray through try-with-resources recycles it.
            try (TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FragmentHeader, 0, 0))
            {
                // retrieve the values from the TypedArray
                titleString = a.getString(R.styleable.FragmentHeader_fragment_header_text);
                // Status bar padding is on unless the XML turns it off.
                statusPadding = a.getBoolean(R.styleable.FragmentHeader_fragment_header_status_padding, true);
            }
        }

        titleTextView = findViewById(R.id.header_control_text);
        titleTextView.setText(titleString);

        if (statusPadding)
        {
            // The spacer first gets the status bar height; getContext() is cast to Activity, so
            // padding needs an Activity context.
            RelativeLayout topPadding = getRootView().findViewById(R.id.header_control_top_padding);
            topPadding.getLayoutParams().height =
                    SystemUtil.getStatusBarHeight(getRootView().getContext(),
                            ((Activity) getContext()).getWindow());

            // Once insets arrive, a positive stable top inset replaces the first estimate, for
            // example an inset of 63 px sets the spacer to 63 px; a zero inset keeps the status
            // bar height.
            view.setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view,
                                                        WindowInsets windowInsets)
                {
                    if (windowInsets.getStableInsetTop() > 0)
                    {
                        RelativeLayout layout = (RelativeLayout) FragmentHeader.this.view.findViewById(R.id.header_control_top_padding);
                        layout.getLayoutParams().height = windowInsets.getStableInsetTop();
                        layout.invalidate();
                    }

                    // Returns the insets with the stable part consumed, so views further down the
                    // hierarchy are not padded by it again.
                    return windowInsets.consumeStableInsets();
                }
            });
        }

        findViewById(R.id.header_control_back_button).setOnClickListener(view -> {
            Application.log().addUI(TAG, "backButton - fragment: " + titleTextView.getText(), DebugLogLevel.INFO);
            if (listener != null)
            {
                listener.onAction(view, HeaderActionType.BACK);
            }
        });

        // A tap on the title acts like the back button and reports BACK.
        titleTextView.setOnClickListener(view -> {
            Application.log().addUI(TAG, "title - fragment: " + titleTextView.getText(), DebugLogLevel.INFO);
            if (listener != null)
            {
                listener.onAction(view, HeaderActionType.BACK);
            }
        });

        // Container that addImageButton fills; both constructors run init, so it is set before any
        // caller can add buttons.
        imageButtons = view.findViewById(R.id.header_control_image_buttons);
    }
}
