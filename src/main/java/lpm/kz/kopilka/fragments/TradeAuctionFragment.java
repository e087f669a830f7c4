/*
 * Shows the active auctions as a pull-to-refresh list. Each resume and each swipe calls retrieve.
 * retrieve empties auctionTrades, fetches the active auctions as a JSON array and turns each entry
 * into an AuctionTrade. It then sends one more request per trade for its bet count, and each
 * answer patches that trade and redraws the list. The adapter is built on this same list object,
 * so every change goes into that list and is followed by notifyDataSetChanged. The progress dialog
 * shown in onResume is hidden by the response, by the error path or by onPause.
 */
package lpm.kz.kopilka.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.AuctionTradeListViewAdapter;
import lpm.kz.kopilka.objects.AuctionTrade;
import lpm.kz.kopilka.utilities.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeAuctionFragment extends KFragment{

    /**
     * Log tag used for JSON parsing failures.
     */
    private String TRADE_CHECK = "Show trade:";
    private ListView listView;
    private View view;
    private TextView emptyViewText;
    private SwipeRefreshLayout refreshLayout;
    private AuctionTradeListViewAdapter adapter;
    /**
     * The very list the adapter was built with, so it is cleared and filled in place and never
     * replaced.
     */
    private ArrayList<AuctionTrade> auctionTrades;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Sets the activity-wide static flag on every call, including calls that reuse the cached
        // view.
        MainActivity.isMinorPageOpened = true;

        // The view and everything under it are built once and kept in fields, so a later
        // onCreateView returns the same view, adapter and data.
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_listview_auction, container, false);
            listView = (ListView) view.findViewById(R.id.listView);
            listView.setBackgroundColor(Color.WHITE);
            emptyViewText = (TextView) view.findViewById(R.id.emptyViewText);
            // The empty view appears when the adapter has no rows. Its image and text are set
            // later, by the empty-result branch or the error path.
            listView.setEmptyView(view.findViewById(R.id.emptyView));
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_list);
            refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);

            auctionTrades = new ArrayList<>();
            // The adapter gets the list itself, so adding to or clearing auctionTrades plus
            // notifyDataSetChanged is how rows change.
            adapter = new AuctionTradeListViewAdapter(getActivity(), auctionTrades);
            listView.setAdapter(adapter);
            listView.setSelector(R.drawable.selector_list_view_layout);
            listView.setDividerHeight(0);

            LinearLayout linearLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Set on every onCreateView, outside the build-once block, so the listener is attached
        // even when the cached view is reused.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // retrieve clears the list as well, so this clear is repeated there.
                auctionTrades.clear();
                retrieve();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // Every resume shows the dialog and reloads the whole list. The dialog is hidden again in
        // retrieve's callbacks or in onPause.
        Utilities.showProgressDialog(getContext(), "Загрузка торгов...");

        auctionTrades.clear();
        retrieve();
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            // Hides the dialog when the page is left before the request answers. Any exception it
            // throws is only printed, so super.onPause still runs.
            Utilities.hideProgressDialog(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The adapter lives as long as this fragment, so its countdown thread ends here. There is
        // no adapter if the view was never made.
        if (adapter != null) {
            adapter.stopUpdateTimer();
        }
        super.onDestroy();
    }

    private void retrieve(){
        // Clearing and notifying before the request blanks the list on screen while the new data
        // loads.
        auctionTrades.clear();
        adapter.notifyDataSetChanged();

        // Sets up the networking library with the client from Utilities.getOkHttpClient. This runs
        // on every load.
        AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());

        // Expects a JSON array, one object per active auction, each with a nested "Item" object.
        AndroidNetworking.get(Utilities.CURRENT_SERVICES + "/auction/active")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Hiding can throw, for example once the fragment is gone. That is
                            // caught here so the list is still filled.
                            Utilities.hideProgressDialog(getContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Cleared again so only this response's entries are shown, whatever
                            // was added since retrieve began.
                            auctionTrades.clear();

                            for (int i = 0; i < response.length(); i++) {
                                // a malformed entry here aborts the whole list
                                JSONObject jsonObject = response.getJSONObject(i);
                                JSONObject item = jsonObject.getJSONObject("Item");
                                String itemForDetail = jsonObject.getString("Item");

                                try {
                                    // for auction
                                    int auctionId = 0;
                                    // A missing key leaves the default 0 or null. A key that is
                                    // present but of the wrong type throws, and the catch at the
                                    // end of this entry drops only that entry.
                                    if (jsonObject.has("Id")){
                                        auctionId = jsonObject.getInt("Id");
                                    }

                                    String auctionName = null;
                                    if (jsonObject.has("Name")){
                                        auctionName = jsonObject.getString("Name");
                                    }

                                    int startPrice = 0;
                                    if (jsonObject.has("StartPrice")) {
                                        startPrice = jsonObject.getInt("StartPrice");
                                    }

                                    int betAmountStep = 0;
                                    if (jsonObject.has("BetAmountStep")) {
                                        betAmountStep = jsonObject.getInt("BetAmountStep");
                                    }

                                    long expires = 0;
                                    if (jsonObject.has("Expires")) {
                                        expires = jsonObject.getLong("Expires");
                                    }

                                    long starts = 0;
                                    if (jsonObject.has("Starts")) {
                                        starts = jsonObject.getLong("Starts");
                                    }

                                    // for item
                                    int itemId = 0;
                                    if (item.has("Id")) {
                                        itemId = item.getInt("Id");
                                    }

                                    String itemName = null;
                                    if (item.has("Name")) {
                                        itemName = item.getString("Name");
                                    }

                                    String itemImg = null;
                                    if (item.has("Img")) {
                                        itemImg = item.getString("Img");
                                    }

                                    String itemDescr = null;
                                    if (item.has("Descr")) {
                                        itemDescr = item.getString("Descr");
                                    }

                                    int itemMerchant = 0;
                                    if (item.has("Merchant")) {
                                        itemMerchant = item.getInt("Merchant");
                                    }

                                    Date dateExpire = new Date(expires);
                                    SimpleDateFormat dateFinFormatted = new SimpleDateFormat("dd MMM, yyyy в HH:mm");
                                    String dateFin = dateFinFormatted.format(dateExpire);

                                    String auctionCount = "0";
                                    String finalExpires1 = String.valueOf(expires);

                                    // The bet count starts as "0" and the start price goes in
                                    // twice, once as text and once as an int. expires is passed as
                                    // its raw number in text, e.g. 1700000000000 becomes
                                    // "1700000000000".
                                    final AuctionTrade trade = new AuctionTrade(auctionId, auctionName, itemName, auctionCount, finalExpires1, String.valueOf(startPrice), itemImg, itemDescr, startPrice);
                                    // The trade is added before its bet count is known, so its row
                                    // first shows "0".
                                    auctionTrades.add(trade);


                                    // One extra GET per trade. These answers can come back in any
                                    // order, and each writes only to its own trade through the
                                    // final reference.
                                    final String url1 = Utilities.CURRENT_SERVICES + "/auction/betCount?auctionId=" + auctionId;
                                    AndroidNetworking.get(url1)
                                            .build()
                                            .getAsJSONObject(new JSONObjectRequestListener() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    try {
                                                        int count = 0;
                                                        // With no "BetCount" key the count stays 0 and the
                                                        // row shows "0".
                                                        if (response.has("BetCount")) {
                                                            count = response.getInt("BetCount");
                                                        }

                                                        trade.setAuctionCount(String.valueOf(count));
                                                        // Each bet-count answer triggers a full list redraw.
                                                        adapter.notifyDataSetChanged();

                                                    }catch (JSONException je){
                                                        Log.e(TRADE_CHECK, je.getLocalizedMessage(), je);
                                                    }
                                                }

                                                @Override
                                                public void onError(ANError anError) {
                                                    Log.e("Error json object:", String.valueOf(anError));
                                                }
                                            });

                                } catch (Exception e) {
                                }
                            }

                            // Redraws once with every parsed trade. Bet counts arrive later
                            // through the per-trade requests.
                            adapter.notifyDataSetChanged();

                            // Only an empty result sets the empty view's image and text. A
                            // non-empty result leaves them as they were, and they are hidden
                            // anyway while rows exist.
                            if (auctionTrades.size() == 0) {
                                ((ImageView) view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_notification_empty_list);
                                ((TextView) view.findViewById(R.id.emptyViewText)).setText("На данный момент торги еще не начались...");
                            }
                        } catch (JSONException jsonException) {
                            Log.e(TRADE_CHECK, jsonException.getLocalizedMessage(), jsonException);
                        }

                        // Outside the try, so the refresh spinner stops even when parsing failed.
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(final ANError anError) {
                        // A detached fragment has no activity, so the error is dropped without
                        // touching views.
                        if (getActivity() == null) {
                            return;
                        }
                        // The dialog, the empty view and the spinner are all updated inside this
                        // Runnable on the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Utilities.hideProgressDialog(getContext());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                ((ImageView) view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_something_went_wrong);
                                ((TextView) view.findViewById(R.id.emptyViewText)).setText(R.string.common_something_went_wrong_list);
                                // The error image and text are shown through the empty view,
                                // because the list was cleared when retrieve began.
                                refreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
    }
}
