/*
 * Schedules the license invalidator to run hourly from startup, and builds an identify message
 * that totals enterprise seats per product under this machine's host name.
 */
package com.talnolio.ls;

import com.talnolio.ls.dto.reporting.ReportMessage;
import com.talnolio.ls.jobs.EventMessengerJob;
import com.talnolio.ls.jobs.LicenseInvalidatorJob;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import models.License;
import models.Product;

/**
 * The program's start: runs the license invalidator at once and then every hour.
 */
public class Global {

  public static void main(String[] args) {
    // Delay 0 and period one hour on a single thread, so runs never overlap; if a run throws,
    // later runs are suppressed.
    Executors.newSingleThreadScheduledExecutor()
        .scheduleAtFixedRate(LicenseInvalidatorJob.getInstance(), 0, 1, TimeUnit.HOURS);
  }

  /**
   * Tells Segment each product's enterprise seats on this server.
   */
  public static void sendIdentifyMessage() {
    Map<String, Object> seats = new HashMap<>();
    for (Product product : Product.values()) {
      // Every product gets a key, so for example SERVER with no enterprise licenses is sent as 0.
      seats.put(product.name(), License.getTotalEnterpriseSeatsCount(product));
    }
    new EventMessengerJob(new ReportMessage(ReportMessage.METHOD.IDENTIFY, serverName(), null, seats)).run();
  }

  private static String serverName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }
}
