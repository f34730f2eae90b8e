/*
 * Plain holder for one offer's fields, filled one by one from a backend record and read directly
 * by the list adapter.
 */
package com.priverel.update;

import com.parse.ParseFile;

public class OffersUtils {
    protected String offer_name;
    protected String sharetext;
    protected String trackinglink;
    protected String packagname;
    protected ParseFile offer_image;
    protected int offer_id;
    protected String desc;
    protected int type;

    public OffersUtils() {

    }
}
