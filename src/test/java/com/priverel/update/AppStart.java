/*
 * Uses TopAppsTest's helpers for permissions, polling and row text; native graphics mode makes
 * drawing the decor view produce real pixels.
 */
package com.priverel.update;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: Robolectric plays the phone and opens MainActivity, then the screen is saved to
 * target/topapps.png and its rows are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        TopAppsTest.host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.offersrecyclerview);
        View offline = activity.findViewById(R.id.nointernet);
        // Rows count as ready only once every offer image holds a BitmapDrawable, so the capture
        // shows loaded pictures; a visible offline view also ends the wait. waitFor's result is
        // ignored, so after ten seconds the capture happens anyway.
        TopAppsTest.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView image = list.getChildAt(i).findViewById(R.id.offer_image);
                if (image != null && !(image.getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
            }
            return list.getChildCount() > 0 || offline.getVisibility() == View.VISIBLE;
        });
        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view so the PNG covers the whole window, not just the list.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so a target directory must
        // already exist there.
        try (FileOutputStream png = new FileOutputStream("target/topapps.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        for (String row : TopAppsTest.rows(list)) {
            System.out.println(row);
        }
    }
}
