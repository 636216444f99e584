/*
 * Works out the audio output sample rate and buffer size from the user's preference and the system
 * AudioManager, and offers the list of sample rate choices. The constructor reads the preference
 * once and fills in the buffer size from the system. It then takes one of three paths for the
 * sample rate: "auto" asks the system and caps the result at 48000, "file" uses 44100, and any
 * other value is parsed as a number. If that number can't be parsed, it falls back to auto.
 */
package com.galtario.iblib.ndk;

import android.media.AudioManager;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.SystemUtil;

/**
 * Calculate and store audio player parameters
 * Provide lists of options for the user to choose
 */
public class PlayerParameters
{
  public static final String TAG = "PlayerParameters";

  public static class SampleRate
  {
    public SampleRate(String rate, String label)
    {
      this.rate  = rate;
      this.label = label;
    }

    String rate;
    String label;

    public String getRate()
    {
      return rate;
    }
    public String getLabel()
    {
      return label;
    }
  }

  public static final String FILE = "file";
  public static final String AUTO = "auto";

  /**
   * These are the options shown to the user. A rate string is what the preference stores, and the
   * constructor compares the stored value with AUTO and FILE before parsing it as a number.
   */
  public static SampleRate[] sampleRates = {
      new SampleRate(AUTO, "Auto"),
      new SampleRate(FILE, "File"),
      new SampleRate("44100", "44.1 Khz"),
      new SampleRate("48000", "48 Khz"),
      new SampleRate("96000", "96 Khz"),
      new SampleRate("192000", "192 Khz")
  };

  public int sampleRate;
  public int bufferSize;

  public int getBufferSize(){
    return bufferSize;
  }

  public int getSampleRate(){
    return sampleRate;
  }

  /**
   * Reads the preference on every call, so it does not depend on any constructed instance.
   */
  public static boolean isFile()
  {
    return Application.preferences().getSampleRate().equals(FILE);
  }

  public PlayerParameters()
  {
    String sampleRateUserPref = Application.preferences().getSampleRate();
    AudioManager audioManager = SystemUtil.getAudioManager();
    populateBufferSize(audioManager);
    if (sampleRateUserPref.equals(AUTO))
    {
      populateSampleRateAuto(audioManager);
    } else if (sampleRateUserPref.equals(FILE))
    {
      populateSampleRateFile();
    }else {
      populateSampleRate(sampleRateUserPref);
    }

  }

  /**
   * Starts from 44100 and uses the system output rate only when it parses. For example, a reported
   * "96000" becomes 48000, while "44100" is kept as it is.
   */
  private void populateSampleRateAuto(AudioManager audioManager)
  {
    // The fallback in populateSampleRate passes null, so the manager is fetched here.
    if (audioManager == null)
    {
      audioManager = SystemUtil.getAudioManager();
    }
    sampleRate = 44100;
    String sampleRateString = "44100";
    if (audioManager != null)
    {
      sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
      Application.log().addPlayer(TAG, "Got sample rate from system " + sampleRateString, DebugLogLevel.INFO);
    }
    // If the property is null or not a number, parseInt throws and sampleRate keeps the 44100 set
    // above.
    try
    {
      sampleRate = Integer.parseInt(sampleRateString);
      if (sampleRate > 48000)
      {
        Application.log().addPlayer(TAG, "Adjusting sample rate to 48000 from " + sampleRateString, DebugLogLevel.INFO);
        sampleRate = 48000;
      }
    }
    catch (Exception e)
    {
      Application.log().addPlayer(TAG, "Unable to parse sampleRateString", DebugLogLevel.WARN);
    }
  }

  private void populateSampleRateFile(){
    sampleRate = 44100;
  }

  /**
   * A parsed preference such as "96000" is used without the 48000 cap that auto applies.
   */
  private void populateSampleRate(String sampleRateUserPref)
  {
    Application.log().addPlayer(TAG, "Got sample rate from user preference " + sampleRateUserPref, DebugLogLevel.INFO);
    try
    {
      sampleRate = Integer.parseInt(sampleRateUserPref);
    }
    catch (Exception e)
    {
      Application.log().addPlayer(TAG, "Unable to parse current sample rate " + sampleRateUserPref + " using AUTO", DebugLogLevel.WARN);
      populateSampleRateAuto(null);
    }
  }

  /**
   * Starts from 512 and caps the system value at 1024. For example, "1920" gives 1024, "240" stays
   * 240, and a failed parse keeps 512.
   */
  private void populateBufferSize(AudioManager audioManager)
  {
    bufferSize = 512;
    String bufferStringSize = "512";
    if (audioManager != null)
    {
      bufferStringSize = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
      Application.log().addPlayer(TAG, "Got buffer size from system " + bufferStringSize, DebugLogLevel.INFO);
    }
    try
    {
      bufferSize = Integer.parseInt(bufferStringSize);
      bufferSize = Integer.parseInt(bufferStringSize);
      if (bufferSize > 1024)
      {
        Application.log().addPlayer(TAG, "Adjusting buffer size to 1024 from " + bufferStringSize, DebugLogLevel.INFO);
        bufferSize = 1024;
      }
    }
    catch (Exception e)
    {
      Application.log().addPlayer(TAG, "Unable to parse bufferStringSize", DebugLogLevel.WARN);
    }
  }
}
