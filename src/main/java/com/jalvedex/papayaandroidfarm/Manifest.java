package com.jalvedex.papayaandroidfarm;

/**
 * Permission names as constant strings. C2D_MESSAGE carries the application package prefix, while
 * PERMISSION is shared under com.jalvedex.service.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission used by Papaya.  Should be declared in your application Manifest like this: <pre> &lt;permission android:name="your_pkg_name.permission.C2D_MESSAGE" android:protectionLevel="signature" /&gt;</pre>
        */
        public static final String C2D_MESSAGE="com.jalvedex.papayaandroidfarm.permission.C2D_MESSAGE";
        public static final String PERMISSION="com.jalvedex.service.PERMISSION";
    }
}
