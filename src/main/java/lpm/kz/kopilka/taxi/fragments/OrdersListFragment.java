/*
 * Shows the user's taxi orders in a pull-to-refresh list, with a current-orders heading and a
 * past-orders heading, and opens a detail screen for a tapped order or the map screen for a new
 * one. Four TaxiRequest callbacks share the fragment's fields: two refill the tariff and wish
 * tables in DBTaxi, and two append orders to the list behind the adapter. Each callback sets its
 * own got flag, and the spinner stops and NEED_REFRESH clears only once all four flags are true. A
 * finished-orders response that arrives first is parked until current orders are in, so the past
 * section goes below the current one. Errors only stop the spinner.
 */
package lpm.kz.kopilka.taxi.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.fragments.KFragment;
import lpm.kz.kopilka.taxi.activities.MapActivity;
import lpm.kz.kopilka.taxi.adapters.OrdersListViewAdapter;
import lpm.kz.kopilka.taxi.objects.Order;
import lpm.kz.kopilka.taxi.objects.Tariff;
import lpm.kz.kopilka.taxi.objects.Wish;
import lpm.kz.kopilka.taxi.utilities.Common;
import lpm.kz.kopilka.taxi.utilities.DBTaxi;
import lpm.kz.kopilka.taxi.utilities.TaxiRequest;
import lpm.kz.kopilka.utilities.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersListFragment extends KFragment{

    private SwipeRefreshLayout swipeRefreshLayout;
    private View view;
    private String cellPhone;

    /**
     * Success flags, one per request. The tariff and wish flags are never reset after they are
     * set, so those lists are fetched again only while still missing; refreshList resets the two
     * order flags.
     */
    private boolean gotTariffs = false;
    private boolean gotWishes = false;
    private boolean gotCurrentOrders = false;
    private boolean gotFinishedOrders = false;

    /**
     * Static, so it is shared by every instance of this fragment. It starts true, which makes the
     * first onResume load orders, and it becomes false after all four requests have succeeded.
     */
    public static boolean NEED_REFRESH = true;

    private DBTaxi dbTaxi;
    private OrdersListViewAdapter adapter;
    private ArrayList<Object> arrayList;
    private Handler handler = new Handler();
    /**
     * Holds a successful finished-orders response that came back before current orders were added.
     * getCurrentOrders replays it, and refreshList drops it.
     */
    private JSONObject pendingFinishedOrders;

    /**
     * On a success code, this empties the tariffs table and then inserts every entry of
     * data.tariffs, so the table holds only the latest server list. A response with no code or
     * another code changes nothing, and the flag stays false.
     */
    private TaxiRequest getTariffsList = new TaxiRequest(TaxiRequest.GET, "get_tariffs_list") {
        @Override
        public void onResponse(JSONObject jsonObject) throws JSONException, UnsupportedEncodingException {
            if (jsonObject.has("code")) {
                if (jsonObject.getInt("code") == TaxiRequest.CODE_SUCCESS) {
                    JSONArray tariffs = jsonObject.getJSONObject("data").getJSONArray("tariffs");
                    dbTaxi.clearTariffsTable();
                    for (int i = 0; i < tariffs.length(); ++i) {
                        Tariff tariff = new Tariff(tariffs.getJSONObject(i));
                        dbTaxi.addTariff(tariff);
                    }
                    gotTariffs = true;
                    if (gotCurrentOrders && gotFinishedOrders && gotWishes) {
                        swipeRefreshLayout.setRefreshing(false);
                        NEED_REFRESH = false;
                    }
                }
            }
        }

        @Override
        public void onError(String errorText) {
            // Posted to the handler, which was created on the thread that constructed the
            // fragment, so the spinner is changed on that thread rather than in the request
            // callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    };

    /**
     * Same pattern as the tariffs request, but it rebuilds the wishes table from
     * data.order_params.
     */
    private TaxiRequest getWishesList = new TaxiRequest(TaxiRequest.GET, "get_order_params_list") {
        @Override
        public void onResponse(JSONObject jsonObject) throws JSONException, UnsupportedEncodingException {
            if (jsonObject.has("code")) {
                if (jsonObject.getInt("code") == TaxiRequest.CODE_SUCCESS) {
                    JSONArray wishes = jsonObject.getJSONObject("data").getJSONArray("order_params");
                    dbTaxi.clearWishesTable();
                    for (int i = 0; i < wishes.length(); ++i) {
                        Wish wish = new Wish(wishes.getJSONObject(i));
                        dbTaxi.addWish(wish);
                    }
                    gotWishes = true;
                    if (gotCurrentOrders && gotFinishedOrders && gotTariffs) {
                        swipeRefreshLayout.setRefreshing(false);
                        NEED_REFRESH = false;
                    }
                }
            }
        }
        @Override
        public void onError(String errorText) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    };

    private TaxiRequest getCurrentOrders = new TaxiRequest(TaxiRequest.GET, "get_current_orders") {
        @Override
        public void onResponse(JSONObject jsonObject) throws JSONException, UnsupportedEncodingException {
            if (jsonObject.has("code")) {
                if (jsonObject.getInt("code") == TaxiRequest.CODE_SUCCESS) {
                    JSONArray orders = jsonObject.getJSONObject("data").getJSONArray("orders");
                    // The first pass only checks whether any order survives the CLIENT_REFUSED
                    // filter. For example, if both of two returned orders are refused, no heading
                    // is added and no rows follow.
                    boolean gotValid = false;
                    for (int i = 0; i < orders.length(); i++) {
                        if (new Order(orders.getJSONObject(i)).getStateId() != Order.CLIENT_REFUSED)
                            gotValid = true;
                    }
                    if (orders.length() > 0 && gotValid) {
                        arrayList.add("Текущие");
                        // Called right after each heading is appended; refreshList pairs it with
                        // clearSeparators before rebuilding the list.
                        adapter.notifyThatSeparatorItemWasAdded();
                    }
                    for (int i = 0; i < orders.length(); i++) {
                        Order order = new Order(orders.getJSONObject(i));
                        if (order.getStateId() != Order.CLIENT_REFUSED) {
                            arrayList.add(order);
                        }
                    }
                    gotCurrentOrders = true;
                    if (gotFinishedOrders && gotWishes && gotTariffs) {
                        swipeRefreshLayout.setRefreshing(false);
                        NEED_REFRESH = false;
                    }
                    adapter.notifyDataSetChanged();
                    // Now that current orders are in the list, an early finished-orders response
                    // is processed. The field is cleared before the call so that the response is
                    // replayed only once.
                    if (pendingFinishedOrders != null) {
                        JSONObject pending = pendingFinishedOrders;
                        pendingFinishedOrders = null;
                        getFinishedOrders.onResponse(pending);
                    }
                }
            }
        }

        @Override
        public void onError(String errorText) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    };

    private TaxiRequest getFinishedOrders = new TaxiRequest(TaxiRequest.GET, "get_finished_orders") {
        @Override
        public void onResponse(JSONObject jsonObject) throws JSONException, UnsupportedEncodingException {
            if (jsonObject.has("code")) {
                if (jsonObject.getInt("code") == TaxiRequest.CODE_SUCCESS) {
                    // Current orders are not in yet, so this response is parked and handled later
                    // by getCurrentOrders.
                    if (!gotCurrentOrders) {
                        pendingFinishedOrders = jsonObject;
                        return;
                    }
                    JSONArray orders = jsonObject.getJSONObject("data").getJSONArray("orders");
                    //validity check
                    boolean gotValid = false;
                    for (int i = 0; i < orders.length(); i++) {
                        if (new Order(orders.getJSONObject(i)).getStateId() != Order.CLIENT_REFUSED) {
                            gotValid = true;
                        }
                    }
                    if (orders.length() > 0 && gotValid) {
                        // The past-orders heading goes after every current row, because this code
                        // runs only once gotCurrentOrders is true.
                        arrayList.add("Прошлые");
                        adapter.notifyThatSeparatorItemWasAdded();
                    }
                    for (int i = 0; i < orders.length(); i++) {
                        Order order = new Order(orders.getJSONObject(i));
                        if (order.getStateId() != Order.CLIENT_REFUSED)
                            arrayList.add(order);
                    }
                    gotFinishedOrders = true;
                    if (gotCurrentOrders && gotWishes && gotTariffs) {
                        swipeRefreshLayout.setRefreshing(false);
                        NEED_REFRESH = false;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onError(String errorText) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and then reused when the fragment is shown again, for example on
        // return from the back stack. The adapter, the listeners and the got flags therefore
        // survive, and the first fetch of tariffs and wishes happens only here.
        if (view == null) {
            view = inflater.inflate(R.layout.taxi_fragment_orders_list, container, false);

            dbTaxi = DBTaxi.getInstance(getActivity());
            cellPhone = Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE", getActivity());

            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A swipe retries tariffs and wishes only if they have not yet succeeded, but
                    // it always reloads both order lists.
                    swipeRefreshLayout.setRefreshing(true);
                    if (!gotTariffs)
                        getTariffsList.execute(new HashMap<String, Object>(), null);
                    if (!gotWishes)
                        getWishesList.execute(new HashMap<String, Object>(), null);
                    refreshList();
                }
            });
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);

            ListView ordersListView = (ListView)view.findViewById(R.id.listViewOrders);
            // This list is shared with the adapter. The request callbacks append to it and
            // refreshList clears it, so it must be the same instance the adapter was given.
            arrayList = new ArrayList<>();
            adapter = new OrdersListViewAdapter(getActivity(), arrayList);
            ordersListView.setAdapter(adapter);
            ordersListView.setSelector(R.drawable.selector_list_view_layout);
            ordersListView.setEmptyView(view.findViewById(R.id.emptyView));

            ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only order rows respond to a tap; a tap on a heading string does nothing.
                    if (parent.getAdapter().getItemViewType(position) == OrdersListViewAdapter.TYPE_ORDER) {
                        Bundle bundle = new Bundle();
                        Order order = (Order)(parent.getAdapter().getItem(position));
                        bundle.putSerializable("order", order);
                        Fragment fragment;
                        // An order with no finish time opens the editable order screen, and any
                        // other order opens the finished-order screen. The Order object goes along
                        // in the bundle.
                        if (order.getFinishTime() == null)
                            fragment = new OrderFragment();
                        else
                            fragment = new FinishedOrderFragment();
                        fragment.setArguments(bundle);
                        // The replacement is added to the back stack, so pressing Back returns to
                        // this fragment and its cached view.
                        getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragment).commit();
                    }
                }
            });

            getTariffsList.execute(new HashMap<String, Object>(), null);
            getWishesList.execute(new HashMap<String, Object>(), null);

            view.findViewById(R.id.buttonMakeNewOrder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // If GPS is off, a dialog lets the user either open the location settings or
                    // go on to the map anyway. If GPS is on, the map opens at once.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.taxi_fragment_gps_title)
                                .content(R.string.taxi_fragment_gps_content)
                                .positiveText(R.string.taxi_fragment_order_confirm_pos)
                                .negativeText(R.string.taxi_fragment_order_confirm_neg)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // The dialog is hidden before the map activity starts, and
                                        // the activity uses the same transition as the GPS-on
                                        // branch.
                                        dialog.hide();
                                        startActivity(new Intent(getActivity(), MapActivity.class));
                                        getActivity().overridePendingTransition(R.anim.enter_rtl, R.anim.exit_rtl);
                                    }
                                })
                                .show();
                    } else {
                        startActivity(new Intent(getActivity(), MapActivity.class));
                        getActivity().overridePendingTransition(R.anim.enter_rtl, R.anim.exit_rtl);
                    }
                }
            });

        }
        return view;
    }

    private void refreshList() {
        // Only the two order flags are reset here. The tariff and wish results carry over, so
        // completion now waits only for the two order requests.
        gotCurrentOrders = gotFinishedOrders = false;
        // Dropped so that a response parked during an earlier load is not merged into the list
        // being rebuilt.
        pendingFinishedOrders = null;
        arrayList.clear();
        // The heading bookkeeping in the adapter is cleared along with the list, since both
        // headings will be added again.
        adapter.clearSeparators();

        // Each request gets its own params map. The finished-orders request also sends a fixed
        // start value and the current time, encoded by Common.encodeDate, as its range.
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", cellPhone);
        getCurrentOrders.execute(params, null);

        params = new HashMap<>();
        params.put("phone", cellPhone);
        params.put("start_time", "20100101000000");
        params.put("finish_time", Common.encodeDate(System.currentTimeMillis()));
        getFinishedOrders.execute(params, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (NEED_REFRESH) {
            // setRefreshing is posted to the layout's queue rather than called directly, and the
            // list reload starts right away.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
            // On first display this runs after onCreateView, because NEED_REFRESH starts true.
            // Once the flag has been cleared, resuming does not reload, and the user must swipe to
            // refresh.
            refreshList();
        }
    }

}
