/*
 * Lays out eleven EQSlider bands beside a dB scale and funnels their callbacks into one
 * EqualizerLayoutListener. A preset fills each band's gain and frequency by index. getFrequencies,
 * getDbs and getFrequencyChannel read them back in the same 0 to 10 order. After layout, both at
 * start and on each configuration change, the dB grid and its labels are shifted to line up with
 * the sliders' track. Tapping the layout briefly shows every band's dB readout.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.equalizer.PresetBase;

public class EqualizerLayout extends LinearLayout {

    public static final String TAG = "EqualizerLayout";
    View view;
    RelativeLayout dbLabelLayout;
    LinearLayout dbGridLayout;
    EQSlider[] eqSliders;
    TextView maxDBTextView;
    TextView minDBTextView;
    EqualizerLayoutListener listener;
    int orientation;

    public interface EqualizerLayoutListener {
        void onUpdated(float freq, float db);

        void onRelease();
    }

    public EqualizerLayout(Context context) {
        super(context);
        init(context);

    }

    public EqualizerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EqualizerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    public void setListener(EqualizerLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Order sets the channel index: entry i becomes eqSliders[i], which pairs with preset index i.
     * It must hold at least the 11 ids that init reads.
     */
    int[] sliderIds = {
            R.id.eq_freq_00,
            R.id.eq_freq_01,
            R.id.eq_freq_02,
            R.id.eq_freq_03,
            R.id.eq_freq_04,
            R.id.eq_freq_05,
            R.id.eq_freq_06,
            R.id.eq_freq_07,
            R.id.eq_freq_08,
            R.id.eq_freq_09,
            R.id.eq_freq_10

    };

    /**
     * Shared by all eleven bands. The outer listener can tell bands apart only by the frequency
     * passed to onUpdated, and onRelease carries no band at all.
     */
    EQSlider.EQSliderListener eqSliderListener = new EQSlider.EQSliderListener() {
        @Override
        public void onUpdated(float frequency, float db) {
            if (listener != null) {
                listener.onUpdated(frequency, db);
            }
        }

        @Override
        public void onRelease() {
            if (listener != null) {
                listener.onRelease();
            }
        }
    };

    private void init(Context context) {
        inflate(context, R.layout.equalizer, this);
        view = findViewById(R.id.equalizer_layout);
        dbLabelLayout = findViewById(R.id.equalizer_db_label_layout);
        dbGridLayout = findViewById(R.id.eq_db_grid_layout);

        eqSliders = new EQSlider[11];
        for (int i = 0; i < eqSliders.length; i++) {
            this.eqSliders[i] = view.findViewById(sliderIds[i]);
            this.eqSliders[i].setListener(eqSliderListener);
        }

        maxDBTextView = findViewById(R.id.eq_max_db);
        // These labels match the ±12 dB range used by EQSlider's progress mapping.
        maxDBTextView.setText("+12db");
        minDBTextView = findViewById(R.id.eq_min_db);
        minDBTextView.setText("-12db");


        orientation = getResources().getConfiguration().orientation;
        viewPost();

        view.setOnClickListener(v -> {
            Application.log().addUI(TAG, "view", DebugLogLevel.INFO);
            flashFrequencyLabels();
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = getResources().getConfiguration().orientation;
        viewPost();
    }


    public void setSliderPreset(PresetBase preset) {
        for (int i = 0; i < eqSliders.length; i++) {
            // preset must answer getDB and getFrequency for indices 0 to 10.
            eqSliders[i].setDB(preset.getDB(i));
            eqSliders[i].setFrequency(preset.getFrequency(i));
        }
    }


    private void viewPost() {
        // Posted so the heights are read after layout. The grid sits between the readout above the
        // bar and the label below it, with half-thumb top padding. The label layout starts and
        // ends half a thumb further out than the grid. With readout 40, label 30 and thumb 20 px,
        // the grid gets margins 40 and 30 with padding 10, and the labels get margins 30 and 20.
        post(() -> {
            int frequencyTextSize = eqSliders[0].findViewById(R.id.eq_freq_current).getHeight();

            int frequencyLabelSize = eqSliders[0].findViewById(R.id.eq_freq_text).getHeight();
            int thumbHeightHalf = eqSliders[0].findViewById(R.id.eq_slider_bar_thumb).getHeight() / 2;
            dbGridLayout.setPadding(0, thumbHeightHalf, 0, 0);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dbGridLayout.getLayoutParams();
            layoutParams.topMargin = frequencyTextSize;
            layoutParams.bottomMargin = frequencyLabelSize;
            dbGridLayout.setLayoutParams(layoutParams);

            dbLabelLayout.setPadding(0, thumbHeightHalf, 0, 0);
            layoutParams = (RelativeLayout.LayoutParams) dbLabelLayout.getLayoutParams();
            layoutParams.topMargin = frequencyTextSize - thumbHeightHalf;
            layoutParams.bottomMargin = frequencyLabelSize - thumbHeightHalf;
            dbLabelLayout.setLayoutParams(layoutParams);
        });
    }

    public float[] getFrequencies() {
        float[] frequencies = new float[eqSliders.length];
        for (int i = 0; i < eqSliders.length; i++) {
            frequencies[i] = eqSliders[i].getFrequency();
        }
        return frequencies;
    }

    public float[] getDbs() {
        float[] dbs = new float[eqSliders.length];
        for (int i = 0; i < eqSliders.length; i++) {
            // Reads each bar's current position rather than the value last given to setDB, so
            // truncation in setDB shows up here.
            dbs[i] = eqSliders[i].getDBFromSlider();
        }
        return dbs;
    }

    public int getFrequencyChannel(float frequency) {
        for (int i = 0; i < eqSliders.length; i++) {
            // Uses exact float equality, so the argument must be the very value set from the
            // preset. Returns -1 when no band matches.
            if (eqSliders[i].getFrequency() == frequency) {
                return i;
            }
        }
        return -1;
    }

    private void flashFrequencyLabels() {
        for (EQSlider eqSlider : eqSliders) {
            // Each band fades in now and runs onTouchUp 1.5 s later. onTouchUp also sends
            // onRelease, so one tap produces eleven onRelease calls to the outer listener when it
            // is set.
            eqSlider.onTouchDown();
            postDelayed(eqSlider::onTouchUp, 1500);
        }
    }
}
