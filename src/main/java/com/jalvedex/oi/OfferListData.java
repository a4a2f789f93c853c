package com.jalvedex.oi;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one offer list loaded so far. page stays below zero until the first page arrives.
 */
public class OfferListData {
    public int type;
    /**
     * Starts at -1, so a list counts as not loaded until page is set.
     */
    public int page = -1;
    public int totalPage;
    public String currency;
    public List offers = new ArrayList();
}
