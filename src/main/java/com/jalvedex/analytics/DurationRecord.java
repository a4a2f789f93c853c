/*
 * Measures one named wall-clock interval and sorts its length into a band label for analytics
 * events. start() and end() each stamp the current time once and log an error on a repeat call.
 * getDuration() and getLevel() derive the length and its band from the two stamps, and toString()
 * reports all of them.
 */
package com.jalvedex.analytics;

import android.util.Log;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class DurationRecord {

  // Level constants, for GA tracked event labels
  private static final int[] LEVELS         = new int[] { 0, 500, 1000, 3000, 5000, 10000, 20000, 30000, 60000, 120000 };

  private String            name;
  // Start time of the duration
  private long              startTime;
  // Stop time of the duration
  private long              endTime;
  // Start flag of the duration
  private boolean           started;
  // Stop flag of the duration
  private boolean           ended;

  public DurationRecord(String name) {
    super();
    setName(name);
    this.started = false;
    this.ended = false;
  }

  public void start() {
    if (started == false) {
      setStartTime(System.currentTimeMillis());

      started = true;

      LogUtils.d("Duration started: %s", this.toString());
    } else {
      Log.e("Duration %s already started", name);
    }
  }

  public void end() {
    if (ended == false) {
      setEndTime(System.currentTimeMillis());

      ended = true;
      if (LogUtils.D) {
        LogUtils.d("Duration ended: %s", this.toString());
      }
    } else {
      LogUtils.e("Duration %s already ended", name);
    }
  }

  /**
   * Until end() runs, endTime is still 0, so the difference is negative and is clamped to 0. The
   * long difference is cast to int.
   */
  public int getDuration() {
    int duration = (int) (endTime - startTime);
    if (duration < 0) {
      duration = 0;
    }
    return duration;
  }

  /**
   * The loop stops at the first edge above the duration. 2500 ms stops at i=2 and gives
   * "1000-3000", and 0 gives "0-500". 120000 or more runs i up to 9 and gives "120000-".
   */
  public String getLevel() {
    int i = 0;
    for (i = 0; i < LEVELS.length - 1; i++) {
      if (LEVELS[i + 1] > getDuration()) {
        break;
      }
    }
    if (i == LEVELS.length - 1) {
      return LangUtils.format("%d-", LEVELS[i]);
    } else {
      return LangUtils.format("%d-%d", LEVELS[i], LEVELS[i + 1]);
    }

  }

  @Override
  public String toString() {
    StringBuilder builder = LangUtils.acquireStringBuilder(0);
    builder.append("Duration ").append(getName()).append(" [").append(getDuration()).append("]")
        .append(" Level:").append(getLevel())
        .append(" Ended:").append(ended)
        .append(" from ")
        .append(startTime).append(" to ").append(endTime);
    return LangUtils.releaseStringBuilder(builder);
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

}
