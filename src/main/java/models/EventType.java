package models;

/**
 * What happened to a license.
 */
public enum EventType {
  LICENSE_EXPIRE,
  LICENSE_PERPETUAL_REMOVAL
}
