/*
 * Reports an install to the Appia ad service over HTTP, but only for one package name and only
 * when the referrer mentions the service in any letter case.
 */
package com.jalvedex.ads;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppiaWrapper {
  /**
   * The connection is opened on the calling thread. The response is opened and closed without
   * being read, and every exception is swallowed, so the caller never learns of a failure.
   */
  public static void sendToAppia(String packageName, String androidId, String referrer) {
    if (packageName.equals("com.jalvedex.papayafarm2012") &&
        referrer.toLowerCase().contains("appia")) {
      try {
        URL url = new URL("http://ads.appia.com/installAd.jsp?packageName=" + packageName +
                "&androidId=" + androidId + "&referrer=" + referrer);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.connect();
        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
        rd.close();
        con.disconnect();
      } catch (Exception e) {
      }
    }
  }
}
