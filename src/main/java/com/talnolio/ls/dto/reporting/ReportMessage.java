package com.talnolio.ls.dto.reporting;

import java.util.Map;

/**
 * A message for Segment: an identify call with traits, or a track call with properties.
 */
public class ReportMessage {

  public enum METHOD {
    IDENTIFY,
    TRACK
  }

  private final METHOD method;
  private final String id;
  private final String name;
  private final Map<String, Object> properties;

  public ReportMessage(METHOD method, String id, String name, Map<String, Object> properties) {
    this.method = method;
    this.id = id;
    this.name = name;
    this.properties = properties;
  }

  public METHOD getMethod() {
    return method;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }
}
