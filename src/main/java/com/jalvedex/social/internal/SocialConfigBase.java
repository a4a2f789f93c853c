package com.jalvedex.social.internal;

/**
 * Constants of the social SDK build: its version and identity towards the server, the analytics
 * account and the name of the stored login credential.
 */
public class SocialConfigBase {
    /** API version sent with every login and page request ("Papaya Social 1.7"). */
    public static final int SOCIAL_VERSION = 170;
    /** Name of this distribution of the SDK, for the logs. */
    public static final String DIST_NAME = "android";
    /** Identifies the SDK's page set on the server (page requests, page database name). */
    public static final String IDENTIFIER = "social";
    /** Default analytics account; the server may replace it (payload 7). */
    public static final String TRACKER_KEY = "YOUR_GA_TRACKER_KEY";
    /** File under getFilesDir() holding the credential that the server hands out (payload -3). */
    public static final String FILE_CREDENTIAL = "ppy_social_credential";

    /**
     * Protected so that SocialConfig can extend this class. An instance holds nothing, since every
     * member is a static constant.
     */
    protected SocialConfigBase() {
    }
}
