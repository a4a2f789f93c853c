package com.jalvedex.social.internal;

/**
 * The social constants under the name that the check-in module reads; they are those of
 * SocialConfigBase.
 */
public class SocialConfig extends SocialConfigBase {
    /**
     * No instances; only the inherited constants are read.
     */
    private SocialConfig() {
    }
}
