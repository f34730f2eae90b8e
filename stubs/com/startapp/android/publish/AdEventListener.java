/*
 * Stand-in for the StartApp ad SDK, which no registry serves: only the members the app calls.
 */
package com.startapp.android.publish;

/** Told when an ad load ends. */
public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
