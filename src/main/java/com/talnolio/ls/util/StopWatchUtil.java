package com.talnolio.ls.util;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Times the jobs.
 */
public class StopWatchUtil {

  public static StopWatch createAndStartStopWatch() {
    return StopWatch.createStarted();
  }

  /**
   * Stops the watch and returns its time in ms.
   */
  public static long stopAndGetTime(StopWatch stopWatch) {
    stopWatch.stop();
    return stopWatch.getTime();
  }
}
