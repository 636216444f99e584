/*
 * Holds the result of testing one track: whether it is valid, a message, its duration and its
 * sample rate. The no-argument form is valid, with "N/A" as the message and -1 for both numbers.
 */
package com.galtario.iblib.ndk;

public class TrackTestResult
{
  private boolean isValid = true;
  private String message = "N/A";
  private double duration = -1;
  private int sampleRate = -1;

  public TrackTestResult()
  {
  }

  public boolean isValid()
  {
    return isValid;
  }

  public String getMessage()
  {
    return message;
  }

  public double getDuration()
  {
    return duration;
  }

  public int getSampleRate()
  {
    return sampleRate;
  }

  public TrackTestResult(boolean isValid, String message, double duration, int sampleRate)
  {
    this.isValid = isValid;
    this.message = message;
    this.duration = duration;
    this.sampleRate = sampleRate;

  }
}
