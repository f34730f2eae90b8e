package com.priverel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.ParseReset;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** The TopApps screen as MainActivity shows it, against the Parse Server that server/start runs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class TopAppsTest {
    private MainActivity activity;
    private RecyclerView list;

    /** The host's part: the manifest's permissions granted, as an install does, and analytics in dry run. */
    static void host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE);
        GoogleAnalytics.getInstance(app).setDryRun(true);
    }

    /** Runs the main looper until done, for ten seconds at most. */
    static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done.call();
    }

    /** The texts of each row on screen, its views' texts joined by " | ". */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            texts.append(texts.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
        }
        return texts.toString();
    }

    /** Calls the Parse Server's REST API with the master key. */
    private static String rest(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.parse_server) + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id",
                RuntimeEnvironment.getApplication().getString(R.string.parse_app_id));
        connection.setRequestProperty("X-Parse-Master-Key", "priverel-master-key");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (Scanner response = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return response.hasNext() ? response.next() : "";
        }
    }

    private static boolean logged(String tag, String text) throws Exception {
        return waitFor(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text)));
    }

    @Before
    public void setUp() {
        host();
    }

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    private boolean listed() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.offersrecyclerview);
        return waitFor(() -> list.getChildCount() > 0);
    }

    @Test
    public void listsOffersNewestFirstLeavingOutInstalledApps() throws Exception {
        for (String name : new String[]{"com.example.weathernow", "com.example.recipebox"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        }
        assertTrue(listed());
        assertEquals(Arrays.asList("Notes Plus | Quick notes with reminders | Install",
                "Photo Frame | Frames for your photos | Share",
                "Daily Quiz | Sign up and win points | SignUp",
                "Sponsored app 1 | Ad number 1 of the stand-in | Install",
                "Recipe Box | Recipes for every day | Share",
                "Fit Tracker | Sign up to track your runs | SignUp"), rows(list));
    }
}
