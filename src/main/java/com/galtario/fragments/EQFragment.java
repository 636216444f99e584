/*
 * Shows an equalizer screen made of a slider layout, an on/off switch with a status label, and a
 * button that names the current preset. onCreateView wires the views and listeners. onViewCreated
 * and onConfigurationChanged post notifyDataRefreshed, which sets the layout margins for the
 * orientation and loads the stored preset into the sliders. Moving a slider makes the custom
 * preset the stored selection, saves the whole curve as JSON and applies that one band or the
 * pre-amp to Application.equalizer(). Releasing pushes every frequency and db at once. Stable
 * window insets are captured into fields and turned into padding.
 */
package com.galtario.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galtario.AnswersManager;
import com.galtario.R;
import com.galtario.controls.EqualizerLayout;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.SwitchThemed;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.equalizer.Preset;
import com.galtario.iblib.equalizer.PresetBase;
import com.galtario.iblib.util.MathUtil;

public class EQFragment extends BaseFragment {

    public static final String TAG = "EQFragment";

    //Views
    View view;
    FragmentHeader fragmentHeader;
    EqualizerLayout equalizerLayout;
    Button presetsButton;
    TextView eqActiveTextView;
    SwitchThemed eqEnableSwitch;

    //Insets and padding
    private int statusBarSize = 0;
    /**
     * In portrait the bottom stable inset becomes the bottom padding; in landscape the left stable
     * inset pads both the left and right sides.
     */
    private int navBarSize = 0;
    private int navBarSizeLandscape = 0;
    /**
     * The layout's own padding, captured in onCreateView so updateButtonPadding can restore the
     * sides that insets do not replace instead of reading back padding it already changed.
     */
    private int viewPaddingTop = 0;
    private int viewPaddingLeft = 0;
    private int viewPaddingRight = 0;
    private int viewPaddingBottom = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_eq, container, false);

        //header
        fragmentHeader = view.findViewById(R.id.equalizer_fragment_header);
        fragmentHeader.setListener((view, string) -> actionListener.headerAction(string));

        // Layout and Slider
        equalizerLayout = view.findViewById(R.id.equalizer);
        equalizerLayout.setListener(equalizerLayoutListener);
        // The layout's enabled state starts from the stored preference; the switch listener below
        // keeps it in step afterwards.
        equalizerLayout.setEnabled(Application.preferences().getEQEnabled());
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the slider area is fixed to half the display height, e.g. 960 px on a
            // 1920 px tall screen; landscape keeps the height from the layout file.
            equalizerLayout.getLayoutParams().height = (int) (view.getResources().getDisplayMetrics().heightPixels / 2);
        }

        // Enable / Disable
        eqActiveTextView = view.findViewById(R.id.equalizer_active_text);
        eqEnableSwitch = view.findViewById(R.id.equalizer_switch);
        eqEnableSwitch.setChecked(Application.preferences().getEQEnabled());
        // The header text is read from the stored preference, not from b, so it is refreshed only
        // after actionListener.enableEQ(b) has run.
        eqEnableSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            Application.log().addUI(TAG, "EQ Enabled" + " " + b, DebugLogLevel.INFO);
            AnswersManager.logEvent("equalizer", "equalizer", b ? "on" : "off");
            actionListener.enableEQ(b);
            equalizerLayout.setEnabled(b);
            setEQHeader();
        });
        setEQHeader();

        // Presets
        presetsButton = view.findViewById(R.id.equalizer_presets);
        presetsButton.setOnClickListener((v) -> {
            Application.log().addUI(TAG, "EQ Presets", DebugLogLevel.INFO);
            actionListener.showEQPresetsDialog();
        });

        // Store Padding
        viewPaddingTop = view.getPaddingTop();
        viewPaddingLeft = view.getPaddingLeft();
        viewPaddingRight = view.getPaddingRight();
        viewPaddingBottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Insets whose top is zero are ignored, so the last nonzero sizes and padding stay
                // in place.
                if (insets.getStableInsetTop() > 0) {
                    statusBarSize = insets.getStableInsetTop();
                    navBarSize = insets.getStableInsetBottom();
                    navBarSizeLandscape = insets.getStableInsetLeft();
                    updateButtonPadding();
                }
                // Stable insets are consumed so child views do not apply them a second time.
                return insets.consumeStableInsets();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Deferred with post so the refresh runs after this callback returns, once the view is in
        // the hierarchy.
        view.post(() -> {
            notifyDataRefreshed(false);
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Margins and the slider preset depend on orientation, so they are recomputed after a
        // configuration change.
        view.post(() -> notifyDataRefreshed(false));
    }

    @Override
    public void notifyDataRefreshed(boolean classTag) {
        // Returns early when the fragment is detached, because getResources() below needs a host.
        if (!isAdded()) return;

        // Adjust Margins for Portrait / Landscape
        if (getResources().getBoolean(R.bool.is_landscape)) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)equalizerLayout.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
        } else {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)equalizerLayout.getLayoutParams();
            float paddingSize = 60.0f;
            layoutParams.topMargin = (int) MathUtil.convertDpToPixel(paddingSize, view.getContext());
            layoutParams.bottomMargin = (int) MathUtil.convertDpToPixel(paddingSize, view.getContext());
        }

        // The stored id picks a built-in preset; when it matches the custom preset's id, the
        // user's saved curve from loadCustom replaces that template.
        PresetBase presetBase = Preset.getPreset(Application.preferences().getEQCurrent());
        if (presetBase.getId() == Preset.getPreset(Preset.CUSTOM).getId()) {
            presetBase = Preset.loadCustom();
        }
        Application.log().addUI(TAG, "Loading EQ " + presetBase.getName(), DebugLogLevel.INFO);
        final PresetBase finalPresetBase = presetBase;
        // Posted to the layout so the sliders are set in a later message, after this method has
        // changed the layout's margins.
        equalizerLayout.post(() -> equalizerLayout.setSliderPreset(finalPresetBase));
        presetsButton.setText(presetBase.getName());
    }

    @Override
    public void backAction() {
        actionListener.hideSoftKeyboard(null);
    }

    private void setEQHeader() {
        eqActiveTextView.setText(
                getResources().getString(R.string.ib_eq_state,
                        Application.preferences().getEQEnabled() ? "On" : "Off"));
    }

    /**
     * E.g. in portrait a 126 px bottom inset gives a bottom padding of 126 while the sides keep
     * their layout values; in landscape the top and bottom keep theirs.
     */
    private void updateButtonPadding() {
        if (getResources().getBoolean(R.bool.is_landscape)) {
            view.setPadding(navBarSizeLandscape, viewPaddingTop, navBarSizeLandscape, viewPaddingBottom);
        } else {
            view.setPadding(viewPaddingLeft, viewPaddingTop, viewPaddingRight, navBarSize);
        }
    }

    /**
     * onUpdated applies a single band as it changes, while onRelease sends the complete frequency
     * and db arrays from the layout in one call.
     */
    EqualizerLayout.EqualizerLayoutListener equalizerLayoutListener = new EqualizerLayout.EqualizerLayoutListener() {
        @Override
        public void onRelease() {
            //update the EQ
            Application.equalizer().setEqualizer(equalizerLayout.getFrequencies(), equalizerLayout.getDbs());
        }

        @Override
        public void onUpdated(float frequency, float dbs) {

            //if we are not on the custom preset, switch to it and update our ui
            if (Application.preferences().getEQCurrent() != Preset.getPreset(Preset.CUSTOM).getId()) {
                Application.preferences().setEQCurrent(Preset.getPreset(Preset.CUSTOM).getId());
                presetsButton.setText(Preset.getPreset(Preset.CUSTOM).getName());
            }

            //save the current to get loaded when we return
            PresetBase preset = Preset.generateCustom(equalizerLayout.getDbs());
            String jsonPreset = new Gson().toJson(preset, PresetBase.class);
            Application.preferences().setEQCustom(jsonPreset);

            // A frequency of exactly 0 marks the pre-amp slider; any other value is mapped to its
            // band index by getFrequencyChannel.
            if (frequency == 0.0f) //pre-amp
            {
                Application.equalizer().setPreamp(dbs);
            } else {
                Application.equalizer().setEqualizerChannel(equalizerLayout.getFrequencyChannel(frequency), dbs);
            }
        }

    };
}
