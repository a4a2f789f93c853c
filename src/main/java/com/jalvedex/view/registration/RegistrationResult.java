/*
 * Result codes passed to onRegisterFinish; RegistrationDialog itself sends SKIPPED and CANCELED.
 */
package com.jalvedex.view.registration;

public class RegistrationResult {
    
    public static final int SKIPPED = 1;
    public static final int REGISTRATED = 2;
    
    public static final int USINGFACEBOOK = 3;
    public static final int USINGPAPAYA = 4;
    
    public static final int CANCELED = 5;

}
