/*
 * Logs memory-trim callbacks, writing a line only when the level changes and only for the three
 * levels named below.
 */
package com.galtario.iblib.debug;

import com.galtario.iblib.Application;

public class TrimMemoryLog {
  private static final String TAG = "TrimMemoryLog";
  private int lastTrimLevel = 0;

  public void updateTrimLevel(int trimLevel) {
    if (trimLevel != lastTrimLevel) {
      switch (trimLevel) {
        case 15:
          Application.log().addGeneral(TAG, "SYSTEM: Trim Memory - TRIM_MEMORY_RUNNING_CRITICAL", DebugLogLevel.INFO);
          break;
        case 60:
          Application.log().addGeneral(TAG, "SYSTEM: Trim Memory - TRIM_MEMORY_MODERATE", DebugLogLevel.INFO);
          break;
        case 80:
          Application.log().addGeneral(TAG, "SYSTEM: Trim Memory - TRIM_MEMORY_COMPLETE", DebugLogLevel.INFO);
          break;
      }
    }
    // Updated even for levels that are not logged, so the sequence 60, 5, 60 logs twice.
    lastTrimLevel = trimLevel;
  }
}
