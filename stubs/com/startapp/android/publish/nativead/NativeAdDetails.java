/*
 * Stand-in for the StartApp ad SDK, which no registry serves: only the members the app calls.
 */
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

/** One loaded native ad; impressions and clicks are logged, not sent. */
public class NativeAdDetails {
    private static final String TAG = "StartAppStandIn";
    private final String title;
    private final String description;
    private final Bitmap imageBitmap;

    NativeAdDetails(String title, String description, Bitmap imageBitmap) {
        this.title = title;
        this.description = description;
        this.imageBitmap = imageBitmap;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void sendImpression(Context context) {
        Log.i(TAG, "impression: " + title);
    }

    public void sendClick(Context context) {
        Log.i(TAG, "click: " + title);
    }
}
