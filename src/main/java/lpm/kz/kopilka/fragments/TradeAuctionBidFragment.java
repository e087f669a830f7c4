/*
 * Shows one auction lot's bid screen: its title, description, image, a countdown, the list of bids
 * and an input for placing a new bid. On creation it asks the server for its current time. That
 * answer starts a one-second timer, which advances the server clock locally, redraws the countdown
 * and re-polls the bet history; the same answer also makes sure a participant session is stored.
 * The bet history sets topBidAmount, which checkBet uses to reject low bids before placeBet posts
 * them. The participant session and its expiry live in one SharedPreferences file shared by
 * retrieve, placeBet and getParticipantSession; a 403 from placeBet clears them and runs the time
 * request again, which gets a new session and resends the bid.
 */
package lpm.kz.kopilka.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.AuctionTradeBidListViewAdapter;
import lpm.kz.kopilka.objects.AuctionTraderBid;
import lpm.kz.kopilka.objects.Card;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TradeAuctionBidFragment extends KFragment {
    /**
     * Name of the SharedPreferences file that holds the participant session under
     * "auctionParticipantId" and its expiry under "idExpDate"; retrieve, placeBet and
     * getParticipantSession all read or write it.
     */
    public static final String PREF_PARTICIPANT_SESSION_ID = "participant_Id";
    private final String TRADE_BETS_CHECK = "Trade_bets";
    private final String TRADE_BETS_WINNER_CHECK = "Trade_winner:";
    private final String TRADE_LEADERS_PARSING = "Leaders_parsing";
    /**
     * True while the description is expanded; the description button flips it together with the
     * text's visibility.
     */
    private boolean pressedCheck = false;
    private TextView textViewBidDescription, bidTitleTextView;
    private Button buttonBidDescription, buttonPlaceBid;
    private ImageView bidImageView;
    private String imgPath, bidTitle, bidDesc;
    private RecyclerView bidAuctionRecyclerView;
    private View view;
    private ArrayList<AuctionTraderBid> auctionTraderBidList;
    private EditText inputBid;
    /**
     * topBidAmount == 0 means no top bid is known yet.
     */
    private int topBidAmount = 0, auctionId, myCurrentAmount, sessionCodeResponse;
    private TextView emptyViewText;
    /**
     * timer is the auction end time in milliseconds, taken from the fragment arguments.
     * millisFromServer is the server clock: it is set once from the time request and then advanced
     * by 1000 on each timer tick, so the countdown follows the server rather than the device
     * clock.
     */
    private long timer, millisFromServer, millisCurrent;
    private ListView listView;
    private TextView bidTimerTextView;
    private AuctionTradeBidListViewAdapter adapter;
    private String participantId;
    private ArrayList<Card> arrayCardsList;
    private Timer tmr;
    /**
     * Balance parsed in onResume from the balance text shown by MainActivity; checkBet compares
     * every bid against it.
     */
    private int balanceAmount;
    private boolean timerExpired = false;
    private String balanceText = "", resultDescription;
    private Date dateFromServer = new Date();
    private int rotationAngle = 0;
    private boolean serverTimeExecuted = false;

    /**
     * The timer posts updateRemainingTimeRunnable through this handler, and onDestroy removes any
     * pending posts from it.
     */
    private Handler handler = new Handler();

    public TradeAuctionBidFragment() {

        resultDescription = "Ошибка: ";

    }

    /**
     * Runs once per timer tick. It redraws the countdown from the advanced server clock, then
     * requests the bet history again, so the list and topBidAmount refresh every second. An
     * exception thrown while starting that request is discarded here.
     */
    private Runnable updateRemainingTimeRunnable = new Runnable() {
        @Override
        public void run() {

            long currentTime = System.currentTimeMillis();

            updateTimeRemaining(millisFromServer);

            try {
                retrieve();
            } catch (Exception e) {
                //
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in a field. When the fragment's view is created again, the
        // same view is returned and none of the setup below runs a second time, including the
        // server-time request.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_listview_auction_bid, container, false);

            listView = (ListView) view.findViewById(R.id.listView_bid);

            LinearLayout emptyViewLayout = new LinearLayout(getActivity());
            emptyViewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            emptyViewLayout.setOrientation(LinearLayout.HORIZONTAL);


            // The title, description, toggle button and countdown sit in a list header, so they
            // scroll with the bids. The header is added before setAdapter, which ListView required
            // on older platform versions.
            ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_auction_bid, listView, false);
            textViewBidDescription = (TextView) header.findViewById(R.id.auctionBidDescriptionTextView);
            bidTitleTextView = (TextView) header.findViewById(R.id.auctionProductTitleTextView);
            buttonBidDescription = (Button) header.findViewById(R.id.auctionProductDescButton);
            bidTimerTextView = (TextView) header.findViewById(R.id.timerBidTextView);
            emptyViewText = (TextView) view.findViewById(R.id.emptyViewText);

            listView.addHeaderView(header);
            listView.setDividerHeight(0);

            // Starts the chain that drives the screen: the server-time answer sets
            // millisFromServer, starts the one-second timer and obtains a participant session.
            getCurrentTime.execute(getActivity(), null, null);

            buttonPlaceBid = (Button) view.findViewById(R.id.auctionPlaceBidButton);

            bidImageView = (ImageView) view.findViewById(R.id.auctionProductImageViewBid);

            auctionTraderBidList = new ArrayList<AuctionTraderBid>();

            // All lot data comes from the arguments. getInt and getLong give 0 for a missing key,
            // so a missing "bidId" makes every request below use auction 0.
            auctionId = getArguments().getInt("bidId");

            inputBid = (EditText) view.findViewById(R.id.auctionBidInput);
            inputBid.addTextChangedListener(onTextChangedListener());
            // The hint starts as the bid step, formatted by getUIBonuses with " KZT" appended;
            // retrieve later replaces it with the top bid.
            inputBid.setHint(Utilities.getUIBonuses(String.valueOf(getArguments().getInt("bidStep"))) + " KZT");

            bidTitle = getArguments().getString("bidTitle");
            bidDesc = getArguments().getString("bidDesc");
            // String.valueOf turns a missing path into the text "null", so imgPath is never null
            // here and the emptiness check below cannot throw.
            imgPath = String.valueOf(getArguments().getString("bidImgPath"));
            timer = getArguments().getLong("bidForTimer");
            getArguments().getInt("bidStartPrice");

            bidTitleTextView.setText(String.valueOf(bidTitle));

            millisCurrent = System.currentTimeMillis();

            // Only a non-null empty description gets the placeholder text. A null description
            // takes the else branch and is passed to setText as is.
            if ((bidDesc != null && bidDesc.isEmpty()) && bidDesc.equals("")) {
                textViewBidDescription.setText("Описание отсутствует");
            } else {
                textViewBidDescription.setText(bidDesc);
            }

            if (!imgPath.isEmpty() || !imgPath.equals("")) {
                Utilities.displayImage(getContext(), imgPath, bidImageView);
            }

            // The adapter keeps this list instance. retrieve must clear and refill this same list
            // for notifyDataSetChanged to show the new rows.
            auctionTraderBidList = new ArrayList<AuctionTraderBid>();
            adapter = new AuctionTradeBidListViewAdapter(getActivity(), auctionTraderBidList);
            listView.setAdapter(adapter);

            buttonBidDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Expands when the text is hidden and not marked expanded; any other state
                    // collapses it. The arrow icon is swapped on each press.
                    if (textViewBidDescription.getVisibility() == View.GONE && pressedCheck != true) {
                        textViewBidDescription.setVisibility(View.VISIBLE);
                        buttonBidDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_simplify_arrow, 0);
                        pressedCheck = true;
                    } else {
                        textViewBidDescription.setVisibility(View.GONE);
                        buttonBidDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand_arrow, 0);
                        pressedCheck = false;
                    }
                }
            });
            buttonPlaceBid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String bet = inputBid.getText().toString();
                    // The bid step is read again from the arguments on each press. checkBet uses
                    // it as the floor while no top bid is known.
                    checkBet(bet, getArguments().getInt("bidStep"));
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        // The dialog stays up until retrieve's callback hides it, on success or on error.
        Utilities.showProgressDialog(getContext(), "Загрузка ставок...");
        // The balance comes from MainActivity's displayed text with spaces removed, so "12 500"
        // becomes 12500. Text that is not a plain integer makes parseInt throw here.
        balanceText = String.valueOf(MainActivity.textViewBalance.getText());
        balanceText = balanceText.replaceAll(" ", "");
        balanceAmount = Integer.parseInt(balanceText);
        retrieve();
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            if (getActivity() != null) {
                Utilities.hideProgressDialog(getContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the ticking so that no countdown update or bet poll runs after the fragment is
        // destroyed.
        handler.removeCallbacks(updateRemainingTimeRunnable);
        // The timer only exists once the server time has been received
        if (tmr != null) {
            tmr.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Validates the typed bid before it is sent. Spaces are stripped first, so the formatted text
     * "5 001" parses as 5001. Text that does not parse as an int, such as a value above
     * Integer.MAX_VALUE, shows the funds message and returns.
     */
    private void checkBet(String bet, int bidStep) {
        int amount = 0;
        if (!bet.isEmpty()) {
            try {
                amount = Integer.parseInt(bet.replace(" ", ""));
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Недостаточно средств!", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // An empty field only warns. amount stays 0, and every later check needs a non-empty bet,
        // so nothing is sent.
        if (bet.isEmpty()) {
            Toast.makeText(getContext(), "Сделайте ставку!", Toast.LENGTH_LONG).show();
        }

        if (!bet.isEmpty() && balanceAmount >= amount) {

            // A bet must be strictly greater than the current top bid, or greater than the bid
            // step when no top bid is known (topBidAmount == 0). With a top bid of 5000, 5000
            // is rejected and 5001 is sent. The balance check runs first, so a bet above the
            // balance gets only the funds message.
            if ((topBidAmount != 0 && amount <= topBidAmount) || (topBidAmount == 0 && amount <= bidStep)) {
                Toast.makeText(getContext(), "Перебейте последнюю ставку!", Toast.LENGTH_LONG).show();
            }

            if ((topBidAmount != 0 && amount > topBidAmount) || (topBidAmount == 0 && amount > bidStep)) {
                // A progress dialog covers the request until placeBet's callback hides it. The
                // field is cleared before the bid is sent.
                Utilities.showProgressDialog(getContext(), "Ставка...");
                inputBid.setText("");
                placeBet(auctionId, amount);
                Utilities.hideKeyBoard(getActivity());
            }
        }

        // Reached for any non-empty bet above the balance; for example, a balance of 3000 and a
        // bet of 5000.
        if (!bet.isEmpty() && balanceAmount < amount) {
            Toast.makeText(getContext(), "Недостаточно средств!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads only the winning amount into topBidAmount and the hint. A response without "Amount"
     * sets it to 0, so checkBet falls back to the bid step. A response without "Cli" throws before
     * the amount is stored and leaves it unchanged.
     */
    private void getWinnerBet() {
        // Re-initializes the networking library with the shared OkHttp client before the request,
        // as each request in this class does.
        AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
        AndroidNetworking.get(Utilities.CURRENT_SERVICES + "/auction/winnerBet?auctionId=" + auctionId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Utilities.hideProgressDialog(getContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject cli = response.getJSONObject("Cli");
                            int id, auctionId, amount = 0;
                            long when = 0;
                            String name = null;
                            if (response.has("Id"))
                                id = response.getInt("Id");
                            if (response.has("AuctionId"))
                                auctionId = response.getInt("AuctionId");
                            if (response.has("Amount"))
                                amount = response.getInt("Amount");
                            if (response.has("When"))
                                when = response.getInt("When");

                            topBidAmount = amount;
                            if (cli.has("Id"))
                                id = cli.getInt("Id");
                            if (cli.has("Name"))
                                name = cli.getString("Name");

                            inputBid.setHint(Utilities.getUIBonuses(String.valueOf(amount)) + " KZT");
                        } catch (Exception e) {
                            Log.e(TRADE_BETS_WINNER_CHECK, e.getLocalizedMessage(), e);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("Network mistake: ", String.valueOf(anError.getErrorBody()));
                    }
                });
    }

    /**
     * Polls the full bet history for this auction under the stored participant session; if no
     * session is stored, an empty sessionId is sent. The response's "My" object becomes the
     * caller's row and each "Leaders" entry becomes a ranked row. Each poll replaces the list
     * contents.
     */
    private void retrieve() {

        SharedPreferences prefs = getContext().getSharedPreferences(PREF_PARTICIPANT_SESSION_ID, Context.MODE_PRIVATE);
        participantId = prefs.getString("auctionParticipantId", "");

        AndroidNetworking.initialize(getActivity(), Utilities.getOkHttpClient());
        AndroidNetworking.get(Utilities.CURRENT_SERVICES + "/auction/fullBetsHistory?auctionId=" + auctionId + "&sessionId=" + participantId)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Utilities.hideProgressDialog(getContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        JSONArray leadersArray = null;
                        JSONObject my = null;

                        //leaders
                        try {
                            // If reading either key fails, "My" is dropped, while a leaders array
                            // that was read before the failure is kept.
                            if (response.has("Leaders"))
                                leadersArray = response.getJSONArray("Leaders");
                            if (response.has("My"))
                                my = response.getJSONObject("My");
                        } catch (JSONException e) {
                            my = null;
                        }
                        try {

                            // The list is cleared before it is refilled, so each poll shows only
                            // the latest response rather than adding to the previous rows.
                            auctionTraderBidList.clear();

                            int id = 0, auctionId;
                            long when = 0;
                            String name = null, amount = null;

                            if (my != null) {

                                if (my.has("Id"))
                                    id = my.getInt("Id");
                                if (my.has("AuctionId"))
                                    auctionId = my.getInt("AuctionId");
                                if (my.has("Amount"))
                                    amount = my.getString("Amount");
                                if (my.has("When"))
                                    when = my.getLong("When");

                                // "My" must carry a "Cli" object. Without it getJSONObject throws,
                                // the outer catch logs it, and neither the caller's row nor any
                                // leader row is added for this poll.
                                JSONObject myData = my.getJSONObject("Cli");

                                if (myData.has("Id"))
                                    id = myData.getInt("Id");
                                if (myData.has("Name"))
                                    name = myData.getString("Name");

                                Date dateMy = new Date(when);
                                // "SSSSS" pads the milliseconds to five digits, so a bid at
                                // 14:03:07 and 45 ms shows as "14:03:07.00045" in the device time
                                // zone.
                                SimpleDateFormat simpleDateFormatMy = new SimpleDateFormat("HH:mm:ss.SSSSS");
                                simpleDateFormatMy.setTimeZone(TimeZone.getDefault());
                                String formattedDateMy = simpleDateFormatMy.format(dateMy);
                                // Type 2 marks the caller's own row, which gets no rank text. The
                                // raw amount string is passed last so it can be parsed back into
                                // topBidAmount.
                                AuctionTraderBid auctionTraderBidMy = new AuctionTraderBid(name, formattedDateMy, Utilities.getUIBonuses(amount) + " KZT", 2, "", amount);
                                auctionTraderBidList.add(auctionTraderBidMy);
                                adapter.notifyDataSetChanged();
                            }

                            if (leadersArray != null) {
                                try {
                                    for (int i = 0; i < leadersArray.length(); i++) {
                                        // optJSONObject gives null when "Cli" is missing. cli.has
                                        // then throws inside the inner try, so that leader is
                                        // logged and skipped while the loop goes on.
                                        JSONObject cli = leadersArray.getJSONObject(i).optJSONObject("Cli");

                                        try {

                                            int leaderId = 0, leaderAuctionId;
                                            long leaderWhen = 0;
                                            String leaderName = null, leaderAmount = null;
                                            if (leadersArray.getJSONObject(i).has("Id"))
                                                leaderId = leadersArray.getJSONObject(i).getInt("Id");
                                            if (leadersArray.getJSONObject(i).has("AuctionId"))
                                                leaderAuctionId = leadersArray.getJSONObject(i).getInt("AuctionId");
                                            if (leadersArray.getJSONObject(i).has("Amount"))
                                                leaderAmount = leadersArray.getJSONObject(i).getString("Amount");
                                            if (leadersArray.getJSONObject(i).has("When"))
                                                leaderWhen = leadersArray.getJSONObject(i).getLong("When");
                                            if (cli.has("Id"))
                                                leaderId = cli.getInt("Id");
                                            if (cli.has("Name"))
                                                leaderName = cli.getString("Name");

                                            Date dateLeaders = new Date(leaderWhen);
                                            SimpleDateFormat simpleDateFormatLeaders = new SimpleDateFormat("HH:mm:ss.SSSSS");
                                            simpleDateFormatLeaders.setTimeZone(TimeZone.getDefault());
                                            String formattedDateLeaders = simpleDateFormatLeaders.format(dateLeaders);
                                            // Leaders get type 1 and a rank counted from 1 in
                                            // response order; for example, the third entry shows
                                            // "3".
                                            AuctionTraderBid auctionTraderBidLeaders = new AuctionTraderBid(leaderName, formattedDateLeaders, Utilities.getUIBonuses(leaderAmount) + " KZT", 1, String.valueOf(i + 1), leaderAmount);
                                            auctionTraderBidList.add(auctionTraderBidLeaders);
                                            adapter.notifyDataSetChanged();
                                        } catch (Exception e) {
                                            Log.e("Exception: ", "Loop problem");
                                        }
                                    }

                                    // The list holds the caller's own entry (type 2) first when
                                    // "My" is present, followed by the leaders (type 1) ranked
                                    // from 1. The top leader's amount becomes both the minimum to
                                    // beat and the input hint.
                                    int top = my != null ? 1 : 0;
                                    // If no leader row was added, topBidAmount and the hint keep
                                    // their earlier values.
                                    if (auctionTraderBidList.size() > top) {
                                        topBidAmount = Integer.valueOf(auctionTraderBidList.get(top).getAmount());
                                        inputBid.setHint(Utilities.getUIBonuses(String.valueOf(auctionTraderBidList.get(top).getAmount())) + " KZT");
                                    }

                                } catch (JSONException e) {
                                    Log.e(TRADE_LEADERS_PARSING, e.getLocalizedMessage(), e);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TRADE_BETS_CHECK, e.getLocalizedMessage(), e);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Hides the loading dialog on failure and leaves the list as it was.
                        Utilities.hideProgressDialog(getContext());
                    }
                });
    }

    /**
     * Posts a bid as {"SessionId": ..., "Bet": {"AuctionId": ..., "Amount": ...}} using the stored
     * session. The amount is saved in myCurrentAmount so that, after a 403, getParticipantSession
     * can resend the same bid once a new session is stored.
     */
    private void placeBet(int bidAuctionId, int myCurrentAmount) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_PARTICIPANT_SESSION_ID, Context.MODE_PRIVATE);
        String sessionId = prefs.getString("auctionParticipantId", "");
        this.myCurrentAmount = myCurrentAmount;

        JSONObject postData = new JSONObject();
        JSONObject bet = new JSONObject();

        try {
            bet.put("AuctionId", bidAuctionId);
            bet.put("Amount", this.myCurrentAmount);

            postData.put("SessionId", sessionId);
            postData.put("Bet", bet);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
        AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/auction/placeBet")
                .addJSONObjectBody(postData)
                .setPriority(Priority.HIGH)
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        try {
                            Utilities.hideProgressDialog(getContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Only the status code is used after this, and OkHttp keeps it readable
                        // after the body is closed.
                        response.close();
                        if (response.code() == 200) {
                            Toast.makeText(getContext(), "Ставка принята!", Toast.LENGTH_LONG).show();
                        }
                        // A 403 means the stored session was rejected. The session and its expiry
                        // are removed, the 403 is remembered, and the server-time request runs
                        // again. Its success calls getParticipantSession, which finds no session,
                        // requests a new one and resends the saved bid if it still beats
                        // topBidAmount.
                        if (response.code() == 403) {
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREF_PARTICIPANT_SESSION_ID, Context.MODE_PRIVATE).edit();
                            editor.remove("auctionParticipantId");
                            editor.remove("idExpDate");
                            editor.apply();
                            sessionCodeResponse = 403;
                            getCurrentTime.execute(getActivity(), null, null);

                        }
                        if (response.code() == 406) {
                            //Некорректная ставка
                            Toast.makeText(getContext(), "Некорректная ставка!", Toast.LENGTH_LONG).show();
                        }
                        if (response.code() == 412) {
                            Toast.makeText(getContext(), "Вы выигрывали предыдущий аукцион, поэтому не можете поставить!", Toast.LENGTH_LONG).show();
                        }
                        if (response.code() == 500) {
                            Toast.makeText(getContext(), "Неизвестная ошибка!", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Hides the dialog shown by checkBet on a transport failure; only the log
                        // records the error.
                        Utilities.hideProgressDialog(getContext());
                        Log.e("Place bet: ", String.valueOf(anError.getErrorBody()));
                    }
                });

    }

    /**
     * Cancels any earlier timer first, so a repeated server-time answer, such as the one after a
     * 403, leaves one timer ticking and not two. Timer runs its task on a background thread; each
     * tick moves to the UI thread before it advances millisFromServer and posts the update. The
     * first tick comes after one second, then one every second.
     */
    private void startUpdateTimer() {
        if (tmr != null) {
            tmr.cancel();
        }
        tmr = new java.util.Timer();
        tmr.schedule(new TimerTask() {
                         @Override
                         public void run() {
                             ((Activity) getContext()).runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     millisFromServer = millisFromServer + 1000;
                                     handler.post(updateRemainingTimeRunnable);
                                 }
                             });
                         }
                     },
                //Set how long before to start calling the TimerTask (in milliseconds)
                1000,
                //Set the amount of time between each execution (in milliseconds)
                1000);
    }

    /**
     * Shows the time left as timer minus the given clock value. With 3,725,000 ms left, the split
     * gives 5 s, 2 min, 1 h and 0 days. The three checks run in order and the last match wins, so
     * the text is "01:02:05". A day or more shows "dd д hh:mm:ss", and under an hour shows
     * "mm:ss".
     */
    public void updateTimeRemaining(long timeleft) {

        long timeuntil = timer - timeleft;


        if (timeuntil > 0) {
            int seconds = (int) ((timeuntil / 1000) % 60);
            int minutes = (int) ((timeuntil / (1000 * 60)) % 60);
            int hours = (int) ((timeuntil / (1000 * 60 * 60)) % 24);
            int days = (int) (timeuntil / (1000 * 60 * 60 * 24));

            if (days != 0 || hours != 0) {
                String strDate = String.format("%02d д %02d:%02d:%02d", days, hours, minutes, seconds);
                bidTimerTextView.setText(strDate);
            }

            if (days == 0) {
                String strDate = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                bidTimerTextView.setText(strDate);
            }

            if (hours == 0 && days == 0) {
                String strDate = String.format("%02d:%02d", minutes, seconds);
                bidTimerTextView.setText(strDate);
            }

        } else {
            // At or past the end time, the countdown shows "00:00", bidding is disabled, an
            // end-of-auction message appears, the top back-stack entry is popped and the timer is
            // cancelled. Any exception in these steps is logged.
            bidTimerTextView.setText("00:00");
            timerExpired = true;

            synchronized (this) {
                try {
                    buttonPlaceBid.setEnabled(false);
                    Toast.makeText(getContext(), "Аукцион закончен!", Toast.LENGTH_SHORT).show();
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                    tmr.cancel();
                } catch (Exception e) {
                    Log.e("Trade wait event: ", e.getLocalizedMessage());
                }
            }
            try {
                wait();
            } catch (Exception e) {
                Log.e("Exception for this:", e.getLocalizedMessage());
            }
        }

    }

    /**
     * Reformats the bid field while the user types, grouping digits in threes with spaces, so
     * 1234567 shows as "1 234 567". The watcher removes itself before setText and adds itself back
     * after, because setText would otherwise call afterTextChanged again without end.
     */
    private TextWatcher onTextChangedListener() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                inputBid.removeTextChangedListener(this);

                try {
                    String originalString = s.toString();

                    Long longval;
                    if (originalString.contains(" ")) {
                        originalString = originalString.replaceAll(" ", "");
                    }

                    // Spaces from earlier formatting are removed before parsing. An empty field or
                    // non-digit text throws NumberFormatException, which is caught and leaves the
                    // text as typed.
                    longval = Long.parseLong(originalString);

                    // The US locale gives a fixed number format; only its grouping separator is
                    // replaced with a space.
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

                    symbols.setGroupingSeparator(' ');
                    formatter.setDecimalFormatSymbols(symbols);
                    formatter.setGroupingSize(3);
                    String formattedString = formatter.format(longval);

                    //setting text after format to EditText
                    inputBid.setText(formattedString);
                    // setText moves the cursor, so it is placed back at the end for further
                    // typing.
                    inputBid.setSelection(inputBid.getText().length());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                inputBid.addTextChangedListener(this);
            }
        };
    }

    /**
     * Fetches the server time as an XML document. A "result" attribute of 0 marks success; the
     * "time" element under "response" is then parsed as "yyyy-MM-dd HH:mm:ss.SSS" in the device
     * time zone. millisFromServer is set before startUpdateTimer and getParticipantSession run,
     * because both depend on it.
     */
    AbstractRequest getCurrentTime = new AbstractRequest("/j/LS/site/common/cli_GetCurrentTime") {
        @Override
        public void onResponse(Document result) {
            Element root = result.getDocumentElement();

            int resultInt = Integer.parseInt(root.getAttribute("result"));
            String resultStr = root.getAttribute("resultDescr");

            if (resultInt == 0) {
                Element response = (Element) result.getElementsByTagName("response").item(0);
                String textValue = response.getElementsByTagName("time").item(0).getTextContent();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                try {
                    dateFromServer = sdf.parse(textValue);
                    millisFromServer = dateFromServer.getTime();
                    startUpdateTimer();
                    getParticipantSession();
                    serverTimeExecuted = true;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(resultInt)) {
                    String description = Errors.BACKEND_ERRORS_DESCRIPTOR.get(resultInt);
                }
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e("Current time error: ", String.valueOf(e));
            super.onError(e);
        }
    };

    /**
     * Requests a participant session only when one is needed: the stored expiry is not after the
     * server time, no session is stored, or the preferences file is absent. An expiry that was
     * never stored reads as 0 and always counts as expired. The request sends the value stored
     * under "cookie" as sessionId.
     */
    private void getParticipantSession() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_PARTICIPANT_SESSION_ID, Context.MODE_PRIVATE);
        final long idLocalExpDate = prefs.getLong("idExpDate", 0);
        String sessionId = prefs.getString("auctionParticipantId", "");
        File sharePrefFile = new File("/data/data/lpm.kz.kopilka/shared_prefs/" + PREF_PARTICIPANT_SESSION_ID + ".xml");

        if ((idLocalExpDate <= millisFromServer) || sessionId.isEmpty() || !sharePrefFile.exists()) {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sessionId", Preferences.getString("cookie", "", getActivity()));

            AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
            AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/auction/participate")
                    .addJSONObjectBody(new JSONObject(params)) // posting json
                    .build()
                    .getAsOkHttpResponse(new OkHttpResponseListener() {
                        @Override
                        public void onResponse(Response response) {

                            // On 200 the body gives "SessionId" and "ExpirationDate", which are
                            // stored for retrieve and placeBet. The body is read before the close
                            // below.
                            if (response.code() == 200) {
                                try {
                                    JSONObject innerObj = new JSONObject(response.body().string());
                                    String participantId = innerObj.getString("SessionId");
                                    long idExpDate = innerObj.getLong("ExpirationDate");
                                    Log.e("Get expiration: ", String.valueOf(idExpDate));

                                    SharedPreferences.Editor editor = getContext().getSharedPreferences(PREF_PARTICIPANT_SESSION_ID, Context.MODE_PRIVATE).edit();
                                    editor.putString("auctionParticipantId", participantId);
                                    editor.putLong("idExpDate", idExpDate);
                                    editor.apply();
                                    // After a 403 from placeBet, the saved amount is sent again
                                    // only if it still beats topBidAmount; a saved 5001 against a
                                    // new top of 6000 is dropped.
                                    if (sessionCodeResponse == 403) {
                                        if (myCurrentAmount > topBidAmount) {
                                            placeBet(auctionId, myCurrentAmount);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                }

                            }
                            response.close();
                            // A 412 means the user won a previous auction, so bidding is turned
                            // off on this screen and a message is shown.
                            if (response.code() == 412) {
                                buttonPlaceBid.setClickable(false);
                                buttonPlaceBid.setEnabled(false);
                                Toast.makeText(getContext(), "Вы выигрывали предыдущий аукцион, поэтому не можете участвовать!", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                        }
                    });
        }
    }


}
