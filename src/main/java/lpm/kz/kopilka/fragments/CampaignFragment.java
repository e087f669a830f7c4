/*
 * Displays one campaign in two passes. It first fills the views from the locally cached copy
 * looked up by the "CAMPAIGN_ID" argument, then asks the server for fresh details. When the server
 * answers, the campaign is stored back into the database and the views are filled again.
 * `setCampaignData` does the rendering and returns without effect while no campaign is known. The
 * social icons open the campaign's links once data exists. A backend error shows a blocking alert
 * that leads to the notifications list.
 */
package lpm.kz.kopilka.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.objects.Campaign;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Progress;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CampaignFragment extends KFragment {

    /**
     * Field-level request, reused by `onCreateView`. It reads only the first "campaign" element of
     * the reply.
     */
    AbstractRequest getCampaignInfoRequest = new AbstractRequest("/j/LS/site/common/cli_GetCampaignInfo") {
        @Override
        public void onResponse(Document response) {
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");
            if (result == 0) {
                NodeList list = response.getElementsByTagName("campaign");
                Element element = (Element) list.item(0);
                campaign = new Campaign(element);
                // Refreshes the cache so the next opening can render immediately from the
                // database.
                db.addCampaign(campaign);
                // Runs the second rendering pass, overwriting what the cached copy showed.
                setCampaignData();

                Log.i("GA", "Setting screen name: " + campaign.getTitle());
                // The screen is tracked only after fresh data arrives, with the campaign title
                // appended after "Campaign~".
                MainActivity.mTracker.setScreenName("Campaign~" + campaign.getTitle());
                MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            } else {
                String errorMsg = Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescr;
                AlertDialog.Builder errorAlert = new AlertDialog.Builder(getActivity());
                // The alert cannot be dismissed by tapping outside or by Back. Its button replaces
                // this screen with the notifications list without adding a back-stack entry.
                errorAlert.setMessage(errorMsg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getFragmentManager().beginTransaction().replace(R.id.frameLayout, new NotificationsListFragment()).commit();
                    }
                }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }
    };

    private DB db;
    /**
     * Null until the database or the server supplies a campaign. Every reader checks for null
     * first.
     */
    private Campaign campaign;

    private ImageView imageViewBanner;
    private TextView textViewTitle;
    private TextView textViewDatesHint;
    private TextView textViewDates;
    private TextView textViewFullDescription;
    private TextView textViewConditions;
    private TextView textViewComment;

    private LinearLayout layoutPrizes;
    private CardView cardViewPrizes;
    private CardView cardViewComment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity.textViewTitle.setText("Акции");
        MainActivity.isMinorPageOpened = true;
        View view = inflater.inflate(R.layout.fragment_campaign, container, false);
        Progress progress = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());
        imageViewBanner = (ImageView) view.findViewById(R.id.imageViewBanner);
        textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewDatesHint = (TextView) view.findViewById(R.id.textViewDatesHint);
        textViewDates = (TextView) view.findViewById(R.id.textViewDates);
        textViewFullDescription = (TextView) view.findViewById(R.id.textViewFullDescription);
        textViewConditions = (TextView) view.findViewById(R.id.textViewConditions);
        textViewComment = (TextView) view.findViewById(R.id.textViewComment);
        layoutPrizes = (LinearLayout) view.findViewById(R.id.layoutPrizes);
        cardViewPrizes = (CardView) view.findViewById(R.id.cardViewPrizes);
        cardViewComment = (CardView) view.findViewById(R.id.cardViewComment);

        ImageView fb = (ImageView) view.findViewById(R.id.fb);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icons are clickable before any data has loaded, so clicks are ignored until
                // a campaign exists.
                if (campaign == null){
                    return;
                }
                MainActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("CampaignSocialNetworks").setAction("FB").build());
                try {
                    // Any exception from building or launching the intent is turned into a toast
                    // instead of crashing.
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getFbUrl()));
                    startActivity(browse);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "No application can handle this request."
                            + " Please install a web-browser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        ImageView ig = (ImageView) view.findViewById(R.id.ig);
        ig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (campaign == null){
                    return;
                }
                MainActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("CampaignSocialNetworks").setAction("IG").build());
                try {
                    Uri webpage = Uri.parse(campaign.getInstUrl());
                    Intent browse = new Intent(Intent.ACTION_VIEW, webpage);
                    // Restricts the intent to one specific app package. If that package is not
                    // installed, `ActivityNotFoundException` sends control to the fallback below,
                    // which retries without the restriction.
                    browse.setPackage("com.instagram.android");
                    startActivity(browse);
                }
                catch (ActivityNotFoundException e) {
                    // Instagram app is not installed, fall back to any viewer
                    try {
                        Uri webpage = Uri.parse(campaign.getInstUrl());
                        Intent browse = new Intent(Intent.ACTION_VIEW, webpage);
                        // Same URL, but any app able to view it may handle it.
                        startActivity(browse);
                    }
                    catch (Exception e1) {
                        Toast.makeText(getContext(), "No application can handle this request."
                                + " Please install a web-browser", Toast.LENGTH_LONG).show();
                        e1.printStackTrace();
                    }
                }
            }
        });

        ImageView vk = (ImageView) view.findViewById(R.id.vk);
        vk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (campaign == null){
                    return;
                }
                MainActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("CampaignSocialNetworks").setAction("VK").build());
                try {
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getVkUrl()));
                    startActivity(browse);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "No application can handle this request."
                            + " Please install a web-browser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        // Shared database instance. Its result is stored in a field because the request callback
        // writes to it later.
        db = DB.getInstance(getActivity());
        int campaignId = getArguments().getInt("CAMPAIGN_ID");
        // Null when this campaign was never cached. The first `setCampaignData` call then does
        // nothing and the screen waits for the server.
        campaign = db.getCampaignById(campaignId);
        setCampaignData();

        HashMap b = new HashMap();
        b.put("id", String.valueOf(campaignId));
        // The server lookup always runs, even when a cached copy was found.
        getCampaignInfoRequest.execute(this, b, progress);

        return view;
    }

    private void setCampaignData(){
        if (campaign == null){
            return;
        }
        Utilities.displayImage(getActivity(), campaign.getMobileImgWide(), imageViewBanner);
        textViewTitle.setText(campaign.getTitle());

        // Dates are shown only when both bounds are non-empty. Otherwise the dates text and its
        // hint keep their layout defaults.
        if (campaign.getDateStart() != null && !campaign.getDateStart().isEmpty() && campaign.getDateStop() != null && !campaign.getDateStop().isEmpty()) {
            try {
                // Input is expected as day.month.year with two-digit day and month. Output uses an
                // unpadded day, full month name and year, and `getRuDate` then translates any
                // English month name in that text.
                SimpleDateFormat sdfInput = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                Date startDate = sdfInput.parse(campaign.getDateStart());
                Date endDate = sdfInput.parse(campaign.getDateStop());
                SimpleDateFormat sdfOutput = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
                textViewDates.setText(getRuDate(sdfOutput.format(startDate) + " - " + sdfOutput.format(endDate)));
            } catch (Exception e) {
                e.printStackTrace();
                textViewDates.setText(campaign.getDateStart() + " - " + campaign.getDateStop());
            }
            textViewDatesHint.setVisibility(View.VISIBLE);
        }
        if (campaign.getMobileDescr() != null) {
            // Description, conditions and comment are all HTML-formatted. The description has no
            // empty-string check, so an empty value simply clears the view.
            textViewFullDescription.setText(Html.fromHtml(campaign.getMobileDescr()));
        }

        // Reward is dash-separated; every entry after the first is the prize for the next place
        if (campaign.getReward() != null && !campaign.getReward().equals("")) {
            cardViewPrizes.setVisibility(View.VISIBLE);
            // For example, "x-A-B" splits into three parts. The loop starts at index 1, giving
            // rows "1 A" and "2 B". A value with no dash yields a single part, so the card becomes
            // visible with no rows.
            String[] rewards = campaign.getReward().split("-");
            // Old rows must be removed because this method runs twice per opening (cached pass,
            // then server pass); otherwise the prize rows would be duplicated.
            if (layoutPrizes.getChildCount() > 0) {
                layoutPrizes.removeAllViews();
            }
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 1; i < rewards.length; i++) {
                View view = inflater.inflate(R.layout.layout_prize_item, null, false);
                ((TextView) view.findViewById(R.id.textViewPlace)).setText(String.valueOf(i));
                ((TextView) view.findViewById(R.id.textViewPrize)).setText(rewards[i]);
                layoutPrizes.addView(view);
            }
        } else {
            cardViewPrizes.setVisibility(View.GONE);
        }

        // There is no else branch, so empty conditions leave the view with whatever text it
        // already had.
        if (campaign.getMobileConditions() != null && !campaign.getMobileConditions().equals("")) {
            textViewConditions.setText(Html.fromHtml(campaign.getMobileConditions()));
        }

        if (campaign.getComment() != null && !campaign.getComment().equals("")) {
            cardViewComment.setVisibility(View.VISIBLE);
            textViewComment.setText(Html.fromHtml(campaign.getComment()));
        } else {
            cardViewComment.setVisibility(View.GONE);
        }

    }

    /**
     * Replaces each English full month name with the Russian entry at the same index: "March" is
     * index 2 and becomes "Март". Text containing no English month names, as with non-English
     * default locales, is returned unchanged.
     */
    public String getRuDate(String time) {
        String[] months = new String[]{"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
        String[] monthsEng = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        for (int i = 0; i < monthsEng.length; i++) {
            if (time.contains(monthsEng[i])) {
                time = time.replace(monthsEng[i], months[i]);
            }
        }
        return time;
    }

    /**
     * Drops everything before the first "<p" and keeps the rest. For example, "ab<p>x<p>y" splits
     * into "ab", ">x", ">y" and is rebuilt as "<p>x<p>y". Input without "<p" gives an empty
     * string.
     */
    private String getDescr(String str) {
        String len[] = str.split("<p");
        String fulDesc = "";
        for (int i = 1; i < len.length; i++) {
            fulDesc += "<p" + len[i];
        }
        return fulDesc;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the flag raised in `onCreateView`.
        MainActivity.isMinorPageOpened = false;
    }

}
