// Stand-in for the maker's licensing library, which cannot be had here.
package com.talnolio.licensing;

/**
 * Thrown when a license text cannot be read or its signature does not match.
 */
public class LicenseFileException extends Exception {

  public LicenseFileException(String message, Throwable cause) {
    super(message, cause);
  }
}
