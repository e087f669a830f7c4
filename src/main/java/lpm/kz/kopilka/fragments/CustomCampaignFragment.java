/*
 * Shows one promotional campaign screen: a countdown, description, prizes, conditions, winners and
 * social links. onCreateView inflates the layout, wires the widgets and the link buttons, then
 * sends the campaign-info request for the id passed in the arguments. When the reply succeeds, its
 * XML becomes a CustomCampaign and setCampaignData fills the widgets. It also starts a one-second
 * Timer that counts timeLeft down and, at zero, swaps the countdown for the video button and the
 * winners card. For a logged-in user whose campaign names a tickets parameter, a second request
 * fetches the ticket count into shared MainActivity widgets; onDestroy restores those widgets and
 * stops the timer.
 */
package lpm.kz.kopilka.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.WinnerListViewAdapter;
import lpm.kz.kopilka.objects.CustomCampaign;
import lpm.kz.kopilka.objects.Winner;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.ExpandableHeightListView;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CustomCampaignFragment extends KFragment {

    /**
     * Starts as an empty CustomCampaign so the video click handler has an object before the reply
     * arrives; the info response replaces it with the parsed campaign.
     */
    private CustomCampaign campaign;

    private ImageView imageViewBanner;
    private TextView textViewTitle, textViewDatesHint, textViewDates, textViewFullDescription, textViewConditions, textViewComment;
    private CardView cardViewPrizes, cardViewComment;
    private LinearLayout layoutPrizes;

    // timer
    private TextView
            days_dec,
            days_ones,
            hours_dec,
            hours_ones,
            mins_dec,
            mins_ones,
            sec_dec,
            sec_ones,
            winners_wait;

    private LinearLayout timer_layout;
    /**
     * The countdown timer; setCampaignData cancels any earlier one before creating a new one, so
     * at most one counts down, and onDestroy cancels it.
     */
    private Timer t;

    private lpm.kz.kopilka.utilities.Progress progress;

    // Youtube
    private LinearLayout youtube_button;

    // winners
    private CardView winners_container;
    private ExpandableHeightListView winnersList;
    /**
     * The adapter is built over this same list, so adding to it and calling notifyDataSetChanged
     * is how the winners list is refreshed.
     */
    private ArrayList<Winner> winnersArray;
    private WinnerListViewAdapter winnersAdapter;

    public CustomCampaignFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Writes into static widgets and flags owned by MainActivity; onDestroy resets
        // isMinorPageOpened and the balance/tickets bar, so the two must stay paired.
        MainActivity.textViewTitle.setText("Акции");
        MainActivity.isMinorPageOpened = true;

        View rootView = inflater.inflate(R.layout.fragment_custom_campaign, container, false);

        // One progress indicator is shared by both requests made from this screen.
        progress = new lpm.kz.kopilka.utilities.Progress(rootView.findViewById(R.id.linearLayoutProgress), getActivity());

        // Placeholder until the server reply arrives; see the campaign field.
        campaign = new CustomCampaign();
        winnersArray = new ArrayList<>();

        days_dec = (TextView) rootView.findViewById(R.id.textView_days_dec);
        days_ones = (TextView) rootView.findViewById(R.id.textView_days_ones);
        hours_dec = (TextView) rootView.findViewById(R.id.textView_hours_dec);
        hours_ones = (TextView) rootView.findViewById(R.id.textView_hours_ones);
        mins_dec = (TextView) rootView.findViewById(R.id.textView_min_dec);
        mins_ones = (TextView) rootView.findViewById(R.id.textView_min_ones);
        sec_dec = (TextView) rootView.findViewById(R.id.textView_sec_dec);
        sec_ones = (TextView) rootView.findViewById(R.id.textView_sec_ones);

        winners_wait = (TextView) rootView.findViewById(R.id.textView_wait);

        timer_layout = (LinearLayout) rootView.findViewById(R.id.timer_layout);

        youtube_button = (LinearLayout) rootView.findViewById(R.id.youtube_button);
        // INVISIBLE keeps its layout space; the timer tick makes it VISIBLE once timeLeft reaches
        // zero.
        youtube_button.setVisibility(View.INVISIBLE);

        Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/youtube_font.ttf");
        TextView link = (TextView) rootView.findViewById(R.id.textView10);
        link.setTypeface(custom_font);

        // The link is read when the button is clicked, not when it is created, so it uses whatever
        // campaign the response has stored by then.
        youtube_button.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(campaign.getYotubeLink()));
                    startActivity(i);
                }
                catch (Exception e) {
                    Toast.makeText(getContext(), "No application can handle this request." + " Please install a web-browser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        winners_container = (CardView) rootView.findViewById(R.id.winners_container);
        // Hidden until the countdown ends; the timer tick reveals it together with the video
        // button.
        winners_container.setVisibility(View.GONE);

        winnersList = (ExpandableHeightListView) rootView.findViewById(R.id.winners_listView);
        winnersAdapter = new WinnerListViewAdapter(getActivity(), winnersArray);
        winnersList.setAdapter(winnersAdapter);
        winnersList.setExpanded(true);

        imageViewBanner = (ImageView) rootView.findViewById(R.id.imageViewBanner);

        textViewTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
        textViewDatesHint = (TextView) rootView.findViewById(R.id.textViewDatesHint);
        textViewDates = (TextView) rootView.findViewById(R.id.textViewDates);
        textViewFullDescription = (TextView) rootView.findViewById(R.id.textViewFullDescription);
        textViewConditions = (TextView) rootView.findViewById(R.id.textViewConditions);
        textViewComment = (TextView) rootView.findViewById(R.id.textViewComment);

        cardViewPrizes = (CardView) rootView.findViewById(R.id.cardViewPrizes);
        cardViewComment = (CardView) rootView.findViewById(R.id.cardViewComment);
        layoutPrizes = (LinearLayout) rootView.findViewById(R.id.layoutPrizes);

        // social networks
        ImageView icon_fb = (ImageView) rootView.findViewById(R.id.fb);

        // Each social icon first logs a tracker event in category CampaignSocialNetworks, then
        // opens a fixed page in whatever app handles ACTION_VIEW.
        icon_fb.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CampaignSocialNetworks")
                        .setAction("FB")
                        .build());
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleBrand"));
                    startActivity(i);
                }
                catch (ActivityNotFoundException activityNotFound) {
                    Toast.makeText(getContext(), "No application can handle this request." + " Please install a web-browser", Toast.LENGTH_LONG).show();
                    activityNotFound.printStackTrace();
                }
            }
        });
        ImageView icon_vk = (ImageView) rootView.findViewById(R.id.vk);
        icon_vk.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CampaignSocialNetworks")
                        .setAction("VK")
                        .build());
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/examplebrand"));
                    startActivity(i);
                }
                catch (ActivityNotFoundException activityNotFound) {
                    Toast.makeText(getContext(), "No application can handle this request." + " Please install a web-browser", Toast.LENGTH_LONG).show();
                    activityNotFound.printStackTrace();
                }
            }
        });
        ImageView icon_ig = (ImageView) rootView.findViewById(R.id.ig);
        icon_ig.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("CampaignSocialNetworks")
                        .setAction("IG")
                        .build());
                // Two attempts: the first pins the intent to the Instagram app package with a
                // profile URL; if that app is absent, ActivityNotFoundException triggers a plain
                // web URL with no package, and only if that also fails is the toast shown.
                Intent i;
                try {
                    Uri user = Uri.parse("https://instagram.com/_u/example_brand/");
                    i = new Intent(Intent.ACTION_VIEW, user);
                    i.setPackage("com.instagram.android");
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        Uri user_none_app = Uri.parse("https://instagram.com/example_brand/");
                        i = new Intent(Intent.ACTION_VIEW, user_none_app);
                        startActivity(i);
                    } catch (ActivityNotFoundException activityNotFound) {
                        Toast.makeText(getContext(), "No application can handle this request." + " Please install a web-browser", Toast.LENGTH_LONG).show();
                        activityNotFound.printStackTrace();
                    }
                } finally {}
            }
        });

        // Отправка запроса
        HashMap<String, Object> getCampaignInfoRequestParameters = new HashMap<>();
        // getArguments() must be non-null and should carry an int under CAMPAIGN_ID; a missing key
        // gives 0, which is sent as the id "0".
        getCampaignInfoRequestParameters.put("id", String.valueOf(getArguments().getInt("CAMPAIGN_ID")));
        // Asynchronous; the result comes back through getCampaignInfoRequest.onResponse, which
        // fills the view.
        getCampaignInfoRequest.execute(this, getCampaignInfoRequestParameters, progress);

        return rootView;
    }

    /**
     * Copies the current campaign into the widgets; called from the info response after campaign
     * is replaced. Optional sections are skipped when their text is null or empty, and the prize
     * and comment cards are explicitly shown or hidden.
     */
    private void setCampaignData(){
        if (campaign ==  null){
            return;
        }

        if (campaign.getMobileImgSquare() != null && !campaign.getMobileImgSquare().isEmpty())
            Utilities.displayImage(getActivity(), campaign.getMobileImgSquare(), imageViewBanner);
        textViewTitle.setText(campaign.getTitle());

        // Cancelling first prevents two timers from decrementing timeLeft at once, which would
        // make the countdown run twice as fast.
        if(t!=null) {
            t.cancel();
            t = null;
        }

        // Таймер
        t = new Timer();
        // Runs immediately and then every 1000 ms on a background thread; the UI update is posted
        // to the main thread.
        t.scheduleAtFixedRate(new TimerTask() {
                                  @Override
                                  public void run() {
                                      // If the fragment has been detached, getActivity() returns
                                      // null and the call throws; the catch then cancels the timer
                                      // so it stops ticking.
                                      try {
                                          getActivity().runOnUiThread(
                                                  new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          // Shows the current value before decrementing, so a
                                                          // timeLeft of 3 displays 3, 2, 1 on successive
                                                          // ticks, and the tick after that switches to the
                                                          // finished state.
                                                          if (campaign.getTimeLeft() > 0) {
                                                              setTime(campaign.getTimeLeft());
                                                              campaign.setTimeLeft(campaign.getTimeLeft() - 1);
                                                          }
                                                          else
                                                          {
                                                              // Finished state: the countdown disappears and the
                                                              // video button and winners card appear. This branch
                                                              // repeats every second without changing anything
                                                              // further.
                                                              timer_layout.setVisibility(View.GONE);
                                                              youtube_button.setVisibility(View.VISIBLE);
                                                              winners_container.setVisibility(View.VISIBLE);
                                                          }
                                                      }
                                                  });
                                      } catch (Exception e) {
                                          e.printStackTrace();
                                          if(t!=null) {
                                              t.cancel();
                                              t = null;
                                          }
                                      }
                                  }
                              },
                0, 1000);

        // winners
        winnersArray.addAll(campaign.getWinners());
        winnersAdapter.notifyDataSetChanged();
        // The wait label is shown only while there are no winners to list.
        if (winnersArray.size() == 0) {
            winners_wait.setVisibility(View.VISIBLE);
        } else {
            winners_wait.setVisibility(View.GONE);
        }

        // Даты
        if (campaign.getDateStart() != null && !campaign.getDateStart().isEmpty() && campaign.getDateStop() != null && !campaign.getDateStop().isEmpty()){
            try {
                // Server dates are expected as day.month.year with two-digit day and month; both
                // must parse, or the catch shows the raw strings.
                SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                Date d1 = f.parse(campaign.getDateStart());
                Date d2 = f.parse(campaign.getDateStop());

                // The output uses the month name in the device locale; getRuDate then swaps
                // English month names for Russian ones, so the text is only changed when the
                // locale produced English names.
                SimpleDateFormat outputFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

                textViewDates.setText(getRuDate(outputFormat.format(d1) + " - " + outputFormat.format(d2)));
            } catch (Exception e) {
                e.printStackTrace();

                // Fallback on a parse error: the raw start and stop strings joined with " - ".
                textViewDates.setText(campaign.getDateStart() + " - " + campaign.getDateStop());
            }
            textViewDatesHint.setVisibility(View.VISIBLE);
        }

        // Описание
        if (campaign.getMobileDescr() != null && !campaign.getMobileDescr().isEmpty())
            textViewFullDescription.setText(Html.fromHtml(campaign.getMobileDescr()));

        // Призы
        if (campaign.getReward() != null && !campaign.getReward().equals("")) {
            cardViewPrizes.setVisibility(View.VISIBLE);

            // Prizes arrive as one hyphen-separated string. The loop starts at index 1, so text
            // before the first hyphen is dropped. For example "-TV-Phone" splits into "", "TV",
            // "Phone", giving place 1 TV and place 2 Phone.
            String[] prizes = campaign.getReward().split("-");

            // Clearing first keeps the prize rows from piling up if this method runs again.
            if (layoutPrizes.getChildCount() > 0)
                layoutPrizes.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 1; i < prizes.length; i++) {
                // Inflated with no parent; the row is attached by addView just below.
                View view = inflater.inflate(R.layout.layout_prize_item, null, false);
                ((TextView) view.findViewById(R.id.textViewPlace)).setText(String.valueOf(i));
                ((TextView) view.findViewById(R.id.textViewPrize)).setText(prizes[i]);
                layoutPrizes.addView(view);
            }
        } else {
            cardViewPrizes.setVisibility(View.GONE);
        }

        // Условия акции
        if (campaign.getMobileConditions() != null && !campaign.getMobileConditions().equals("")) {
            textViewConditions.setText(Html.fromHtml(campaign.getMobileConditions()));
        }

        // Комментарий
        if (campaign.getComment() != null && !campaign.getComment().equals("")) {
            cardViewComment.setVisibility(View.VISIBLE);
            textViewComment.setText(campaign.getComment());
        } else {
            cardViewComment.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches one campaign. On result 0 it builds the campaign from the first campaign element,
     * fills the screen, optionally starts the ticket-count flow, and reports a screen view to the
     * tracker. Otherwise it shows an error toast.
     */
    AbstractRequest getCampaignInfoRequest = new AbstractRequest("/j/LS/site/common/cli_GetCampaignInfo") {
        @Override
        public void onResponse(Document doc) {
            // The root element must carry a numeric result attribute, or parseInt throws
            // NumberFormatException.
            int resultCode = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String resultDescr = doc.getDocumentElement().getAttribute("resultDescr");
            if (resultCode == 0) {
                // Only the first campaign element is used; any others in the reply are ignored.
                Element campaignInfo = (Element) doc.getElementsByTagName("campaign").item(0);
                campaign = new CustomCampaign(campaignInfo);

                setCampaignData();

                // Если указан селектор, возвращающий количество билетов пользователя
                // Показать иконку со счетчиком билетов
                String sessionId = Preferences.getString("cookie", "", getActivity());
                // The ticket counter needs both a stored session cookie, meaning the user is
                // logged in, and a non-empty tickets parameter on the campaign.
                // getTicketsParameter must not return null here, because equals is called on it
                // directly.
                if (!sessionId.equals("") && !campaign.getTicketsParameter().equals("")) {
                    // The balance view and the tickets view share the same spot in MainActivity;
                    // onDestroy switches them back.
                    MainActivity.linearLayoutBalance.setVisibility(View.INVISIBLE);
                    MainActivity.linearLayoutTickets.setVisibility(View.VISIBLE);
                    MainActivity.linearLayoutTickets.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // перейти к моим билетам
                            MyTicketsFragment myTicketsFragment = new MyTicketsFragment();
                            Bundle bundle = new Bundle();
                            // The ticket screen receives the tickets parameter as a String under
                            // CAMPAIGN_ID, not the int id this fragment itself reads.
                            bundle.putString("CAMPAIGN_ID", campaign.getTicketsParameter());
                            myTicketsFragment.setArguments(bundle);
                            getFragmentManager().beginTransaction().replace(R.id.frameLayout, myTicketsFragment).commit();
                        }
                    });

                    // отправка запроса
                    HashMap<String, Object> getClientPropertyValueRequestParameters = new HashMap<>();
                    getClientPropertyValueRequestParameters.put("sessionId", sessionId);
                    getClientPropertyValueRequestParameters.put("clientPropertySysName",
                            campaign.getTicketsParameter());
                    getClientPropertyValueRequestParameters.put("includeNonActual", "true");
                    getClientPropertyValueRequestParameters.put("paramDetails", "true");
                    // The response lands in getClientPropertyValue.onResponse, which writes the
                    // count into MainActivity.textViewTickets.
                    getClientPropertyValue.execute(getActivity(), getClientPropertyValueRequestParameters, progress);
                }
                // для отслеживания действий пользователя GA
                Log.i("GA", "Setting screen name: " + campaign.getTitle());
                // The screen name is prefixed with Campaign~ so campaign screens group together in
                // the tracker's reports.
                MainActivity.mTracker.setScreenName("Campaign~" + campaign.getTitle());
                MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            } else {
                // выдать ошибку
                String textError = resultDescr;
                // A known result code is shown with its local message from Errors; an unknown one
                // falls back to the server's resultDescr text.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(resultCode))
                    textError = Errors.BACKEND_ERRORS_DESCRIPTOR.get(resultCode);
                Toast.makeText(getActivity(), textError, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Reads the user's ticket total for the campaign's tickets parameter. globalCount from the
     * first clientPropertyValues element goes straight into MainActivity's tickets label. Errors
     * follow the same local-message-or-server-text rule as the campaign request.
     */
    AbstractRequest getClientPropertyValue = new AbstractRequest("/j/LS/site/profile/cli_GetClientPropertyValue") {
        @Override
        public void onError(Exception e) {
            super.onError(e);
        }

        @Override
        public void onResponse(Document doc) {
            int resultCode = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String resultDescr = doc.getDocumentElement().getAttribute("resultDescr");
            if (resultCode == 0) {
                Element clientPropertyValuesElement = (Element) doc.getElementsByTagName("clientPropertyValues").item(0);
                MainActivity.textViewTickets.setText(clientPropertyValuesElement.getAttribute("globalCount"));
            } else {
                // Выдать ошибку
                String textError = resultDescr;
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(resultCode))
                    textError = Errors.BACKEND_ERRORS_DESCRIPTOR.get(resultCode);
                Toast.makeText(getActivity(), textError, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Splits a second count into days, hours, minutes and seconds, each shown as a tens digit and
     * a ones digit. For example 90061 gives 1 day, remainder 3661, 1 hour, remainder 61, 1 minute,
     * 1 second, shown as 01 01 01 01. A count of zero or less shows dashes everywhere.
     */
    private void setTime(int total_seconds){
        if (total_seconds > 0) {
        int days =  total_seconds / (24 * 3600);
        int hours_temp = total_seconds - days * 24 * 3600;
        int hours = hours_temp / 3600;
        int minutes_temp = hours_temp - hours * 3600;
        int minutes = minutes_temp / 60;
        int seconds = minutes_temp - minutes * 60;

        // Days have no upper bound, so 123 days puts "12" in the tens field and "3" in the ones
        // field.
        days_dec.setText("" + days / 10);
        days_ones.setText("" + days % 10);

        hours_dec.setText("" + hours / 10);
        hours_ones.setText("" + hours % 10);

        mins_dec.setText("" + minutes / 10);
        mins_ones.setText("" + minutes % 10);

        sec_dec.setText("" + seconds / 10);
        sec_ones.setText("" + seconds % 10);}
        else {
            days_dec.setText("-");
            days_ones.setText("-");

            hours_dec.setText("-");
            hours_ones.setText("-");

            mins_dec.setText("-");
            mins_ones.setText("-");

            sec_dec.setText("-");
            sec_ones.setText("-");
        }
    }
    /**
     * Replaces every English month name in s with the Russian name at the same index; strings
     * without English names are returned unchanged.
     */
    public String getRuDate(String s)
    {
        String [] months_ru = new String[12];
        months_ru[0] = "Январь";
        months_ru[1] = "Февраль";
        months_ru[3 - 1] = "Март";
        months_ru[4 - 1] = "Апрель";
        months_ru[5 - 1] = "Май";
        months_ru[6 - 1] = "Июнь";
        months_ru[7 - 1] = "Июль";
        months_ru[8 - 1] = "Август";
        months_ru[9 - 1] = "Сентябрь";
        months_ru[10 - 1] = "Октябрь";
        months_ru[11 - 1] = "Ноябрь";
        months_ru[12 - 1] = "Декабрь";

        String [] months_en = new String[12];
        months_en[0] = "January";
        months_en[1] = "February";
        months_en[2] = "March";
        months_en[3] = "April";
        months_en[4] = "May";
        months_en[5] = "June";
        months_en[6] = "July";
        months_en[7] = "August";
        months_en[8] = "September";
        months_en[9] = "October";
        months_en[10] = "November";
        months_en[11] = "December";

        // replace changes every occurrence, so a range like "1 March 2020 - 5 March 2020" gets
        // both months converted in one pass.
        for (int i = 0; i < months_en.length; i ++)
        {
            if (s.contains(months_en[i]))
                s = s.replace(months_en[i], months_ru[i]);
        }

        return s;
    }
    /**
     * Splits on "<p" and rebuilds from the second piece, dropping any text before the first
     * paragraph tag. For example "abc<p>x<p>y" gives "abc", ">x", ">y" and returns "<p>x<p>y";
     * input with no "<p" returns "".
     */
    private String getDescr(String str)
    {
        String res = "";
        String [] arr = str.split("<p");
        for (int i = 1; i < arr.length; i ++)
            res = res.concat("<p" + arr[i]);
        return res;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        String sessionId = Preferences.getString("cookie", "", getActivity());
        // The balance view is brought back only for a logged-in user, judged by the same non-empty
        // cookie test used when the tickets view was shown.
        if(!sessionId.equals("")) {
            MainActivity.linearLayoutBalance.setVisibility(View.VISIBLE);
        }else{
        }

        // Hidden in all cases, so the tickets counter never stays on screen after this page
        // closes.
        MainActivity.linearLayoutTickets.setVisibility(View.INVISIBLE);
        MainActivity.isMinorPageOpened = false;
        if(t!=null) {
            t.cancel();
            t = null;
        }
    }
}
