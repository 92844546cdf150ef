package repositories;

import models.Event;
import models.EventType;
import models.License;

/**
 * Records license events.
 */
public class EventRepository {

  /**
   * Saves an event for the license; causedBy is who caused it, null when a job does.
   */
  public static void add(EventType type, String causedBy, License license) {
    new Event(type, causedBy, license.getId()).save();
  }
}
