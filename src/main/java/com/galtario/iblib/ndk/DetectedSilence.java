/*
 * Carries one silence span as duration, start and end values, the type that NativePlayer's
 * DetectSilence and GetSilence return; the no-argument constructor gives all zeros.
 */
package com.galtario.iblib.ndk;

public class DetectedSilence {
    private double duration, start, end;
    
    public double getDuration() {
        return duration;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }
	
	public DetectedSilence()
	{
		this.duration = 0;
		this.start = 0;
		this.end = 0;
	}
	public DetectedSilence(double duration, double start, double end)
	{
		this.duration = duration;
		this.start = start;
		this.end = end;
	}

    @Override
    public String toString()
    {
        // Values print in field order, e.g. 1.5, 0, 1.5 gives "DetectedSilence: 1.5 0.0 1.5".
        return "DetectedSilence: " + duration + " " + start + " " + end;
    }
}
