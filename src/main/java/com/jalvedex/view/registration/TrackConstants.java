/*
 * Analytics strings for registration events. RegistrationDialog passes CTG_DIALOG as the category
 * and CONFIRM_CLICK or SKIP_CLICK as the action to GATrackWrapperBase.trackEvent.
 */
package com.jalvedex.view.registration;

public class TrackConstants {
    
   public static final String CLIENT_REGISTRATION = "Client_SDK_registration";

public static final String CTG_DIALOG = "Client_SDK_registration_dialog";
   
   /**
    * Passed unchanged as the numeric argument of each click that RegistrationDialog tracks.
    */
   public static final int GA_MAGIC_INT = 6544;
   
   public static final String CONFIRM_CLICK = "confirm_click";
   
   public static final String SKIP_CLICK = "skip_click";
   
   public static final String LOGIN_CLICK = "login_click";
   
   public static final String FORGET_CLICK = "forgetpwd_click";
   
   public static final String PAPAYA_CLICK = "papayaaccount_click";
   
   public static final String FACEBOOK_CLICK = "facebookaccount_click";
   
   public static final String CTG_RGST_SUCCED = "Client_SDK_registration_succeed";
   
   public static final String REGISTERED_ACCOUNT = "registered_account";
   
   public static final String TEMPORARY_ACCOUNT = "temporary_account";
   
   public static final String ANOTHER_CLICK = "another_click";

}
