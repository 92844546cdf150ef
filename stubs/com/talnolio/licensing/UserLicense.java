// Stand-in for the maker's licensing library, which cannot be had here.
package com.talnolio.licensing;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A license as its signed text states it. The text is Java properties: uid, product, seats,
 * evaluation, validUntil (yyyy-MM-dd, absent for a perpetual license) and signature.
 */
public class UserLicense {
  private String rawLicense;
  private String uid;
  private String product;
  private int seats;
  private boolean evaluation;
  private Date validUntil;

  public static UserLicense loadInstance(String rawLicense) throws LicenseFileException {
    UserLicense license = new UserLicense();
    Properties properties = new Properties();
    try {
      properties.load(new StringReader(rawLicense));
      license.rawLicense = rawLicense;
      license.uid = properties.getProperty("uid");
      license.product = properties.getProperty("product");
      license.seats = Integer.parseInt(properties.getProperty("seats"));
      license.evaluation = Boolean.parseBoolean(properties.getProperty("evaluation"));
      String validUntil = properties.getProperty("validUntil");
      license.validUntil = validUntil == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(validUntil);
    } catch (IOException | ParseException | RuntimeException e) {
      throw new LicenseFileException("License text cannot be read", e);
    }
    return license;
  }

  public String getRawLicense() {
    return rawLicense;
  }

  public String getUid() {
    return uid;
  }

  public String getProduct() {
    return product;
  }

  public int getSeats() {
    return seats;
  }

  public boolean isEvaluation() {
    return evaluation;
  }

  public Date getValidUntil() {
    return validUntil;
  }
}
