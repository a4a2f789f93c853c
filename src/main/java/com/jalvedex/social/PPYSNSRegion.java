package com.jalvedex.social;

/**
 * Region of the social network that the SDK connects to. The region decides the API key, the
 * billing pages and the caches in use.
 *
 * @see PPYSocial.Config#getSNSRegion()
 */
public enum PPYSNSRegion {
    /** Mainland China network */
    CHINA("china"),
    /** Worldwide network */
    GLOBAL("global");

    /**
     * Name of the region as game.config writes it (compared without case).
     */
    public final String region;

    /**
     * Configs are matched against region, so renaming it stops existing game.config values from
     * matching.
     */
    private PPYSNSRegion(String region) {
        this.region = region;
    }
}
