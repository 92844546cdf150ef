/*
 * Cleans the License table and records expiry, using the single shared instance from getInstance.
 * A run performs four steps in a fixed order. It drops rows that repeat a uid, drops rows that
 * fail the validity, signature or mirror comparison check, and drops evaluation licenses for
 * products that have enterprise seats. Only then does it create expiration events, so licenses
 * removed earlier never get one. Deletion counts decide whether an identify message is sent, and
 * all four counts plus the elapsed time are logged at the end.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.ExpressionFactory;
import com.avaje.ebean.SqlRow;
import com.talnolio.licensing.LicenseFileException;
import com.talnolio.licensing.UserLicense;
import com.talnolio.licensing.validation.LicenseValidator;
import com.talnolio.ls.Global;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import models.EventType;
import models.License;
import models.Product;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repositories.EventRepository;

/**
 * Job that removes invalid licenses i.e. 
 * those that do not pass the integrity check.
 */
public class LicenseInvalidatorJob implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(LicenseInvalidatorJob.class);
  
  private static final LicenseInvalidatorJob instance = new LicenseInvalidatorJob();
  
  public static LicenseInvalidatorJob getInstance() {
    return instance;
  }
  
  private LicenseInvalidatorJob() {
  // singleton
  }
  
  @Override
  public void run() {
    log.info("Running LicenseInvalidatorJob");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
    
    int deletedDuplicateLicenses = deleteDuplicateLicenses();
    
    int deletedInvalidLicenses = deleteLicensesFailingIntegrityCheck();

    // there should be no Evaluation licenses with enterprise seats for an organization
    int deletedUnallowedEvals = deleteUnallowedEvaluationLicenses();
    
    int licenseExpirationEvents = createEventsForExpiredLicenses();
    
    // Expiration events alone do not trigger the identify message; only a positive deletion count
    // from one of the three delete steps does.
    if (deletedDuplicateLicenses > 0 || deletedInvalidLicenses > 0 || deletedUnallowedEvals > 0) {
      Global.sendIdentifyMessage();
    }

    log.info("LicenseInvalidatorJob completed in {} ms; deleted {} duplicate licenses, {} invalid licenses, {} unallowed evaluation licenses; created {} license expiration events.",
        StopWatchUtil.stopAndGetTime(stopwatch),
        deletedDuplicateLicenses,
        deletedInvalidLicenses,
        deletedUnallowedEvals,
        licenseExpirationEvents
    );
  }

  private int deleteDuplicateLicenses() {
    // Keeps the lowest id for each uid and deletes the rest, so a uid stored under ids 4 and 9
    // loses row 9; the returned row count is what run reports.
    int duplicates = Ebean.createSqlUpdate("DELETE FROM License WHERE id NOT IN ("
        + "  SELECT MIN(id)"
        + " FROM License"
        + " GROUP BY uid"
        + ")"
    ).execute();
    if (duplicates > 0) {
      log.error(String.format("Deleted %d duplicate licenses.", duplicates));
    }
    return duplicates;
  }

  private int deleteLicensesFailingIntegrityCheck() {
    List<License> licenses = License.find.all();
    int deletedLicenses = 0;
    for (License license : licenses) {
      try {
        // A LicenseFileException from anything in this try block deletes the license and counts
        // it. Exceptions of other types are not caught here and would end run before the later
        // steps.
        UserLicense originalLicense = UserLicense.loadInstance(license.getRawLicense());
        // A license that fails isValid is deleted without building the mirror. If the parsed
        // license is perpetual, a perpetual removal event is recorded for it first, and continue
        // skips the comparison below.
        if (!license.isValid()) {
          log.warn(
              "License didn't pass the integrity check.. deleting it (license.id={}, license.uid={})", 
              license.getId(),
              license.getUid()
          );
          
          if (LicenseValidator.isPerpetual(originalLicense)) {
            EventRepository.add(EventType.LICENSE_PERPETUAL_REMOVAL, null, license);
          }
          
          license.delete();
          deletedLicenses++;
          continue;
        }
        
        // The mirror is built from the stored raw license text, so checkIntegrityAgainst compares
        // the row's fields with a License freshly derived from that text.
        License mirror = new License(originalLicense);
        LicenseValidator.create(originalLicense).validateSignature();
        
        if (!license.checkIntegrityAgainst(mirror)) {
          log.warn("License didn't pass the integrity check.. deleting it");
          log.info("(License loaded from database : " + license.toString() + ")");
          log.info("(License mirror: " + mirror.toString() + ")");
          license.delete();
          deletedLicenses++;
        }
        
      } catch (LicenseFileException lfe) {
        log.warn("Exception while re-loading license to check license integrity: ", lfe);
        license.delete();
        deletedLicenses++;
      }
    }
    return deletedLicenses;
  }

  private int deleteUnallowedEvaluationLicenses() {
    int evals = 0;
    for (Product p : Product.values()) {
      // Evaluation licenses are removed per product only when that product has enterprise seats.
      // For example, a product with 3 enterprise seats and 2 evaluation rows adds 2 to the total,
      // while a product with none keeps its evaluations.
      if (License.getTotalEnterpriseSeatsCount(p) > 0) {
        evals += Ebean.createSqlUpdate("DELETE FROM License WHERE product=:product AND evaluation = 1")
            .setParameter("product", p)
            .execute();
      }
    }
    return evals;
  }
  
  /**
   * Creates "events" (rows in event table) for
   * any licenses that are expired but don't yet
   * have an expiration event generated.
   * @return The total number of expiration events created
   */
  public int createEventsForExpiredLicenses() {
    // Query for ID's of licenses that already have an Expiration event.
    List<SqlRow> licenseExpiryEvents = Ebean.createSqlQuery(""
        + "SELECT DISTINCT(reference_id) AS referenceId "
        + "  FROM event "
        + " WHERE type = :type"
    )
    .setParameter("type", EventType.LICENSE_EXPIRE)
    .findList();
    // Store those IDs simply in a java.util.List   
    List <Long> idsOfLicensesAlreadyHavingEvents = new ArrayList<>();
    // Collected as ids so the license query below can exclude every license that already has a
    // LICENSE_EXPIRE event, which keeps repeated runs from adding a second one.
    for (SqlRow row : licenseExpiryEvents) {
      idsOfLicensesAlreadyHavingEvents.add(row.getLong("referenceId"));
    }
    
    ExpressionFactory ef = Ebean.find(License.class).getExpressionFactory();
    // Load expired licenses into memory that don't already have an event 
    List<License> expiredLicensesNotHavingExpirationEvents = License.find.where()
    .le("validUntil", new Date())
    .isNotNull("validUntil")
    .not(ef.in("id", idsOfLicensesAlreadyHavingEvents))
    .findList();
    // Generate the Expiration event for any expired licenses missing it
    for (License license : expiredLicensesNotHavingExpirationEvents) {
      // The loop adds one event per loaded license, so the returned size equals the number of
      // events added.
      EventRepository.add(EventType.LICENSE_EXPIRE, null, license);
    }
    
    return expiredLicensesNotHavingExpirationEvents.size();
  }
  
}
