/*
 * Stand-in for the StartApp ad SDK, which no registry serves: only the members the app calls.
 */
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;

/** Loads as many ads as asked for, each with a solid image, and answers on the main thread. */
public class StartAppNativeAd extends Ad {
    private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<NativeAdDetails>();

    public StartAppNativeAd(Context context) {
    }

    public boolean loadAd(final NativeAdPreferences preferences, final AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                nativeAds.clear();
                for (int i = 1; i <= preferences.adsNumber; i++) {
                    Bitmap image = Bitmap.createBitmap(preferences.imageSize.width,
                            preferences.imageSize.height, Bitmap.Config.ARGB_8888);
                    image.eraseColor(Color.HSVToColor(new float[]{i * 36 % 360, 0.7f, 0.9f}));
                    nativeAds.add(new NativeAdDetails("Sponsored app " + i,
                            "Ad number " + i + " of the stand-in",
                            preferences.autoBitmapDownload ? image : null));
                }
                listener.onReceiveAd(StartAppNativeAd.this);
            }
        });
        return true;
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return nativeAds;
    }
}
