/*
 * Sends one report message to Segment per run: identify messages go out as user traits, and every
 * other method goes out as a tracked event named by the message. Properties are copied into the
 * payload, with NaN or infinite floating values replaced by zero. The static block sets up the
 * Analytics default client when the class loads, and the segment.host system property can redirect
 * it.
 */
package com.talnolio.ls.jobs;

import com.github.segmentio.Analytics;
import com.github.segmentio.AnalyticsClient;
import com.github.segmentio.models.Props;
import com.github.segmentio.models.Traits;
import com.talnolio.ls.dto.reporting.ReportMessage;

import java.util.Map;

public class EventMessengerJob implements Runnable {
  private static final String WRITE_KEY = "YOUR_SEGMENT_WRITE_KEY";

  /**
   * Fetched when an instance is built, which is after the static block has initialised the default
   * client and applied any host override.
   */
  private final AnalyticsClient analytics = Analytics.getDefaultClient();

  private ReportMessage message;

  protected EventMessengerJob() {
  }

  public EventMessengerJob(ReportMessage message) {
    this.message = message;
  }

  static {
    Analytics.initialize(EventMessengerJob.WRITE_KEY);
    // The setting segment.host points the client at another host; unset, Segment's own stays.
    if (System.getProperty("segment.host") != null) {
      Analytics.getDefaultClient().getOptions().setHost(System.getProperty("segment.host"));
    }
  }

  @Override
  public void run() {
    this.call();
  }

  public String call(){
    return this.sendMessage(this.message);
  }
  

  /**
   * Always returns an empty string; the result says nothing about whether the message was
   * delivered.
   */
  public String sendMessage(ReportMessage message) {
    if (message.getMethod() == ReportMessage.METHOD.IDENTIFY) {
      Traits traits = new Traits();
      fill(traits, message);
      analytics.identify(message.getId(), traits);
    } else {
      Props props = new Props();
      fill(props, message);
      analytics.track(message.getId(), message.getName(), props);
    }
    return "";
  }

  /**
   * Only Double and Float values are checked, so a Double NaN becomes the Float 0f. Strings,
   * integers and null pass through unchanged because isNumber treats anything that is not a
   * floating type as a number.
   */
  private void fill(Map<String, Object> map, ReportMessage message) {
    for (Map.Entry<String, Object> entry : message.getProperties().entrySet()) {
      if (!isNumber(entry.getValue())) { // NaN and Infinity are sent as 0
        map.put(entry.getKey(), 0f);
      } else {
        map.put(entry.getKey(), entry.getValue());
      }
    }
  }

  private boolean isNumber(Object value) {
    return !isNaN(value) && !isInf(value);
  }

  private boolean isNaN(Object value) {
    return value instanceof Double && ((Double) value).isNaN()
        || value instanceof Float && ((Float) value).isNaN();
  }

  private boolean isInf(Object value) {
    return value instanceof Double && ((Double) value).isInfinite()
        || value instanceof Float  && ((Float) value).isInfinite();
  }

}
