package models;

/**
 * The products that licenses are for.
 */
public enum Product {
  DESKTOP,
  SERVER
}
