/*
 * Shows a pull-to-refresh list of offers from the Parse class TopApps, mixed with StartApp native
 * ads. onCreateView starts a native ad load. If a connection is detected, it also starts a Parse
 * query; otherwise it shows a tappable no-internet view that retries the check. The ad callback
 * and the query callback each rebuild a TopAppsAdapter from the shared fields myDataset and
 * nativeAdDetailses, so whichever finishes last sets the adapter the list shows. Swiping down
 * reruns the query.
 */
package com.priverel.update;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;
import java.util.List;

public class TopApps extends Fragment
        implements

        SwipeRefreshLayout.OnRefreshListener {
    static int count = 0;
    private static final String TAG_UPLOADING_DIALOG = "dialog_add_profile";
    LinearLayout noffer, nointernet;
    /**
     * Offers kept after filtering; a new list replaces it at the start of each query callback, and
     * the ad callback reads it when it rebuilds the adapter.
     */
    ArrayList<OffersUtils> myDataset;
    RelativeLayout wait;
    SwipeRefreshLayout swipeLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Native ads from the last successful ad load; it starts empty so the query callback can build
     * an adapter before any ads arrive.
     */
    private ArrayList<NativeAdDetails> nativeAdDetailses;
    private String TAG = "TopAppsFragment";
    Boolean isInternetPresent = false;
    ConnectionDetector cd;
    String tracklink;
    int d_amount;
    private String PARSE_CLASS = "TopApps";
    private String KEY_UPDATEDAT = "updatedAt";
    private String KEY_LINK = "TrackingLink";
    private String KEY_PACKAGE_NAME = "PackageName";
    private String KEY_OFFER_ID = "OfferId";
    private String KEY_TYPE = "Type";
    private String KEY_SHARE_TEXT = "ShareText";
    private String KEY_TITLE = "title";
    private String KEY_DESCRIPTION = "desc";
    private String KEY_IMAGE = "Images";
    /**
     * Must stay above nativePrefs: instance fields initialise in textual order, so nativePrefs
     * reads 10 here, while placed below it, it would read 0.
     */
    private int NUMBER_OF_ADS = 10;
    private StartAppNativeAd startAppNativeAd;

    //Ad Preferences
    NativeAdPreferences nativePrefs = new NativeAdPreferences()
            .setAdsNumber(NUMBER_OF_ADS).setAutoBitmapDownload(true).setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE72X72);

    /**
     * Runs when the ad load started in onCreateView ends; on success it rebuilds the adapter with
     * the current offers so the ad rows get filled, and on failure the list keeps whatever adapter
     * it already has.
     */
    AdEventListener adListener = new AdEventListener() {
        @Override
        public void onReceiveAd(Ad ad) {
            nativeAdDetailses = startAppNativeAd.getNativeAds();
            Log.d(TAG, "Naive Ads " + String.valueOf(nativeAdDetailses.size()));
            mAdapter = new TopAppsAdapter(myDataset, nativeAdDetailses, getActivity());
            mRecyclerView.setAdapter(mAdapter);
        }

        @Override
        public void onFailedToReceiveAd(Ad ad) {
            Log.e(TAG, "Error while loading Ad");
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_topapps, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.offersrecyclerview);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // ItemAnimator durations are in milliseconds, so adds and removes animate over ten
        // seconds.
        animator.setAddDuration(10000);
        animator.setRemoveDuration(10000);
        noffer = (LinearLayout) rootView.findViewById(R.id.no_offers);

        wait = (RelativeLayout) rootView.findViewById(R.id.wait);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        nointernet = (LinearLayout) rootView.findViewById(R.id.nointernet);

        swipeLayout.setOnRefreshListener(this);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        ProgressWheel wheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        myDataset = new ArrayList<OffersUtils>();
        nativeAdDetailses = new ArrayList<NativeAdDetails>();
        // The ad load starts on every view creation, before and independent of the connection
        // check below.
        startAppNativeAd = new StartAppNativeAd(getContext());
        startAppNativeAd.loadAd(nativePrefs, adListener);

        // Tapping the no-internet view repeats the startup connection check and, when it passes,
        // runs the same query path as the initial load.
        nointernet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cd = new ConnectionDetector(getActivity());
                isInternetPresent = cd.isConnectingToInternet();
                if (isInternetPresent) {
                    nointernet.setVisibility(View.GONE);
                    wait.setVisibility(View.VISIBLE);
                    swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                            android.R.color.holo_green_light,
                            android.R.color.holo_orange_light,
                            android.R.color.holo_red_light);
                    parsefetching();
                } else {
                    nointernet.setVisibility(View.VISIBLE);
                    wait.setVisibility(View.GONE);
                }

            }
        });

        // The initial check decides between showing the waiting view and starting the query, or
        // showing the no-internet view.
        cd = new ConnectionDetector(getActivity());
        isInternetPresent = cd.isConnectingToInternet();
        if (isInternetPresent) {


            wait.setVisibility(View.VISIBLE);
            swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            //begin parse
            parsefetching();

        } else {
            nointernet.setVisibility(View.VISIBLE);
            wait.setVisibility(View.GONE);

        }
        return rootView;
    }


    /**
     * Returns 1 when pname matches an installed package and 0 otherwise, including when the
     * fragment has no activity; a null pname never matches because equals(null) is false. The
     * lookup is a linear scan of all installed packages and runs once per fetched offer.
     */
    int isappalreadyinstalled(String pname) {
        if (getActivity() != null && getActivity().getPackageManager() != null) {
            List<PackageInfo> packs = getActivity().getPackageManager().getInstalledPackages(0);
            if (packs != null) {
                for (int i = 0; i < packs.size(); i++) {
                    PackageInfo p = packs.get(i);
                    if (p.packageName.equals(pname)) {
                        return 1;
                    }
                }
            }
        }
        return 0;
    }


    /**
     * Queries TopApps records, most recently updated first, and rebuilds the list in the callback;
     * the same method serves the first load, the retry tap and swipe refresh.
     */
    void parsefetching() {
        //parse data
        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery(PARSE_CLASS);
        parseQuery.addDescendingOrder(KEY_UPDATEDAT);
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> offersList, ParseException e) {
                // The list is replaced before the error check, so a failed query leaves myDataset
                // empty until the next successful fetch; the waiting view and the refresh spinner
                // are cleared in both outcomes.
                myDataset = new ArrayList<OffersUtils>();
                if (wait != null) {
                    wait.setVisibility(View.GONE);
                }
                swipeLayout.setRefreshing(false);
                if (e == null) {
                    Log.d(TAG, "Offerslist size " + String.valueOf(offersList.size()));
                    // An empty result shows the no-offers view and leaves the current adapter in
                    // place.
                    if (offersList.size() > 0) {
                        // An offer is kept when its package is not installed or its type is
                        // anything but 1; for example, an installed app offered with type 2 still
                        // appears. offertype may run twice for one offer, once in the condition
                        // and once for the field.
                        for (ParseObject offers : offersList) {

                            // skip install offers for apps that are already installed
                            if (isappalreadyinstalled(offers.getString(KEY_PACKAGE_NAME)) == 0
                                    || offertype(offers) != 1) {
                                OffersUtils newoffer = new OffersUtils();
                                newoffer.trackinglink = offers.getString(KEY_LINK);
                                newoffer.packagname = offers.getString(KEY_PACKAGE_NAME);
                                newoffer.offer_id = offers.getInt(KEY_OFFER_ID);
                                newoffer.type = offertype(offers);
                                newoffer.sharetext = offers.getString(KEY_SHARE_TEXT);
                                newoffer.offer_name = offers.getString(KEY_TITLE);
                                newoffer.desc = offers.getString(KEY_DESCRIPTION);
                                newoffer.offer_image = offers.getParseFile(KEY_IMAGE);
                                Log.d(TAG, "Title " + newoffer.offer_name);
                                Log.d(TAG, "Type " + newoffer.type);
                                myDataset.add(newoffer);

                            }

                        }
                        // Built with whatever ads have arrived so far; if ads arrive later,
                        // adListener rebuilds the adapter again.
                        mAdapter = new TopAppsAdapter(myDataset, nativeAdDetailses, getActivity());
                        mRecyclerView.setAdapter(mAdapter);
                        noffer.setVisibility(View.GONE);
                    } else {
                        wait.setVisibility(View.GONE);
                        noffer.setVisibility(View.VISIBLE);
                    }

                }


            }
        });
    }


    /** Type as the backend holds it, a number or a numeric string; 0 when it is missing. */
    int offertype(ParseObject offer) {
        // A String value is parsed, so a non-numeric string throws NumberFormatException; any
        // other value goes through getInt.
        Object type = offer.get(KEY_TYPE);
        return type instanceof String ? Integer.parseInt((String) type) : offer.getInt(KEY_TYPE);
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onrefresh");
        // The spinner shown by this swipe is stopped in the query callback.
        parsefetching();

    }

    @Override
     public void onResume() {
        super.onResume();
        // Reports a screen view on every resume, not only on first creation.
        UpdateApplication.getInstance().trackScreenView("TopApps Fragment");
    }
}
