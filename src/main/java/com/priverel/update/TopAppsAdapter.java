/*
 * Feeds a RecyclerView that mixes offer rows with native ad rows, placing an ad at every position
 * that is a positive multiple of three. Position math maps a list position back to an index: offer
 * index is pos - pos / 3 and ad index is pos / 3 - 1, and either falls back to index 0 when it
 * runs past its list. The lists and the context live in static fields set by the constructor, so
 * the view holders' click handlers read whatever the most recently built adapter supplied. Binding
 * an ad row reports an impression; clicking an offer row launches an intent, and clicking an ad
 * row reports an ad click.
 */
package com.priverel.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseImageView;
import com.startapp.android.publish.nativead.NativeAdDetails;

import java.util.ArrayList;

public class TopAppsAdapter
        extends RecyclerView.Adapter<TopAppsAdapter.TopAppsViewHolder> {
    /**
     * Static, so every adapter instance and every view holder share this one ad list; each
     * constructor call overwrites it.
     */
    private static ArrayList<NativeAdDetails> myNativeDataset;
    static private ArrayList<OffersUtils> TopAppsList;
    /**
     * Used to start intents and to send ad impressions and clicks; overwritten by each new
     * adapter.
     */
    private static Context context;
    /**
     * View types returned by getItemViewType; onCreateViewHolder inflates a different layout for
     * each.
     */
    private static final int TYPE_APP = 1;
    private static final int TYPE_AD = 2;
    private static String CATEGORY_NATIVE = "Native Ad";
    private static String LABEL_NATIVE = "Position of the adv is ";
    private static String ACTION_NATIVE_CLICK = "Clicked";
    private static String ACTION_NATIVE_IMPRESSION = "impression";

    private static String TAG = "TopAppsAdapter";

    public static class TopAppsViewHolder extends RecyclerView.ViewHolder {

        public TopAppsViewHolder(View v) {

            super(v);

        }

    }

    /**
     * Stores its arguments in the static fields rather than per instance, so building a new
     * adapter changes what the holders of an older one read on click.
     */
    public TopAppsAdapter(ArrayList<OffersUtils> offersList, ArrayList<NativeAdDetails> nativedetails, Context context1) {
        Log.d("TopApps adapter",String.valueOf(offersList));

        TopAppsList = offersList;
        myNativeDataset = nativedetails;
        context = context1;

    }

    @Override
    public int getItemCount() {
        // every third position (after the first) holds an ad
        if (TopAppsList.size() <= 1) {
            // Zero or one offer gets no ad slot, since the first ad sits at position 3.
            return TopAppsList.size();
        }
        // One ad slot follows each further pair of offers: with 4 offers, 4 + 2 - 1 = 5 positions,
        // apps at 0, 1, 2 and 4 and the ad at 3; with 6 offers, 6 + 3 - 1 = 8 positions, with ads
        // at 3 and 6.
        return TopAppsList.size() + TopAppsList.size() / 2 - 1;


    }

    @Override
    public int getItemViewType(int position) {

        // Positions 3, 6, 9 and so on are ads; position 0 is excluded because 0 % 3 is also 0.
        return (position > 0 && (position % 3 == 0)) ? TYPE_AD : TYPE_APP;
    }

    @Override
    public void onBindViewHolder(TopAppsViewHolder topAppsViewHolder, int pos) {

        // Same rule as getItemViewType, so the casts below match the holder type that
        // onCreateViewHolder built for this position.
        if (pos > 0 && (pos % 3 == 0)) {
            // With no ads loaded, the ad row is not bound at all.
            if (myNativeDataset != null && !myNativeDataset.isEmpty()) {
                if (myNativeDataset.size() > pos / 3 - 1) {
                    // Position 3 maps to ad 0, position 6 to ad 1, and so on.
                    int p = pos / 3 - 1;
                    NativeAdDetails nativeAdDetails = myNativeDataset.get(p);
                    // An impression and an analytics event are sent on each bind, so an ad row
                    // scrolled off and back sends them again.
                    nativeAdDetails.sendImpression(context);
                    Log.d(TAG, "Send IMpression");

                    NativeAdViewHolder nativeAdViewHolder = ((NativeAdViewHolder) topAppsViewHolder);
                    nativeAdViewHolder.title.setText(nativeAdDetails.getTitle());
                    nativeAdViewHolder.description.setText(nativeAdDetails.getDescription());
                    nativeAdViewHolder.appIcon.setImageBitmap(nativeAdDetails.getImageBitmap());
                    UpdateApplication.getInstance().trackEvent(CATEGORY_NATIVE,
                            ACTION_NATIVE_IMPRESSION, LABEL_NATIVE + String.valueOf(p));
                } else {
                    // When the ads run out, the slot reuses the first ad; for example, with 2 ads,
                    // position 9 (index 2) shows ad 0.
                    NativeAdDetails nativeAdDetails = myNativeDataset.get(0);
                    nativeAdDetails.sendImpression(context);
                    Log.d(TAG, "Send IMpression");

                    NativeAdViewHolder nativeAdViewHolder = ((NativeAdViewHolder) topAppsViewHolder);
                    nativeAdViewHolder.title.setText(nativeAdDetails.getTitle());
                    nativeAdViewHolder.description.setText(nativeAdDetails.getDescription());
                    nativeAdViewHolder.appIcon.setImageBitmap(nativeAdDetails.getImageBitmap());
                    UpdateApplication.getInstance().trackEvent(CATEGORY_NATIVE,
                            ACTION_NATIVE_IMPRESSION, LABEL_NATIVE + String.valueOf(0));
                }
            }
        } else {
            if (TopAppsList != null && !TopAppsList.isEmpty()) {
                TopAppsItemViewHolder topAppsItemViewHolder = ((TopAppsItemViewHolder) topAppsViewHolder);
                Log.d(TAG, "TopAppsList Size " + TopAppsList.size());
                Log.d(TAG, "pos " + String.valueOf(pos - pos / 3));
                OffersUtils offer;
                // The offer index drops by one for each ad slot before pos: position 4 maps to 4 -
                // 1 = 3 and position 7 to 7 - 2 = 5; past the end of the list it falls back to
                // offer 0.
                if (pos - pos / 3 < TopAppsList.size()) {
                    offer = TopAppsList.get(pos - pos / 3);
                } else {
                    offer = TopAppsList.get(0);
                }
                topAppsItemViewHolder.oName.setText(offer.offer_name);
                topAppsItemViewHolder.oDesc.setText(offer.desc);
                topAppsItemViewHolder.oimage.setParseFile(offer.offer_image);
                // ParseImageView only fetches and shows the file set above once loadInBackground
                // is called.
                topAppsItemViewHolder.oimage.loadInBackground();
                // Types other than 1, 2 or 3 leave the button text unchanged.
                switch (offer.type) {
                    case 1:
                        topAppsItemViewHolder.oButtonAction.setText("Install");
                        break;
                    case 2:
                        topAppsItemViewHolder.oButtonAction.setText("Share");
                        break;
                    case 3:
                        topAppsItemViewHolder.oButtonAction.setText("SignUp");
                        break;
                }

            }
        }
    }

    @Override
    public TopAppsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        TopAppsViewHolder v = null;

        // getItemViewType only returns TYPE_APP or TYPE_AD, so one branch always assigns v.
        switch (viewType) {
            case TYPE_APP:
                View itemView = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.topapp_app_layout, viewGroup, false);
                v = new TopAppsItemViewHolder(itemView);
                break;
            case TYPE_AD:
                View itemView1 = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.nativead_type1, viewGroup, false);
                v = new NativeAdViewHolder(itemView1);
                break;

        }

        return v;
    }


    /**
     * Offer row whose action button and surrounding install layout share one click handler.
     */
    public static class TopAppsItemViewHolder extends TopAppsViewHolder implements View.OnClickListener {

        /**
         * Static, so it is shared by all offer rows and holds only the most recent click's
         * position.
         */
        private static int clickPosition;
        protected TextView oName;
        protected TextView oDesc;
        protected Button oButtonAction;
        protected LinearLayout oinstall_button;
        protected ParseImageView oimage;

        public TopAppsItemViewHolder(View v) {
            super(v);
            oName = (TextView) v.findViewById(R.id.app_name);
            oDesc = (TextView) v.findViewById(R.id.description);
            oButtonAction = (Button) v.findViewById(R.id.buttonAction);
            oinstall_button = (LinearLayout) v.findViewById(R.id.install_button);
            oimage = (ParseImageView) v.findViewById(R.id.offer_image);
            oButtonAction.setOnClickListener(this);
            oinstall_button.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {


            // The adapter position is mapped with the same pos - pos / 3 rule as binding to find
            // the clicked offer.
            clickPosition = getAdapterPosition();

            Log.d("adapter On click", String.valueOf(getAdapterPosition()));
            OffersUtils offer = TopAppsList.get(clickPosition - clickPosition / 3);
            Log.d(TAG, "Click position " + String.valueOf(clickPosition));
            Log.d(TAG, "Click package name " + offer.packagname);
            Log.d(TAG, "Click type " + String.valueOf(offer.type));
            Intent shareintent;
            String url = "";
            // Types 1 and 3 open the tracking link with ACTION_VIEW, type 2 sends the share text
            // plus the link as plain text, and any other type only logs.
            if (offer.type == 1) {
                UpdateApplication.getInstance().trackEvent("TopApps", offer.offer_name,
                        "Install initiated.");
                url = offer.trackinglink;
                Log.d("on click", url);
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (offer.type == 2) {
                UpdateApplication.getInstance().trackEvent("TopApps", offer.offer_name,
                        "Share initiated.");
                url = offer.trackinglink;
                Log.d("on click", url);
                shareintent = new Intent(android.content.Intent.ACTION_SEND);
                shareintent.setAction(Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                // The shared text is sharetext, a space, a newline, then the tracking link.
                shareintent.putExtra(Intent.EXTRA_TEXT, offer.sharetext + " \n" + url);
                context.startActivity(shareintent);
            } else if (offer.type == 3) {
                UpdateApplication.getInstance().trackEvent("TopApps", offer.offer_name,
                        "SignUp initiated.");
                url = offer.trackinglink;
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

        }
    }


    /**
     * Ad row; the card and its button both report a click for the ad shown at this position.
     */
    public static class NativeAdViewHolder extends TopAppsViewHolder implements View.OnClickListener {

        protected ImageView appIcon;
        protected CardView install;
        protected TextView title;
        protected TextView description;
        protected Button bAction;

        public NativeAdViewHolder(View v) {
            super(v);
            appIcon = (ImageView) v.findViewById(R.id.iconNativeAd);
            install = (CardView) v.findViewById(R.id.nativeAdLayout);
            title = (TextView) v.findViewById(R.id.titleNativeAd);
            description = (TextView) v.findViewById(R.id.descNativeaAd);
            bAction = (Button) v.findViewById(R.id.buttonNativeAd);
            bAction.setOnClickListener(this);
            install.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Both views registered in the constructor pass this check, so it only filters out
            // other ids.
            if (v.getId() == R.id.nativeAdLayout || v.getId() == R.id.buttonNativeAd) {
                Log.d(TAG, "Native ad clicked");
                if (myNativeDataset != null && !myNativeDataset.isEmpty()) {
                    // Same index rule as binding: position 6 gives ad 1, and when that index is
                    // past the list the click goes to ad 0, matching the ad that binding showed.
                    int pos = getAdapterPosition() / 3 - 1;
                    if (myNativeDataset.size() > pos) {
                        UpdateApplication.getInstance().trackEvent(CATEGORY_NATIVE,
                                ACTION_NATIVE_CLICK, LABEL_NATIVE + String.valueOf(pos));
                        NativeAdDetails nativeAdDetails = myNativeDataset.get(pos);
                        Log.d(TAG, "Send Click");
                        nativeAdDetails.sendClick(context);

                    } else {
                        UpdateApplication.getInstance().trackEvent(CATEGORY_NATIVE,
                                ACTION_NATIVE_CLICK, LABEL_NATIVE + String.valueOf(0));
                        NativeAdDetails nativeAdDetails = myNativeDataset.get(0);
                        Log.d(TAG, "Send Click");
                        nativeAdDetails.sendClick(context);

                    }
                }
            }
        }
    }


}
