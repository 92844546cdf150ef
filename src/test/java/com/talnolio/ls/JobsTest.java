/*
 * Drives the jobs end to end. A local HTTP server appends each request body to one shared buffer.
 * Each test empties the license and event tables, stores licenses built from freshly signed text,
 * may alter rows with raw SQL, runs a job, then checks the remaining ids, event rows or buffered
 * JSON.
 */
package com.talnolio.ls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avaje.ebean.Ebean;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.licensing.UserLicense;
import com.talnolio.ls.dto.reporting.ReportMessage;
import com.talnolio.ls.jobs.EventMessengerJob;
import com.talnolio.ls.jobs.LicenseInvalidatorJob;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import models.Event;
import models.EventType;
import models.License;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the jobs on an in-memory database; Segment is a local listener.
 */
public class JobsTest {
  /**
   * The server's handler thread appends and the test thread reads, hence a synchronized buffer; it
   * is never cleared, so a search can also match bodies from earlier tests.
   */
  private static final StringBuffer segment = new StringBuffer();

  @BeforeClass
  public static void listen() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The \\A delimiter makes next() return the whole body as one token.
      segment.append(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    System.setProperty("segment.host", "http://127.0.0.1:" + server.getAddress().getPort());
  }

  @Before
  public void clear() {
    // Runs before each test so that id lists and event counts reflect only that test's rows.
    Ebean.createSqlUpdate("DELETE FROM license").execute();
    Ebean.createSqlUpdate("DELETE FROM event").execute();
  }

  private static License save(String uid, String product, int seats, boolean evaluation, String validUntil)
      throws Exception {
    // For save("dup", "DESKTOP", 17, false, null) this gives
    // "uid=dup\nproduct=DESKTOP\nseats=17\nevaluation=false\n"; a null validUntil drops that line,
    // which makes the license perpetual.
    String text = "uid=" + uid + "\nproduct=" + product + "\nseats=" + seats + "\nevaluation=" + evaluation
        + "\n" + (validUntil == null ? "" : "validUntil=" + validUntil + "\n");
    // The hash matches LicenseValidator, which splits on newlines and re-appends each
    // non-signature line with '\n', rebuilding exactly the text hashed here.
    License license = new License(UserLicense.loadInstance(text + "signature=" + DigestUtils.sha256Hex(text)));
    license.save();
    return license;
  }

  private static void update(String set, License license) {
    // Changes the stored row directly, so its fields or its text no longer agree with what was
    // signed.
    Ebean.createSqlUpdate("UPDATE license SET " + set + " WHERE id = " + license.getId()).execute();
  }

  private static int expiryEvents() {
    return Ebean.find(Event.class).where().eq("type", EventType.LICENSE_EXPIRE).findRowCount();
  }

  private static void awaitSegment(String text) throws InterruptedException {
    // Polls up to 100 times at 100 ms, about ten seconds; the final assertion then prints the
    // whole buffer on failure.
    for (int i = 0; i < 100 && segment.indexOf(text) < 0; i++) {
      Thread.sleep(100);
    }
    assertTrue(segment.toString(), segment.indexOf(text) >= 0);
  }

  @Test
  public void keepsLowestIdOfDuplicatesAndReportsSeats() throws Exception {
    License first = save("dup", "DESKTOP", 17, false, null);
    save("dup", "DESKTOP", 17, false, null);
    LicenseInvalidatorJob.getInstance().run();
    // Both rows share uid dup; only the lower id should remain, and the reported DESKTOP total is
    // 17, not 34.
    assertEquals(Arrays.asList(first.getId()), License.find.findIds());
    awaitSegment("\"DESKTOP\":17");
  }

  @Test
  public void deletesLicensesFailingIntegrity() throws Exception {
    License sound = save("sound", "SERVER", 5, false, "2999-01-01");
    update("raw_license = 'seats=x'", save("unreadable", "SERVER", 5, false, null));
    update("raw_license = REPLACE(raw_license, 'signature=', 'signature=0')", save("unsigned", "SERVER", 5, false, null));
    update("seats = 50", save("tampered", "SERVER", 5, false, null));
    License perpetual = save("perpetual", "SERVER", 5, false, null);
    // Only this perpetual license with 0 seats should leave an event; the single-row query below
    // fails if the expiring one adds another.
    update("seats = 0", perpetual);
    update("seats = 0", save("expiring", "SERVER", 5, false, "2999-01-01"));
    LicenseInvalidatorJob.getInstance().run();
    assertEquals(Arrays.asList(sound.getId()), License.find.findIds());
    assertEquals(perpetual.getId(), Ebean.createSqlQuery("SELECT reference_id FROM event").findUnique().getLong("reference_id"));
  }

  @Test
  public void deletesEvaluationsOnlyBesideEnterpriseSeats() throws Exception {
    save("enterprise", "DESKTOP", 5, false, null);
    save("desktop-eval", "DESKTOP", 5, true, "2999-01-01");
    License serverEval = save("server-eval", "SERVER", 5, true, "2999-01-01");
    LicenseInvalidatorJob.getInstance().run();
    // DESKTOP has enterprise seats, so its evaluation should go; SERVER has none, so its
    // evaluation stays.
    assertEquals(2, License.find.all().size());
    assertEquals(serverEval.getUid(), License.find.where().eq("evaluation", true).findUnique().getUid());
  }

  @Test
  public void recordsOneExpiryEventPerLicense() throws Exception {
    save("expired", "SERVER", 5, false, "2001-01-01");
    LicenseInvalidatorJob.getInstance().run();
    LicenseInvalidatorJob.getInstance().run();
    assertEquals(1, expiryEvents());
    save("expired-later", "SERVER", 5, false, "2002-01-01");
    LicenseInvalidatorJob.getInstance().run();
    assertEquals(2, expiryEvents());
  }

  @Test
  public void tracksWithNonFiniteValuesAsZero() throws Exception {
    Map<String, Object> properties = new HashMap<>();
    properties.put("nan", Double.NaN);
    properties.put("inf", Float.POSITIVE_INFINITY);
    properties.put("seats", 3);
    new EventMessengerJob(new ReportMessage(ReportMessage.METHOD.TRACK, "server", "tracked", properties)).run();
    awaitSegment("\"event\":\"tracked\"");
    // NaN and infinity are expected as 0.0, while the integer passes through as 3.
    assertTrue(segment.toString(), segment.indexOf("\"nan\":0.0") >= 0 && segment.indexOf("\"inf\":0.0") >= 0
        && segment.indexOf("\"seats\":3") >= 0);
  }
}
