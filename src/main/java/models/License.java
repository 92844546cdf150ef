package models;

import com.avaje.ebean.Model;
import com.talnolio.licensing.UserLicense;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A stored license: the fields taken from its signed text, and the text itself.
 */
@Entity
@Table(name = "license")
public class License extends Model {

  public static Finder<Long, License> find = new Finder<>(License.class);

  @Id
  private Long id;
  private String uid;
  private Product product;
  private int seats;
  private boolean evaluation;
  private Date validUntil;
  private String rawLicense;

  /**
   * Builds the license that the signed text states.
   */
  public License(UserLicense userLicense) {
    uid = userLicense.getUid();
    product = Product.valueOf(userLicense.getProduct());
    seats = userLicense.getSeats();
    evaluation = userLicense.isEvaluation();
    validUntil = userLicense.getValidUntil();
    rawLicense = userLicense.getRawLicense();
  }

  public Long getId() {
    return id;
  }

  public String getUid() {
    return uid;
  }

  public String getRawLicense() {
    return rawLicense;
  }

  /**
   * The stored row holds a usable license: uid and product set, seats above 0.
   */
  public boolean isValid() {
    return uid != null && product != null && seats > 0;
  }

  /**
   * Whether the stored fields equal the other's; dates compare by instant, as the database gives
   * them back as timestamps.
   */
  public boolean checkIntegrityAgainst(License other) {
    return Objects.equals(uid, other.uid) && product == other.product && seats == other.seats
        && evaluation == other.evaluation
        && Objects.equals(time(validUntil), time(other.validUntil));
  }

  private static Long time(Date date) {
    return date == null ? null : date.getTime();
  }

  /**
   * Sum of the seats of the product's non-evaluation licenses.
   */
  public static int getTotalEnterpriseSeatsCount(Product product) {
    int seats = 0;
    for (License license : find.where().eq("product", product).eq("evaluation", false).findList()) {
      seats += license.seats;
    }
    return seats;
  }
}
