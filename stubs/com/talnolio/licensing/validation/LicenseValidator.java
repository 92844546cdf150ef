// Stand-in for the maker's licensing library, which cannot be had here.
package com.talnolio.licensing.validation;

import com.talnolio.licensing.LicenseFileException;
import com.talnolio.licensing.UserLicense;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Checks a license's signature: the lowercase hex SHA-256 of its text without the signature line.
 */
public class LicenseValidator {
  private static final String SIGNATURE = "signature=";

  private final UserLicense license;

  private LicenseValidator(UserLicense license) {
    this.license = license;
  }

  public static LicenseValidator create(UserLicense license) {
    return new LicenseValidator(license);
  }

  public static boolean isPerpetual(UserLicense license) {
    return license.getValidUntil() == null;
  }

  public void validateSignature() throws LicenseFileException {
    StringBuilder signed = new StringBuilder();
    String signature = null;
    for (String line : license.getRawLicense().split("\n")) {
      if (line.startsWith(SIGNATURE)) {
        signature = line.substring(SIGNATURE.length()).trim();
      } else {
        signed.append(line).append('\n');
      }
    }
    if (!DigestUtils.sha256Hex(signed.toString()).equals(signature)) {
      throw new LicenseFileException("License signature does not match", null);
    }
  }
}
