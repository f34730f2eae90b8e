/*
 * Drives the real MainActivity under Robolectric against a live Parse Server and checks rows,
 * buttons, refresh, offline recovery and analytics. host grants permissions and sets analytics to
 * dry run, while logged searches ShadowLog for the GAv4 lines of each hit. waitFor alternates
 * main-looper time with real sleeps so work on other threads can finish and post back. Tests that
 * change server data go through rest and put the saved rows back in finally blocks, so later tests
 * see the same offers.
 */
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
        // Dry run stops hits from being dispatched to Google Analytics.
        GoogleAnalytics.getInstance(app).setDryRun(true);
    }

    /** Runs the main looper until done, for ten seconds at most. */
    static boolean waitFor(Callable<Boolean> done) throws Exception {
        // Up to 200 rounds: the idle runs queued main-thread work such as posted results, and the
        // sleep gives other threads wall-clock time. The condition is checked before each round,
        // so one that is already true costs no waiting.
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
            // Only attached children count, so rows below the 800 dp screen are left out.
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View view) {
        // A Button is a TextView too, which is how words such as Install or Share end a row's
        // text.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            // A separator goes only between two non-empty parts: children "A", "", "B" give "A |
            // B", and a leading empty child adds nothing.
            texts.append(texts.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
        }
        return texts.toString();
    }

    /** Calls the Parse Server's REST API with the master key. */
    private static String rest(String method, String path, String body) throws IOException {
        // The path is appended to the server URL resource as is, so that URL must end with a slash
        // for paths like classes/TopApps.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.parse_server) + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id",
                RuntimeEnvironment.getApplication().getString(R.string.parse_app_id));
        // The master key lets the test delete objects and schemas regardless of access rules.
        connection.setRequestProperty("X-Parse-Master-Key", "priverel-master-key");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body is written before getInputStream, which sends the request and throws
            // IOException on an error status, so a failed call fails the test.
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // The \A delimiter makes next() return the whole response as one token; an empty body has
        // no token and gives "".
        try (Scanner response = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return response.hasNext() ? response.next() : "";
        }
    }

    private static boolean logged(String tag, String text) throws Exception {
        // Polls, since the lines may be written on later looper turns; true once any line for the
        // tag contains the text.
        return waitFor(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text)));
    }

    @Before
    public void setUp() {
        host();
    }

    @After
    public void tearDown() {
        // Each test's new Application calls Parse.initialize again, so the static Parse state left
        // by this test is cleared.
        ParseReset.reset();
    }

    private void start() {
        // setup drives the activity through create, start and resume, so the fragment is attached;
        // the idle then runs whatever that posted to the main thread.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.offersrecyclerview);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean listed() throws Exception {
        start();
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
        // Only the six rows laid out on the 800 dp screen are compared; the ad sits fourth.
        assertEquals(Arrays.asList("Notes Plus | Quick notes with reminders | Install",
                "Photo Frame | Frames for your photos | Share",
                "Daily Quiz | Sign up and win points | SignUp",
                "Sponsored app 1 | Ad number 1 of the stand-in | Install",
                "Recipe Box | Recipes for every day | Share",
                "Fit Tracker | Sign up to track your runs | SignUp"), rows(list));
    }

    @Test
    public void listsOffersWhoseTypeIsStoredAsText() throws Exception {
        // Deleting a schema needs its class to be empty, hence clearOffers first; the next POST
        // then creates the Type column as a string.
        JSONArray offers = clearOffers();
        rest("DELETE", "schemas/TopApps", null);
        try {
            // Copied through toString, so the saved offers stay untouched for the restore in
            // finally.
            JSONArray typedAsText = new JSONArray(offers.toString());
            for (int i = 0; i < typedAsText.length(); i++) {
                typedAsText.getJSONObject(i).put("Type", typedAsText.getJSONObject(i).get("Type").toString());
            }
            post(typedAsText);
            listsOffersNewestFirstLeavingOutInstalledApps();
        } finally {
            // Rows are removed and the schema dropped before reposting, so Type takes the saved
            // offers' type again.
            clearOffers();
            rest("DELETE", "schemas/TopApps", null);
            post(offers);
        }
    }

    /** Deletes every offer and returns them, oldest first. */
    private static JSONArray clearOffers() throws Exception {
        // Ascending updatedAt, so posting the array back in order recreates the same relative ages
        // that newest-first listing relies on.
        JSONArray offers = new JSONObject(rest("GET", "classes/TopApps?order=updatedAt", null))
                .getJSONArray("results");
        for (int i = 0; i < offers.length(); i++) {
            rest("DELETE", "classes/TopApps/" + offers.getJSONObject(i).getString("objectId"), null);
        }
        return offers;
    }

    private static void post(JSONArray offers) throws Exception {
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            // Server-set fields are removed so each offer is created anew with a fresh objectId
            // and timestamps.
            offer.remove("objectId");
            offer.remove("createdAt");
            offer.remove("updatedAt");
            rest("POST", "classes/TopApps", offer.toString());
        }
    }

    @Test
    public void showsTheNoOffersViewWhenThereAreNoneAndStopsTheRefresh() throws Exception {
        JSONArray offers = clearOffers();
        try {
            start();
            assertTrue(waitFor(() -> activity.findViewById(R.id.no_offers).getVisibility() == View.VISIBLE));
            assertEquals(0, list.getChildCount());
            SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
            // The spinner is switched on by hand and onRefresh called directly, as a swipe would;
            // a refresh that finds nothing must switch it off.
            swipe.setRefreshing(true);
            fragment().onRefresh();
            assertTrue(waitFor(() -> !swipe.isRefreshing()));
        } finally {
            // Reposts the saved offers even when an assertion fails, so later tests keep their
            // data.
            post(offers);
        }
    }

    private SwipeRefreshLayout.OnRefreshListener fragment() {
        // The fragment MainActivity added is also the swipe listener; the cast fails if it stops
        // implementing OnRefreshListener.
        return (SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    @Test
    public void offlineViewListsTheOffersOnATapOnceTheNetworkIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept for restoring later; a null active network is what ConnectionDetector reports as
        // not connected.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        View offline = activity.findViewById(R.id.nointernet);
        assertEquals(View.VISIBLE, offline.getVisibility());
        // Checks the adapter, not the children, so nothing at all was loaded while offline.
        assertEquals(0, list.getAdapter().getItemCount());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network comes back before the tap, which is expected to retry the load and hide the
        // offline view.
        offline.performClick();
        assertTrue(waitFor(() -> list.getChildCount() > 0));
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(8, list.getAdapter().getItemCount());
    }

    @Test
    public void refreshListsAnOfferAddedOnTheServer() throws Exception {
        assertTrue(listed());
        // The new object's objectId is read from the POST response so the finally block can delete
        // it.
        String added = new JSONObject(rest("POST", "classes/TopApps", "{\"OfferId\": 107, \"Type\": 2,"
                + " \"title\": \"Map Guide\", \"desc\": \"Maps without a network\"}")).getString("objectId");
        try {
            fragment().onRefresh();
            // One more than the eight items before; being newest, it comes first.
            assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 9));
            assertEquals("Map Guide | Maps without a network | Share", rows(list).get(0));
        } finally {
            rest("DELETE", "classes/TopApps/" + added, null);
        }
    }

    @Test
    public void offerButtonsOpenOrShareTheirLinkAndTrackIt() throws Exception {
        assertTrue(listed());
        // Rows 0, 1 and 2 carry Install, Share and SignUp buttons, as the first test's rows show.
        Intent install = click(0);
        Intent share = click(1);
        Intent signUp = click(2);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("https://example.com/track/106", install.getDataString());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Share Photo Frame with friends \nhttps://example.com/track/105",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertEquals("https://example.com/track/104", signUp.getDataString());
        // The event's action is the offer title, its category TopApps, and its label the button's
        // word plus " initiated.".
        assertTrue(logged("GAv4", "ea=Notes Plus, ec=TopApps, el=Install initiated."));
        assertTrue(logged("GAv4", "ea=Photo Frame, ec=TopApps, el=Share initiated."));
        assertTrue(logged("GAv4", "ea=Daily Quiz, ec=TopApps, el=SignUp initiated."));
    }

    private Intent click(int row) {
        list.getChildAt(row).findViewById(R.id.buttonAction).performClick();
        // getNextStartedActivity removes the intent it returns, so successive clicks each yield
        // their own intent, or null if none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void adRowShowsTheFirstAdAndSendsItsImpressionAndClick() throws Exception {
        assertTrue(listed());
        View ad = list.getChildAt(3);
        assertEquals("Sponsored app 1 | Ad number 1 of the stand-in | Install", texts(ad));
        // The impression line comes from NativeAdDetails.sendImpression; the GAv4 label gives 0,
        // the first ad, not list position 3.
        assertTrue(logged("StartAppStandIn", "impression: Sponsored app 1"));
        assertTrue(logged("GAv4", "ea=impression, ec=Native Ad, el=Position of the adv is 0,"));
        ad.performClick();
        assertTrue(logged("StartAppStandIn", "click: Sponsored app 1"));
        assertTrue(logged("GAv4", "ea=Clicked, ec=Native Ad, el=Position of the adv is 0,"));
    }

    @Test
    public void resumingTheScreenSendsItsScreenView() throws Exception {
        listed();
        // cd holds the screen name sent with the hit; listed's result goes unchecked, since only
        // the resume matters.
        assertTrue(logged("GAv4", "cd=TopApps Fragment, cid="));
    }

    @Test
    public void adapterMapsRowsToOffersAndAdsWithTheirFallbacks() throws Exception {
        // loadAd posts its work to the main looper, so the idle below is what fills getNativeAds
        // with two ads, Sponsored app 1 and 2.
        StartAppNativeAd loader = new StartAppNativeAd(RuntimeEnvironment.getApplication());
        loader.loadAd(new NativeAdPreferences().setAdsNumber(2), new AdEventListener() {
            public void onReceiveAd(Ad ad) {
            }

            public void onFailedToReceiveAd(Ad ad) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<NativeAdDetails> ads = loader.getNativeAds();
        // Also covers fallbacks: position 2 of a two-offer adapter binds offer 0, and position 6
        // with only one ad loaded binds that ad again.
        assertEquals(0, adapter(0, ads).getItemCount());
        assertEquals(1, adapter(1, ads).getItemCount());
        assertEquals("offer 0", bind(adapter(2, ads), 2));
        assertEquals("Sponsored app 1", bind(adapter(7, new ArrayList<>(ads.subList(0, 1))), 6));

        TopAppsAdapter adapter = adapter(6, ads);
        // Six offers and two ads make eight items, with the ads at positions 3 and 6.
        assertEquals(8, adapter.getItemCount());
        assertEquals(Arrays.asList("offer 0", "offer 1", "offer 2", "Sponsored app 1", "offer 3",
                "offer 4", "Sponsored app 2", "offer 5"), Arrays.asList(bind(adapter, 0),
                bind(adapter, 1), bind(adapter, 2), bind(adapter, 3), bind(adapter, 4),
                bind(adapter, 5), bind(adapter, 6), bind(adapter, 7)));
    }

    private static TopAppsAdapter adapter(int offers, ArrayList<NativeAdDetails> ads) {
        ArrayList<OffersUtils> list = new ArrayList<>();
        for (int i = 0; i < offers; i++) {
            OffersUtils offer = new OffersUtils();
            offer.offer_name = "offer " + i;
            list.add(offer);
        }
        return new TopAppsAdapter(list, ads, RuntimeEnvironment.getApplication());
    }

    /** The title that a row of the given position shows, in a holder of its view type. */
    private static String bind(TopAppsAdapter adapter, int position) {
        // A bare FrameLayout serves as parent, and the view type comes from the adapter, so ad and
        // offer positions each get their own holder.
        TopAppsAdapter.TopAppsViewHolder holder = adapter.onCreateViewHolder(
                new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        // The first " | " part is the title, e.g. "Sponsored app 1" for the ad row.
        return texts(holder.itemView).split(" \\| ")[0];
    }
}
