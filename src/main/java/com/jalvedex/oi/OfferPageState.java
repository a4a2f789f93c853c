package com.jalvedex.oi;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the offer wall loaded so far. pageIndex stays -1 until the first page arrives.
 */
public class OfferPageState {
    public int pageIndex = -1;
    public int pageCount;
    /**
     * A raw list of Offer items, appended page by page.
     */
    public List offers = new ArrayList();
}
