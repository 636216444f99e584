package com.galtario;

import android.os.CountDownTimer;

/**
 * Plain countdown timer that carries an iteration number, so its finish handler can tell which run
 * ended.
 */
public class HeadphoneInputTimer extends CountDownTimer {
    private int iteration;

    /*
     * timerLengthMS: Length of this timer given to the constructor
     * intervalLengthMS: Length of interval calls given to the constructor
     * iteration: the iteration number of this timer
     */
    public HeadphoneInputTimer( long timerLengthMS, long intervalLengthMS, int iteration ) {
        super( timerLengthMS, intervalLengthMS );
        this.iteration = iteration;
    }

    public int getIteration() {
        return iteration;
    }

    @Override
    public void onTick( long l ) {
    }

    @Override
    public void onFinish() {
        // Passes the stored iteration on so subclasses can override the one-argument overload.
        onFinish( iteration );
    }

    public void onFinish( int iteration ) {
    }
}
