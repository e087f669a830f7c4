/*
 * Builds the app's home screen: a swipeable, auto-flipping banner carousel with dot indicators,
 * advert cards, campaign bonus rows, a bonus total and an invite-code card. onCreateView builds
 * the view once and fires the banner, advertising and city requests, and the balance request as
 * well when a session cookie exists; onResume fires the profile request. Each AbstractRequest
 * handler parses an XML reply whose root carries a numeric result attribute, where zero means
 * success. The card list filled by the balance reply drives the share button. That button requests
 * a secure hash for one card and shows it as a QR dialog, which a Timer refreshes with the shared
 * cardNum until it is closed or the fragment is destroyed.
 */
package lpm.kz.kopilka.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.CardsSpinnerAdapter;
import lpm.kz.kopilka.objects.Advert;
import lpm.kz.kopilka.objects.AdvertCard;
import lpm.kz.kopilka.objects.Banner;
import lpm.kz.kopilka.objects.Card;
import lpm.kz.kopilka.objects.CardAccount;
import lpm.kz.kopilka.objects.City;
import lpm.kz.kopilka.objects.Profile;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BannersListFragment extends KFragment implements View.OnTouchListener {
    /**
     * X coordinate stored on ACTION_DOWN and compared with the ACTION_UP position in onTouch to
     * tell a swipe from a tap.
     */
    private float fromPosition = 0;
    private ViewFlipper bannerFlipper;
    /**
     * Banners in server order; each banner's index here is used as the tag of both its flipper
     * image and its indicator, which is how manageIndicators and onTouch map views back to
     * banners.
     */
    private ArrayList<Banner> arrayList;
    private ArrayList<AdvertCard> arrayListAdvert;
    /**
     * Cards not marked hidden from the latest balance reply, sorted with unblocked cards first;
     * the share button and the card chooser both index into this list.
     */
    private ArrayList<Card> arrayCardsList;
    /**
     * QR dialog currently on screen, kept so that the refresh timer can dismiss it before
     * requesting a new code.
     */
    private AlertDialog QRdialog;
    private DB db;
    private Button shareCodeButton;
    private View view, inviteCodeCard, bonusesCard;
    private TextView textViewInviteCode, textViewAllBonuses, textViewEmptyCampaignBonuses;
    private LinearLayout indicatorsLayout, advertLayout, campaignBonusesLayout;
    /**
     * Session cookie from Preferences; an empty string means no logged-in user, and the balance,
     * profile and notification logic are skipped in that case.
     */
    private String session;
    /**
     * Timer that re-requests the QR code; it is replaced on every successful hash reply and
     * cancelled when the dialog closes and in onDestroy.
     */
    private Timer refreshTimer;
    /**
     * Space-free number of the card whose QR code is shown, set by the share button or the chooser
     * and reused by each timer refresh.
     */
    private String cardNum;
    /**
     * Refresh period from the last hash reply, passed to Timer, which reads it as milliseconds.
     */
    private int lifeTime;

    /**
     * Loads banners together with the advert cards that come with them, replaces the cached banner
     * table and rebuilds the carousel.
     */
    AbstractRequest getBannersRequest = new AbstractRequest("/j/LS/site/multimedia/cli_GetBannersWithBuiltInAdvertising") {
        @Override
        public void onError(Exception ex) {
            super.onError(ex);
            // The failure is reported by the base class first; nothing further is done here once
            // the fragment is detached.
            if (getActivity() == null) return;
        }

        @Override
        public void onResponse(Document doc) {
            // getAttribute returns an empty string for a missing attribute, so a reply without
            // "result" makes parseInt throw rather than being taken as success.
            int result = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String resultDescr = doc.getDocumentElement().getAttribute("resultDescr");

            if (result == 0) {
                ArrayList<Banner> newArray = new ArrayList<>();
                NodeList bannersListNode = doc.getElementsByTagName("banner");
                for (int i = 0; i < bannersListNode.getLength(); i++) {
                    Element bannerNode = (Element) bannersListNode.item(i);
                    Banner banner = new Banner(bannerNode);
                    // Records the banner's position in the reply so that the cached copy keeps
                    // server order.
                    banner.setOrder(i);
                    newArray.add(banner);
                }

                // Each advertising element becomes a card appended to advertLayout and to
                // arrayListAdvert; earlier cards are left in place.
                NodeList advertListNode = doc.getElementsByTagName("advertising");
                for (int i = 0; i < advertListNode.getLength(); i++) {
                    Element advertNode = (Element) advertListNode.item(i);
                    AdvertCard card = new AdvertCard(advertNode);
                    arrayListAdvert.add(card);
                    addAdvertCard(card);
                }

                // arrayList has to hold the new banners before addBanner runs, because addBanner
                // tags its views with arrayList.indexOf(banner); a banner missing from the list
                // would get tag -1.
                arrayList.clear();
                arrayList.addAll(newArray);

                // The cached banners are dropped and written again from this reply, so the table
                // mirrors the newest server list for the next launch.
                db.clearTable("TABLE_BANNERS");
                if (indicatorsLayout.getChildCount() > 0)
                    indicatorsLayout.removeAllViews();
                for (Banner b : arrayList) {
                    db.addBanner(b);
                    addBanner(b);
                }
                // Called once all images and indicators exist, so that the child-count guard in
                // manageIndicators passes and the current banner's dot is highlighted.
                manageIndicators();
            } else {
                String message;
                // Known result codes get a local message from Errors.BACKEND_ERRORS_DESCRIPTOR;
                // any other code falls back to the server's resultDescr text.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result))
                    message = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                else
                    message = resultDescr;
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set on every call, including when the cached view is returned, and cleared again in
        // onDestroy.
        MainActivity.isStartPage = true;
        // The view is built and the requests are sent only the first time; later calls, for
        // example when returning from the back stack, reuse the same view without reloading.
        if (view == null) {
            MainActivity.textViewTitle.setText("Главная");
            view = inflater.inflate(R.layout.fragment_banners_list, container, false);

            // getting cookie data for logged in user
            session = Preferences.getString("cookie", "", getActivity().getApplicationContext());

            // Shown only with a session, as getBalance runs only then; hidden by the
            // getBalanceRequest handlers or in onDestroy.
            if (!session.isEmpty())
                Utilities.showProgressDialog(getContext(), "Загрузка контента...");

            indicatorsLayout = view.findViewById(R.id.indicatorsLayout);
            campaignBonusesLayout = view.findViewById(R.id.campaignBonusesLayout);
            advertLayout = view.findViewById(R.id.AdvertLayout);
            textViewInviteCode = view.findViewById(R.id.textViewCode);
            textViewAllBonuses = view.findViewById(R.id.textViewAllBonuses);
            textViewEmptyCampaignBonuses = view.findViewById(R.id.textViewEmptyCampaignBonuses);
            inviteCodeCard = view.findViewById(R.id.inviteCodeCard);

            // The invite code from the saved profile is shown straight away, before the profile
            // request refreshes it; a null or empty code leaves the text as it is.
            if (!session.isEmpty() && Preferences.getProfile(getActivity()).getInviteCode() != null
                    && !Preferences.getProfile(getActivity()).getInviteCode().isEmpty())
                textViewInviteCode.setText(Preferences.getProfile(getActivity()).getInviteCode());

            // Both cards stay hidden until a successful balance reply, and the profile reply also
            // shows the invite card.
            inviteCodeCard.setVisibility(View.GONE);

            bonusesCard = view.findViewById(R.id.bonusesCard);
            bonusesCard.setVisibility(View.GONE);
            if (session.isEmpty())
                bonusesCard.setVisibility(View.GONE);

            // Tapping the bonus total swaps the whole frame for the card list without adding to
            // the back stack.
            bonusesCard.setOnClickListener((v) -> {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frameLayout, new CardsListFragment())
                        .commit();
            });

            shareCodeButton = view.findViewById(R.id.shareButton);

            db = DB.getInstance(getActivity());

            MainActivity.mTracker.setScreenName("Banners");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            arrayCardsList = new ArrayList<>();
            arrayListAdvert = new ArrayList<>();
            // Starts from the cached banners. The flipper has no images at this point, so
            // manageIndicators does nothing until getBannersRequest adds views whose count matches
            // this list.
            arrayList = db.getAllBanners();
            bannerFlipper = view.findViewById(R.id.bannerFlipper);
            // Banners change automatically every 7000 ms; onTouch restarts this interval after a
            // swipe.
            bannerFlipper.setFlipInterval(7000);
            bannerFlipper.setOnTouchListener(this);
            // Flipping also happens without a touch, so the indicators are refreshed on every
            // layout change of the flipper to follow the automatic flip.
            bannerFlipper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    manageIndicators();
                }
            });

            manageIndicators();

            bannerFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_next_in));
            bannerFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_next_out));
            bannerFlipper.startFlipping();

            // The balance request, and with it the card list and share button, exists only for a
            // logged-in session.
            if (!session.equals("")) {
                getBalance();
            }

            // All three requests share the same parameter map with only the session id, which is
            // empty for a guest.
            HashMap<String, Object> paramsBanner = new HashMap<>();
            paramsBanner.put("sessionId", session);

            // getting banners
            getBannersRequest.execute(this, paramsBanner, null);
            // getting advertisings
            getAdvertisingRequest.execute(this, paramsBanner, null);
            // getting cities
            getCitiesRequest.execute(this, paramsBanner, null);
        }
        return view;
    }

    /**
     * Loads the user's cards. It fills the drawer token count, the visible card list, the campaign
     * bonus rows and the total balance, and it enables the share button.
     */
    AbstractRequest getBalanceRequest = new AbstractRequest("/j/LS/site/profile/cli_GetCards") {
        @Override
        public void onError(Exception ex) {
            // Hides the progress dialog shown in onCreateView on failure as well as on success, so
            // it never stays on screen after this request ends.
            Utilities.hideProgressDialog(getContext());
            super.onError(ex);
        }

        @Override
        public void onResponse(Document doc) {
            Utilities.hideProgressDialog(getContext());
            int result = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String resultDescr = doc.getDocumentElement().getAttribute("resultDescr");
            if (result == 0) {
                // access to tokens data
                NodeList bonusesListNode = doc.getElementsByTagName("token");
                for (int j = 0; j < bonusesListNode.getLength(); j++) {
                    Element bonusesNode = (Element) bonusesListNode.item(j);
                    // Only tokens of type 1 update the drawer counter; if several such tokens
                    // exist, the last one written wins.
                    int tokenType = Integer.parseInt(bonusesNode.getElementsByTagName("tokenType").item(0).getTextContent());
                    //if bonuses found
                    if (tokenType == 1) {
                        MainActivity.textViewDrawerTokens.setText(bonusesNode.getElementsByTagName("tokenCount").item(0).getTextContent());
                    }
                }
                arrayCardsList.clear();

                Map<String, String> cardAccountsBonuses = new HashMap<>();

                NodeList cardListNode = doc.getElementsByTagName("card");
                for (int j = 0; j < cardListNode.getLength(); j++) {
                    Element cardNode = (Element) cardListNode.item(j);
                    // Hidden cards are left out of the displayed list, but their accounts still
                    // count toward the balance below when the card is not blocked.
                    Card card = new Card(cardNode);
                    if (!card.isHidden()) {
                        arrayCardsList.add(card);
                    }
                    if (!card.isBlocked()) {
                        for (CardAccount ca : card.getCardAccountList()) {
                            // Only unblocked default-type accounts on unblocked cards count.
                            // Keying by account id means an id repeated in the reply is counted
                            // once, with the value seen last.
                            if (ca.getCardAccountTypeId() == CardAccount.DEFAULT_CARD_ACCOUNT_TYPE && !ca.isBlocked()) {
                                cardAccountsBonuses.put(String.valueOf(ca.getId()), String.valueOf(ca.getBonuses()));
                            }
                        }
                    }
                }

                // Collections.sort is stable, so unblocked cards move ahead of blocked ones while
                // each group keeps the server order; for example blocked A, free B, blocked C,
                // free D becomes B, D, A, C.
                Collections.sort(arrayCardsList, new Comparator<Card>() {
                    @Override
                    public int compare(Card item1, Card item2) {
                        if (item1.isBlocked() && !item2.isBlocked()) {
                            return 1;
                        } else if (!item1.isBlocked() && item2.isBlocked()) {
                            return -1;
                        } else
                            return 0;
                    }
                });

                // The listener is installed only after a successful reply, so before that the
                // share button does nothing.
                shareCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (arrayCardsList.size() < 1) {
                            Toast.makeText(getContext(), "На данный момент у Вас еще нет карты Копилка", Toast.LENGTH_LONG).show();
                        } else if (arrayCardsList.size() > 1) createCardChoiseDialog(arrayCardsList);
                        else {
                            // Spaces are stripped before sending, so "1234 5678" is sent as
                            // "12345678"; the same value is kept in cardNum for timer refreshes.
                            cardNum = arrayCardsList.get(0).getCardNumber().replaceAll(" ", "");
                            getSecurityCode(cardNum);
                            // The progress dialog is hidden by the getQRHash handlers on both
                            // success and error.
                            Utilities.showProgressDialog(getContext(), "Генерация QR-кода...");

                        }
                    }
                });

                // Non-default accounts with a positive balance on unblocked cards each get their
                // own row with the merchant and burn date; a zero or negative balance adds no row.
                for (Card card : arrayCardsList) {
                    for (CardAccount cardAccount : card.getCardAccountList()) {
                        if (cardAccount.getCardAccountTypeId() != CardAccount.DEFAULT_CARD_ACCOUNT_TYPE && !card.isBlocked()) {
                            if (cardAccount.getBonuses() > 0) {
                                addCampaignBonuses(card.getCardNumber(), cardAccount.getMerchantName(), cardAccount.getBurnDate(), Utilities.getUIBonuses(cardAccount.getBonuses()));
                            }
                        }
                    }
                }

                // The stored strings are summed back as doubles, for example accounts holding
                // "150.5" and "49.5" give a total of 200.0, which getUIBonuses formats for all
                // three balance views.
                double balance = 0;
                for (Map.Entry<String, String> bonus : cardAccountsBonuses.entrySet()) {
                    balance += Utilities.getDouble(bonus.getValue());
                }

                // The totals and the drawer balance are written only when the reply lists at least
                // one card, so a user without cards keeps whatever was shown before.
                if (cardListNode.getLength() > 0 && !session.equals("")) {
                    MainActivity.textViewBalance.setText(Utilities.getUIBonuses(balance));
                    textViewAllBonuses.setText(Utilities.getUIBonuses(balance));
                    MainActivity.linearLayoutBalance.setEnabled(true);
                    MainActivity.textViewDrawerBalance.setText(Utilities.getUIBonuses(balance));
                }

                inviteCodeCard.setVisibility(View.VISIBLE);
                bonusesCard.setVisibility(View.VISIBLE);
            } else {
                String message;
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result))
                    message = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                else
                    message = resultDescr;
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                // Result code -20 also logs the user out after the message is shown.
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };

    /**
     * Adds one banner image to the flipper and a matching dot to indicatorsLayout, both tagged
     * with the banner's index in arrayList.
     */
    void addBanner(Banner banner) {
        // Density converts dp to pixels; at density 2.0 the 13 dp dot is 26 px with 4 px side
        // margins and a 10 px bottom margin.
        float scale = getContext().getResources().getDisplayMetrics().density;

        // add image banner
        ImageView image = new ImageView(getContext());
        image.setAdjustViewBounds(true);
        Utilities.displayImage(getContext(), banner.getImagePath(), image);
        // This tag is the link from a flipper view back to its Banner in onTouch and to its dot in
        // manageIndicators.
        image.setTag(arrayList.indexOf(banner));

        // add indicator with the same tag as the banner
        ImageView indicator = new ImageView(getContext());
        indicator.setImageResource(R.drawable.indicator_solid);
        indicator.setTag(arrayList.indexOf(banner));
        LinearLayout.LayoutParams indLp = new LinearLayout.LayoutParams((int) (13 * scale), (int) (13 * scale), 0);
        indLp.setMargins((int) (2 * scale), 0, (int) (2 * scale), (int) (5 * scale));
        indicator.setLayoutParams(indLp);
        indicatorsLayout.addView(indicator);
        bannerFlipper.addView(image);
    }

    /**
     * Marks the dot whose tag equals the current flipper view's tag with the hollow drawable and
     * every other dot with the solid one.
     */
    void manageIndicators() {
        // highlighting the indicator whose tag matches the current banner's tag
        if (bannerFlipper.getChildCount() != arrayList.size()) return;
        // Covers an empty flipper, where getCurrentView returns null, and a missing tag, where
        // unboxing to int throws; both are only logged.
        try {
            int currentBannerTag = (int) bannerFlipper.getCurrentView().getTag();

            for (int i = 0; i < indicatorsLayout.getChildCount(); i++) {
                ImageView v = (ImageView) indicatorsLayout.getChildAt(i);
                int iTag = (int) v.getTag();

                if (iTag == currentBannerTag) {
                    v.setImageResource(R.drawable.indicator_hollow);
                } else {
                    v.setImageResource(R.drawable.indicator_solid);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one row to campaignBonusesLayout: a weighted column with card number, merchant and
     * burn date, and the bonus amount on the right in larger green text.
     */
    void addCampaignBonuses(String cardNumber, String merchantName, String burnDate, String bonuses) {
        float scale = getContext().getResources().getDisplayMetrics().density;

        // The first row added hides the "no campaign bonuses" text, and it is not shown again
        // afterwards.
        textViewEmptyCampaignBonuses.setVisibility(View.GONE);

        LinearLayout ll = new LinearLayout(getContext());
        LinearLayout arrContainer = new LinearLayout(getContext());
        arrContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ll.setPadding(0, 0, 0, (int) (8 * scale));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        arrContainer.setOrientation(LinearLayout.VERTICAL);

        TextView txtCardNumber = new TextView(getContext());
        TextView txtMerchantName = new TextView(getContext());
        TextView txtBurnDate = new TextView(getContext());
        TextView txtBonuses = new TextView(getContext());

        txtBurnDate.setTextColor(Color.parseColor("#cc0000"));
        txtBonuses.setTextColor(Color.parseColor("#669900"));

        txtCardNumber.setTextSize(12);
        txtMerchantName.setTextSize(12);
        txtBurnDate.setTextSize(12);
        txtBonuses.setTextSize(22);

        txtCardNumber.setText(cardNumber);
        txtMerchantName.setText(merchantName);
        txtBurnDate.setText("Действительны до: " + burnDate);
        txtBonuses.setText(bonuses);

        arrContainer.addView(txtCardNumber);
        arrContainer.addView(txtMerchantName);
        arrContainer.addView(txtBurnDate);

        ll.addView(arrContainer);
        ll.addView(txtBonuses);

        campaignBonusesLayout.addView(ll);
    }

    /**
     * Builds one advert card: an image on the left, and on the right the description with a button
     * whose action depends on the advert's Android URL.
     */
    void addAdvertCard(AdvertCard advert) {
        float scale = getContext().getResources().getDisplayMetrics().density;

        CardView cardView = new CardView(getContext());
        LinearLayout container = new LinearLayout(getContext());
        LinearLayout descrContainer = new LinearLayout(getContext());
        ImageView icon = new ImageView(getContext());
        TextView descr = new TextView(getContext());
        Button gotoTransactionsButton = new Button(getContext());

        container.setOrientation(LinearLayout.HORIZONTAL);
        descrContainer.setOrientation(LinearLayout.VERTICAL);
        descrContainer.setGravity(Gravity.CENTER);
        descr.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        cardParams.setMargins((int) (5 * scale), (int) (5 * scale),
                (int) (5 * scale), (int) (5 * scale));
        cardView.setLayoutParams(cardParams);
        container.setPadding((int) (8 * scale), (int) (6 * scale), (int) (8 * scale), (int) (0 * scale));
        descrContainer.setPadding((int) (8 * scale), 0, 0, 0);
        descr.setPadding(0, 0, 0, (int) (8 * scale));
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The image takes half the screen width minus 15 dp and the text column half plus 15 dp;
        // on a 1080 px screen at density 3 that is 495 px and 585 px.
        icon.setLayoutParams(new LinearLayout.LayoutParams((getContext().getResources().getDisplayMetrics().widthPixels / 2) - (int) (15 * scale), LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        descrContainer.setLayoutParams(new LinearLayout.LayoutParams((getContext().getResources().getDisplayMetrics().widthPixels / 2) + (int) (15 * scale), LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        descr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        gotoTransactionsButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (40 * scale), 1));
        descr.setTextColor(Color.BLACK);
        gotoTransactionsButton.setBackgroundResource(R.drawable.goods_button);
        gotoTransactionsButton.setTextColor(Color.parseColor("#6a296d"));
        gotoTransactionsButton.setTextSize(13);

        Utilities.displayImage(getContext(), advert.getImagePath(), icon);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        descr.setText(advert.getDescription());
        gotoTransactionsButton.setText(advert.getButtonTitle());

        gotoTransactionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A URL starting with the app package is read as a fragment class name. It is
                // built by reflection, which needs a public no-argument constructor, and it
                // receives the merchant and campaign ids. Any failure to find, create or cast the
                // class is only logged.
                if (advert.getAndroidUrl().startsWith("lpm.kz.kopilka")) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("MERCHANT_ID", advert.getMerchantId());
                        bundle.putInt("CAMPAIGN_ID", advert.getCampaignId());
                        Fragment newFragment = (Fragment) Class.forName(advert.getAndroidUrl()).newInstance();
                        newFragment.setArguments(bundle);
                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frameLayout, newFragment)
                                .commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        // Any other URL is opened with ACTION_VIEW; if no activity can handle it,
                        // the exception is caught and logged.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(advert.getAndroidUrl()));
                        startActivity(browserIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        descrContainer.addView(descr);
        descrContainer.addView(gotoTransactionsButton);

        container.addView(icon);
        container.addView(descrContainer);

        cardView.addView(container);
        advertLayout.addView(cardView);
    }

    /**
     * Asks whether an advert should be shown on entry and, if so, opens AdvertFragment in place of
     * this screen.
     */
    AbstractRequest getAdvertisingRequest = new AbstractRequest("/j/LS/site/multimedia/cli_GetAdvertising") {
        @Override
        public void onResponse(Document doc) {
            int result = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String resultDescr = doc.getDocumentElement().getAttribute("resultDescr");

            if (result == 0) {

                NodeList advertisingNode = doc.getElementsByTagName("advertising");
                // Only the first advertising element is read. Its hasAdvert text must be exactly
                // "true" for the advert to open.
                Element advert = (Element) advertisingNode.item(0);
                if (advert.getElementsByTagName("hasAdvert").item(0).getTextContent().equals("true")) {
                    Advert m = new Advert(advert);
                    // opening the advert fragment

                    Fragment newFragment = new AdvertFragment();
                    Bundle bundle = new Bundle();

                    bundle.putString("image", m.getImage());
                    bundle.putString("background", m.getBackgroundImage());
                    bundle.putString("description", m.getDescription());
                    bundle.putInt("merchantId", m.getMerchantId());
                    bundle.putInt("campaignId", m.getCampaignId());
                    bundle.putBoolean("isCustomCampaign", m.getIsCustomCampaign());

                    newFragment.setArguments(bundle);

                    // Added to the back stack so that Back returns to the home screen;
                    // commitAllowingStateLoss lets the commit go through even if the reply arrives
                    // after the activity state was saved.
                    getFragmentManager()
                            .beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.frameLayout, newFragment)
                            .commitAllowingStateLoss();
                }
            } else {
                String message;
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result))
                    message = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                else
                    message = resultDescr;
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Writes every city from the reply into the local database; the existing rows are not cleared
     * first.
     */
    AbstractRequest getCitiesRequest = new AbstractRequest("/j/LS/site/common/cli_GetCityList") {
        @Override
        public void onResponse(Document doc) {
            int result = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String resultDescr = doc.getDocumentElement().getAttribute("resultDescr");

            if (result == 0) {
                ArrayList<City> newArray = new ArrayList<>();
                // Searches from the root element, so city elements at any depth under it are
                // collected.
                NodeList citiesListNode = doc.getDocumentElement().getElementsByTagName("city");
                for (int i = 0; i < citiesListNode.getLength(); i++) {
                    Element cityNode = (Element) citiesListNode.item(i);
                    City city = new City(cityNode);
                    newArray.add(city);
                }

                for (City c : newArray) {
                    db.addCity(c);
                }
            } else {
                String message;
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result))
                    message = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                else
                    message = resultDescr;
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Saves the profile, fills the drawer header and invite code, and then sends the user to the
     * first profile step that is still missing.
     */
    AbstractRequest getProfileRequest = new AbstractRequest("/j/LS/site/profile/cli_GetProfile") {
        @Override
        public void onResponse(Document doc) {
            int result = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String resultDescr = doc.getDocumentElement().getAttribute("resultDescr");

            if (result == 0) {
                NodeList clientListNode = doc.getElementsByTagName("client");
                for (int j = 0; j < clientListNode.getLength(); j++) {
                    Element clientNode = (Element) clientListNode.item(j);
                    Profile profile = new Profile(clientNode);

                    Preferences.setProfile(getContext(), profile);

                    // The drawer header and invite card are updated for each client element, so
                    // with several elements the last one is what remains on screen.
                    MainActivity.textViewName.setText(profile.getFirstName() + " " + profile.getLastName());
                    MainActivity.linearLayoutPhoneAndBalance.setVisibility(View.VISIBLE);
                    // The stored cell phone is shown with a "+7" prefix added in front.
                    MainActivity.textViewPhone.setText("+7" + profile.getCellPhone());

                    MainActivity.drawerListViewAdapter.notifyDataSetChanged();

                    textViewInviteCode.setText(profile.getInviteCode());
                    inviteCodeCard.setVisibility(View.VISIBLE);

                    // The checks run in order, so at most one follow-up screen opens: a first name
                    // stored as the string "null" first, then the birth date "01.01.0001", then an
                    // email stored as "null".
                    if (profile.getFirstName().equals("null")) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("sender", "MainActivity");

                            Fragment newFragment = new RegisterNameFragment();
                            newFragment.setArguments(bundle);

                            getFragmentManager().beginTransaction()
                                    .replace(R.id.frameLayout, newFragment)
                                    .commitAllowingStateLoss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (profile.getBirthDate().equals("01.01.0001")) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("sender", "MainActivity");

                            Fragment newFragment = new AddBirthDateFragment();
                            newFragment.setArguments(bundle);

                            getFragmentManager().beginTransaction().replace(R.id.frameLayout, newFragment).commitAllowingStateLoss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else if (profile.getEmail().equals("null")){
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("sender", "MainActivity");

                            Fragment newFragment = new AddEmailFragment();
                            newFragment.setArguments(bundle);

                            getFragmentManager().beginTransaction().replace(R.id.frameLayout, newFragment).commitAllowingStateLoss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                String message;
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result))
                    message = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                else
                    message = resultDescr;
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                if (result == -20)
                    Utilities.logOut(getActivity());
            }
        }
    };

    /**
     * Gets a short-lived secure hash for the chosen card, draws it as a QR code in a dialog, and
     * schedules the next refresh using the reply's lifeTime.
     */
    AbstractRequest getQRHash = new AbstractRequest("/j/LS/site/security/cli_GetSecureHashCodeForCard") {
        @Override
        public void onError(Exception ex) {
            Utilities.hideProgressDialog(getContext());
            super.onError(ex);
        }

        @Override
        public void onResponse(Document doc) {
            int result = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String resultDescr = doc.getDocumentElement().getAttribute("resultDescr");
            Utilities.hideProgressDialog(getContext());
            if (result == 0) {
                final String hashQR = doc.getDocumentElement().getElementsByTagName("secureHashCode").item(0).getTextContent();
                final String shortCode = doc.getDocumentElement().getElementsByTagName("shortCode").item(0).getTextContent();
                lifeTime = Integer.parseInt(doc.getDocumentElement().getElementsByTagName("lifeTime").item(0).getTextContent());
                // The previous timer is cancelled before a new one starts, so that only one
                // refresh chain is ever running.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                // The first refresh fires after one lifeTime period; the dismissal that refresh
                // causes cancels this timer, and the next reply creates a fresh one.
                setTimer(lifeTime, lifeTime);
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                0
                        );

                        ImageView QRImage = new ImageView(getContext());
                        QRImage.setLayoutParams(linearLayoutParams);
                        QRImage.setAdjustViewBounds(true);
                        QRImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        try {
                            // The hash is encoded as a 256 by 256 QR bitmap; if encoding fails or
                            // returns null, the dialog still opens with an empty image.
                            Bitmap bitmap = Utilities.getBarcodeAsBitmap(hashQR, BarcodeFormat.QR_CODE, 256, 256);
                            if (bitmap != null) {
                                QRImage.setImageBitmap(bitmap);
                            }

                        } catch (WriterException e) {
                            e.printStackTrace();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Код карты: "+ shortCode);
                        builder.setView(QRImage);
                        builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog stops the refresh, so no new code is
                                // requested after the user leaves it.
                                refreshTimer.cancel();
                                dialog.dismiss();
                            }
                        });
                        // AlertDialog.Builder.setOnDismissListener exists only from API 17, so
                        // older devices stop the timer through the Close button alone.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    refreshTimer.cancel();
                                }
                            });
                        }

                        QRdialog = builder.create();
                        QRdialog.show();
                    }
                });
            } else {
                String message = Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescr;
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Fetches the card balance when the device is online and shows a no-connection toast
     * otherwise.
     */
    public void getBalance() {
        if (Utilities.isOnline(getContext())) {
            HashMap<String, Object> params = new HashMap<>();

            // The cookie is read again here so the request uses the current session even if it
            // changed after onCreateView.
            session = Preferences.getString("cookie", "", this.getContext());

            params.put("sessionId", session);
            try {
                // Device manufacturer and model are sent along with the session id.
                params.put("deviceManufacturer", android.os.Build.MANUFACTURER);
                params.put("deviceModel", android.os.Build.MODEL);
            } catch (Exception e) {
                e.printStackTrace();
            }

            getBalanceRequest.resetAttempts();
            getBalanceRequest.execute(this, params, null);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.common_error_no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true on every event keeps the gesture with this listener, so ACTION_UP arrives
        // after ACTION_DOWN.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fromPosition = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float toPosition = event.getX();
                // A drag of more than 100 px to the left shows the next banner, for example from
                // x=300 to x=150; the auto-flip is restarted so the new banner stays its full 7000
                // ms.
                if (fromPosition - toPosition > 100) {
                    bannerFlipper.stopFlipping();
                    bannerFlipper.setFlipInterval(7000);
                    bannerFlipper.startFlipping();

                    bannerFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_next_in));
                    bannerFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_next_out));
                    bannerFlipper.showNext();
                    manageIndicators();
                } else if (fromPosition - toPosition < -100) {
                    bannerFlipper.stopFlipping();
                    bannerFlipper.setFlipInterval(7000);
                    bannerFlipper.startFlipping();

                    bannerFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_prev_in));
                    bannerFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.go_prev_out));
                    bannerFlipper.showPrevious();
                    manageIndicators();
                } else {
                    // Any smaller movement counts as a tap. The current view's tag picks the
                    // banner; a campaign id takes priority over a merchant id, and a banner with
                    // neither does nothing.
                    try {
                        Banner banner = arrayList.get((int) bannerFlipper.getCurrentView().getTag());

                        if (banner.getCampaignId() != 0) {
                            Fragment newFragment = new CampaignFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("CAMPAIGN_ID", banner.getCampaignId());
                            newFragment.setArguments(bundle);
                            getFragmentManager()
                                    .beginTransaction()
                                    .addToBackStack(null)
                                    .replace(R.id.frameLayout, newFragment)
                                    .commit();
                        } else if (banner.getMerchantId() != 0) {
                            Fragment newFragment = new MerchantFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("MERCHANT_ID", banner.getMerchantId());
                            newFragment.setArguments(bundle);
                            getFragmentManager()
                                    .beginTransaction()
                                    .addToBackStack(null)
                                    .replace(R.id.frameLayout, newFragment)
                                    .commit();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.textViewTitle.setText("Главная");

        // getting cookie data for logged in user
        session = Preferences.getString("cookie", "", getActivity().getApplicationContext());
        // Notifications, the unread counter and the profile refresh apply only to a logged-in
        // session.
        if(!session.equals("")) {

            MainActivity.notificationsLayout.setVisibility(View.VISIBLE);

            // The counter badge shows the stored Android count and is hidden when that count is
            // zero or less.
            int androidCount = Preferences.getProfile(getContext()).getAndroidCount();
            if (androidCount > 0) {
                MainActivity.counterTextView.setText(String.valueOf(androidCount));
                MainActivity.counterTextView.setVisibility(View.VISIBLE);
            } else {
                MainActivity.counterTextView.setVisibility(View.GONE);
            }

            HashMap<String, Object> params = new HashMap<>();
            params.put("sessionId", session);
            if (!session.equals(""))
                getProfileRequest.execute(this, params, null);
        }
        else{
            MainActivity.notificationsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides any progress dialog still open from this screen, such as the one shown in
        // onCreateView while a balance request is pending.
        Utilities.hideProgressDialog(getContext());
        // Stops QR refreshes so the timer thread does not call into a destroyed fragment.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        MainActivity.isStartPage = false;
        MainActivity.notificationsLayout.setVisibility(View.GONE);
    }

    /**
     * Starts a Timer whose task moves to the UI thread, closes the open QR dialog and requests a
     * new code for cardNum; delay and step are in milliseconds.
     */
    private void setTimer(int delay, int step) {
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {

            public void run() {

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        //Hide current dialog QR
                        if (QRdialog != null) {
                            QRdialog.dismiss();
                        }
                        //Call for new QR
                        getSecurityCode(cardNum);
                    }
                });
            }

        }, delay, step);
    }

    /**
     * Sends the current session cookie, the device id and the card number to getQRHash; the reply
     * handler shows the dialog and restarts the timer.
     */
    private void getSecurityCode(String cNum) {
        HashMap<String, Object> params = new HashMap<>();
        String sess = Preferences.getString("cookie", "", getContext());
        String deviceId = Utilities.getDeviceId(getContext());
        params.put("sessionId", sess);
        params.put("deviceId", deviceId);
        params.put("cardNum", cNum);
        getQRHash.execute(getContext(), params);
    }

    /**
     * Shows a list of the user's cards; tapping one starts QR generation for it and closes the
     * list.
     */
    private void createCardChoiseDialog(final ArrayList<Card> choiceList) {
        ListView listview = new ListView(getActivity());
        listview.setId(R.id.listView);
        listview.setDividerHeight(0);
        // The adapter is built on arrayCardsList, the same list the share button passes in, so a
        // tapped position indexes the same card.
        CardsSpinnerAdapter arrayAdapter = new CardsSpinnerAdapter(getActivity(), arrayCardsList);
        listview.setClickable(true);
        listview.setAdapter(arrayAdapter);

        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("Выберите карту")
                .customView(listview,false)
                .negativeText(R.string.dialog_negative)
                .autoDismiss(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Spaces are stripped from the card number and the result is kept in cardNum, so
                // later timer refreshes use this card.
                cardNum = arrayCardsList.get(position).getCardNumber().replaceAll(" ", "");
                getSecurityCode(cardNum);
                dialog.dismiss();
                Utilities.showProgressDialog(getContext(), "Генерация QR-кода...");
            }
        });
        dialog.show();
    }
}
