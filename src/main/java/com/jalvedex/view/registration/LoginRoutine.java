/*
 * Integer codes naming login routes, numbered 1 to 3.
 */
package com.jalvedex.view.registration;

public class LoginRoutine {
    
  public static final int FACEBOOK_LOGIN = 1;

  public static final int PAPAYA_LOGIN = 2;
  
  public static final int SINA_LOGIN = 3;
}
