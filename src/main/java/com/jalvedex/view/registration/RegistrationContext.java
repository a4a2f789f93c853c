/*
 * Integer codes, 1 to 12, for the situation that opened registration; RegistrationDialog keys its
 * intro text by them and reports them in analytics labels.
 */
package com.jalvedex.view.registration;

public class RegistrationContext {
  
    public static final int COMMON = 1;
    
    public static final int MORE_PAPAYAS = 2;
    
    public static final int SEND_PMAIL = 3;
    
    public static final int FEEDBAR_LOGO = 4;
    
    public static final int UPLOAD_SCORE = 5;
    
    public static final int CHANGE_NICKNAME = 6;
    
    public static final int BUYING_AVARTAR = 7;
    
    public static final int ACHIEVEMENT = 8;
    
    public static final int CIRCLE = 9;
    
    public static final int RECOMMANDATION = 10;
    
    public static final int ADDING_FRIENDS = 11;
    
    public static final int CHALLENGE = 12;

}
