/*
 * Wraps one vertical gradient slider bar as an equalizer band that carries a fixed frequency and a
 * gain between -12 and +12 dB. The bar reports touch and progress events back through
 * EQSliderBarListener. A touch move refreshes the dB readout, touch down fades it in, and touch up
 * fades it out and reports a release. Gain changes reach EQSliderListener only while the bar is
 * touched, and setDB and getDBFromSlider convert between dB and the bar's 0 to 100 progress.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtario.R;

import java.util.Locale;

public class EQSlider extends RelativeLayout implements GradientVerticalSliderBar.EQSliderBarListener {
    GradientVerticalSliderBar eqSliderBar;

    TextView frequencyCurrentTextView;
    TextView frequencyTextView;
    View view;
    float frequency = 0.0f;
    float currentDB = 0.0f;
    String label;
    EQSliderListener listener;
    Animation fadeIn;
    Animation fadeOut;
    int frequencyTextViewHeight;

    public EQSlider(Context context) {
        super(context);
        init(context);
    }

    public EQSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads the label attribute. It must run before init, which copies
        // label into the frequency text view.
        try (TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EQSlider, 0, 0)) {
            this.label = ta.getString(R.styleable.EQSlider_label);
        }
        init(context);
    }

    public EQSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void onProgressChanged(float progress, int fromUser) {

        // The isTouching check drops progress changes made with no finger on the bar, such as
        // those caused by setDB.
        if (listener != null && eqSliderBar.isTouching()) {
            listener.onUpdated(frequency, getDBFromSlider());
        }
    }

    @Override
    public void onTouchUp() {
        startFadeOut();
        if (listener != null) {
            listener.onRelease();
        }
    }

    @Override
    public void onTouchDown() {
        startFadeIn();

    }

    @Override
    public void onTouchMove() {
        currentDB = getDBFromSlider();
        updateCurrentDbText();
    }

    public interface EQSliderListener {
        void onUpdated(float frequency, float db);

        void onRelease();
    }

    public void setListener(EQSliderListener listener) {
        this.listener = listener;
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        postView();
    }

    public void init(Context context) {
        inflate(context, R.layout.eq_slider, this);

        // Fade in lasts 200 ms. Its end handler sets the readout VISIBLE, because an
        // AlphaAnimation alone does not change the view's visibility.
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(200);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                frequencyCurrentTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        // The 1000 ms offset keeps the readout up for a second after release, so it disappears 1.5
        // s after touch up.
        fadeOut.setStartOffset(1000);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                frequencyCurrentTextView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        view = findViewById(R.id.eq_slider_layout);
        frequencyTextView = view.findViewById(R.id.eq_freq_text);
        frequencyTextView.setText(label);
        frequencyCurrentTextView = view.findViewById(R.id.eq_freq_current);
        eqSliderBar = view.findViewById(R.id.eq_seek_bar);

        eqSliderBar.setListener(this);


        postView();
    }

    /**
     * Deferred with post so the height is read after layout has measured the label. Sizes can
     * change with configuration, which is why onConfigurationChanged repeats this.
     */
    private void postView() {
        post(() -> {
            frequencyTextViewHeight = frequencyTextView.getHeight();
        });
    }

    public void setFrequency(float frequency) {
        this.frequency = frequency;
    }

    public void setDB(float db) {
        currentDB = db;
        updateCurrentDbText();
        // Maps -12..+12 dB onto progress 0..100 and truncates. For example, 3 dB gives (15 / 24) *
        // 100 = 62.5, stored as 62, which getDBFromSlider reads back as 2.88 dB.
        int progress = (int) (((db + 12) / 24) * 100);
        eqSliderBar.setProgress(progress);
    }

    public float getDBFromSlider() {
        // Slider progress 0..100 maps to -12..+12 dB
        float dB = eqSliderBar.getProgress();

        dB = (dB / 100);
        dB *= 24;
        dB -= 12;
        return dB;
    }

    public float getFrequency() {
        return frequency;
    }

    private void updateCurrentDbText() {
        // Uses the default locale, so the decimal separator follows the device, e.g. 2.9 or 2,9.
        frequencyCurrentTextView.setText(String.format(Locale.getDefault(), "%.1f", currentDB));
    }

    public void startFadeIn() {
        frequencyCurrentTextView.startAnimation(fadeIn);

    }

    public void startFadeOut() {
        frequencyCurrentTextView.startAnimation(fadeOut);
    }
}
