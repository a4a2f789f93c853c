package com.jalvedex.oi;

/**
 * The offer wall's settings, as the sr_config API answers them.
 */
public class OfferConfig {
    /**
     * url is the page address; baseUrl and separator build the uid parameter.
     */
    public String url;
    public String baseUrl;
    public String separator;
    public boolean showGiftIcon;
}
