/*
 * Stand-in for the StartApp ad SDK, which no registry serves: only the members the app calls.
 */
package com.startapp.android.publish.nativead;

/** How many native ads to load, and the size of their images. */
public class NativeAdPreferences {
    public enum NativeAdBitmapSize {
        SIZE72X72(72, 72);

        final int width;
        final int height;

        NativeAdBitmapSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    int adsNumber = 1;
    boolean autoBitmapDownload;
    NativeAdBitmapSize imageSize = NativeAdBitmapSize.SIZE72X72;

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        this.adsNumber = adsNumber;
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        this.autoBitmapDownload = autoBitmapDownload;
        return this;
    }

    public NativeAdPreferences setImageSize(NativeAdBitmapSize imageSize) {
        this.imageSize = imageSize;
        return this;
    }
}
