/*
 * Holds permission name strings as constants, grouped under a nested permission class.
 */
package com.jalvedex.socialcore;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.jalvedex.papayaandroidfarm.permission.C2D_MESSAGE";
    public static final String PERMISSION = "com.jalvedex.service.PERMISSION";
  }
}
