/*
 * Robolectric tests of the taxi screens, driven through MainActivity against the replacement
 * server. Before each test, logIn stores the seeded session, starts MainActivity and grants
 * location access. PointGeocoder replaces reverse geocoding so every address is predictable text
 * built from its coordinates. The tests run in name order, and the later expectations depend on
 * it. orderCardShowsItsStatusAndCancelsIt removes order 501 before placesANewOrderFromTheMap, so
 * the new order's list has four rows: "Текущие", the new id, "Прошлые" and "502". The helpers read
 * list rows, fetch the map object and run the address lookups by hand.
 */
package lpm.kz.kopilka;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static lpm.kz.kopilka.AppHost.follow;
import static lpm.kz.kopilka.AppHost.text;
import static lpm.kz.kopilka.AppHost.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.taxi.activities.AdditionalInformationActivity;
import lpm.kz.kopilka.taxi.activities.MakeOrderActivity;
import lpm.kz.kopilka.taxi.activities.MapActivity;
import lpm.kz.kopilka.taxi.activities.SearchAddressActivity;
import lpm.kz.kopilka.taxi.activities.SelectFavoriteAddressActivity;
import lpm.kz.kopilka.taxi.fragments.FinishedOrderFragment;
import lpm.kz.kopilka.taxi.fragments.OrderFragment;
import lpm.kz.kopilka.taxi.fragments.OrdersListFragment;
import lpm.kz.kopilka.taxi.objects.Coords;
import lpm.kz.kopilka.taxi.objects.Order;
import lpm.kz.kopilka.taxi.objects.Tariff;
import lpm.kz.kopilka.taxi.services.FetchAddressIntentService;
import lpm.kz.kopilka.taxi.utilities.DBTaxi;

/**
 * The taxi screens against the replacement server's taxi API (stubs/stubserver/taxi.json). Runs in
 * name order: order 501 is cancelled before a new order is placed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaxiTest.PointGeocoder.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaxiTest {

    /** The host's reverse geocoding: a point's address is its rounded coordinates in Almaty. */
    @Implements(Geocoder.class)
    public static class PointGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int maxResults) {
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, String.format(Locale.ROOT, "%.4f %.4f", lat, lon));
            a.setAddressLine(1, "Алматы");
            return asList(a);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so that placesANewOrderFromTheMap can pause and resume MainActivity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void logIn() {
        AppHost.server();
        // The session is stored before MainActivity is built, so it starts logged in.
        AppHost.storeSession(AppHost.SEED_SESSION, AppHost.SEED_PHONE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = AppHost.loaded(controller.get());
        // The map screens opened later need the fine-location permission and an enabled GPS
        // provider. Both are set after MainActivity is up and before any map opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void listsCurrentAndFinishedOrdersInTheirSections() throws Exception {
        OrdersListFragment list = openTaxi();
        assertEquals("Такси", text(main, R.id.textViewTitle));
        // Order 503 was refused (state 5) and 504 is another client's.
        assertEquals(asList("Текущие", "501", "Прошлые", "502"), items(list));
        assertTrue(AppHost.texts(list.getView()).contains("проспект Абая, дом 10"));
        List<String> tariffs = new ArrayList<>();
        // The tariff and wish tables in DBTaxi are already filled by the time the orders list
        // shows.
        for (Tariff t : DBTaxi.getInstance(main).getAllTariffs()) {
            tariffs.add(t.getName());
        }
        assertEquals(asList("Эконом", "Комфорт"), tariffs);
        assertEquals("Багаж", DBTaxi.getInstance(main).getWish(2).getName());

        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) AppHost.field(swipe, "mListener")).onRefresh();
        // The spinner stops when the reload ends. Getting the same rows again shows that the
        // reload replaces the list rather than adding to it.
        waitUntil("the refresh", () -> !swipe.isRefreshing());
        assertEquals(asList("Текущие", "501", "Прошлые", "502"), items(list));
    }

    @Test
    public void mapShowsCrewsAndPicksAPointBySearchOrFromFavourites() throws Exception {
        OrdersListFragment list = openTaxi();
        // Added before the map opens so the favourites screen later lists exactly this one
        // address, 43.253 76.91, shown as "43.2530 76.9100".
        DBTaxi.getInstance(main).addAddress(new lpm.kz.kopilka.taxi.objects.Address("улица Толе би", null, null, null, new Coords(43.253, 76.91)));
        list.getView().findViewById(R.id.buttonMakeNewOrder).performClick();
        MapActivity map = follow(main, MapActivity.class);
        GoogleMap googleMap = map(map);
        // The server supplies three crews, and each gets a marker once the map is ready.
        waitUntil("the crews", () -> googleMap.getMarkers().size() == 3);
        assertEquals(43.2371, googleMap.getMarkers().get(0).getPosition().latitude, 1e-4);
        // The first point the map looks up is 43.2364 76.9167. The same start point appears in the
        // order test.
        assertEquals("43.2364 76.9167, Алматы", geocode(map));

        map.findViewById(R.id.imageViewSearch).performClick();
        // The started intent is kept so the search result can be fed back with receiveResult,
        // which matches it to the map's request.
        Intent searchIntent = shadowOf(map).peekNextStartedActivity();
        SearchAddressActivity search = follow(map, SearchAddressActivity.class);
        AppHost.idleFor(10);
        // Passing true submits the query as if the search key were pressed.
        AppHost.find(search.getWindow().getDecorView(), SearchView.class).setQuery("аба", true);
        ListView found = search.findViewById(R.id.listView);
        // "улица Абая (Алатау)" has no coordinates and houses were not asked for.
        waitUntil("the addresses", () -> found.getCount() == 2);
        assertEquals("ТРЦ Абай Плаза", ((lpm.kz.kopilka.taxi.objects.Address) found.getItemAtPosition(1)).getStreet());
        // Choosing row 0 sets the search screen's result. The next line hands that result to the
        // map as the system would, and the map then looks up the new point.
        found.performItemClick(null, 0, 0);
        shadowOf(map).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("43.2402 76.9050, Алматы", geocode(map));

        map.findViewById(R.id.imageViewFavorite).performClick();
        // Same pattern as the search: keep the request intent, pick a row, then deliver the
        // result.
        Intent favouritesIntent = shadowOf(map).peekNextStartedActivity();
        SelectFavoriteAddressActivity favourites = follow(map, SelectFavoriteAddressActivity.class);
        ListView saved = favourites.findViewById(R.id.listView);
        assertEquals(1, saved.getCount());
        saved.performItemClick(null, 0, 0);
        shadowOf(map).receiveResult(favouritesIntent, Activity.RESULT_OK, shadowOf(favourites).getResultIntent());
        // This is the favourite added above, with its coordinates rounded to four places by
        // PointGeocoder.
        assertEquals("43.2530 76.9100, Алматы", geocode(map));
    }

    @Test
    public void placesANewOrderFromTheMap() throws Exception {
        OrdersListFragment list = openTaxi();
        list.getView().findViewById(R.id.buttonMakeNewOrder).performClick();
        MapActivity source = follow(main, MapActivity.class);
        // The pickup address must be looked up before confirming, so that the details screen gets
        // it.
        geocode(source);
        source.findViewById(R.id.imageViewConfirm).performClick();
        AdditionalInformationActivity details = follow(source, AdditionalInformationActivity.class);
        ((EditText) details.findViewById(R.id.editTextHome)).setText("12");
        ((EditText) details.findViewById(R.id.editTextPorch)).setText("3");
        ((EditText) details.findViewById(R.id.editTextAdditionalInformation)).setText("У шлагбаума");
        details.findViewById(R.id.imageViewConfirm).performClick();
        MakeOrderActivity make = follow(details, MakeOrderActivity.class);
        // The house and porch are appended to the looked-up address. The free-text note is not
        // part of this line.
        assertEquals("43.2364 76.9167, Алматы, дом 12, подъезд 3", text(make, R.id.textViewFrom));

        // The destination is picked with another MapActivity opened for a result. It needs its own
        // lookup before confirming.
        make.findViewById(R.id.relativeLayoutDestination).performClick();
        Intent destinationIntent = shadowOf(make).peekNextStartedActivity();
        MapActivity destination = follow(make, MapActivity.class);
        geocode(destination);
        destination.findViewById(R.id.imageViewConfirm).performClick();
        shadowOf(make).receiveResult(destinationIntent, Activity.RESULT_OK, shadowOf(destination).getResultIntent());
        // The destination has no house or porch, so it is just the looked-up address.
        assertEquals("43.2364 76.9167, Алматы", text(make, R.id.textViewDestination));

        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow is used so the chosen time is always in the future.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        make.findViewById(R.id.relativeLayoutTime).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, which is also what DatePickerDialog.updateDate expects.
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(10);
        // The time picker only appears after the date is confirmed and the looper has run.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected source time is a four-digit year, a two-digit month and day, then 093000
        // for 9:30:00. %tm gives a one-based month, unlike Calendar.MONTH.
        String when = String.format(Locale.ROOT, "%1$tY%1$tm%1$td093000", tomorrow);

        make.findViewById(R.id.relativeLayoutTariff).performClick();
        MaterialDialog tariffs = (MaterialDialog) ShadowDialog.getLatestDialog();
        AppHost.idleFor(10);
        ((android.view.View) AppHost.withText(tariffs.getView(), "Комфорт").getParent()).performClick();
        tariffs.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Комфорт", text(make, R.id.textViewTariff));

        make.findViewById(R.id.imageViewConfirm).performClick();
        // MakeOrderActivity finishes only after the order is sent, so waiting for that covers the
        // server round trip.
        waitUntil("the order", make::isFinishing);
        // Pausing and resuming MainActivity is what makes the orders list load again here.
        controller.pause().resume();
        // Four rows are expected because 501 was cancelled by the earlier test: "Текущие", the new
        // order, "Прошлые" and "502".
        waitUntil("the new order", () -> items(list).size() == 4);
        // Row 0 is the "Текущие" title, so row 1 is the new order.
        Order order = (Order) ((ListView) list.getView().findViewById(R.id.listViewOrders)).getItemAtPosition(1);
        assertEquals("43.2364 76.9167, Алматы, дом 12, подъезд 3", order.getSource());
        assertEquals("43.2364 76.9167, Алматы", order.getDestination());
        assertEquals(when, order.getSourceTime());
        // Tariff id 2 is "Комфорт", the tariff chosen above.
        assertEquals(2, order.getTariffId());
        // The stored latitude keeps full precision, even though the address text rounds it to
        // 43.2364.
        assertEquals(43.236385, order.getSourceLat(), 1e-6);
    }

    @Test
    public void orderCardShowsItsStatusAndCancelsIt() throws Exception {
        OrdersListFragment list = openTaxi();
        ListView orders = list.getView().findViewById(R.id.listViewOrders);
        // Row 0 is the "Текущие" title, so row 1 opens order 501.
        orders.performItemClick(null, 1, 1);
        OrderFragment card = AppHost.screen(main, OrderFragment.class);
        // Order 501 has no destination, so that field is empty.
        assertEquals(asList("501", "Заказ принят", "проспект Абая, дом 10", "", "Эконом"),
                asList(text(card.getView(), R.id.textViewId), text(card.getView(), R.id.text), text(card.getView(), R.id.textViewFrom),
                        text(card.getView(), R.id.textViewDestination), text(card.getView(), R.id.textViewTariff)));
        // The countdown shows four colon-separated fields, with the third below 05 right after
        // opening.
        assertTrue(text(card.getView(), R.id.textViewTimeLeft).matches("00:00:0[0-4]:\\d\\d"));

        // A reference is kept because the card's view is gone once the card closes.
        TextView timeLeft = card.getView().findViewById(R.id.textViewTimeLeft);
        card.getView().findViewById(R.id.buttonDeleteOrder).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.screen(main, OrdersListFragment.class);
        // With no current orders left, the "Текущие" title is dropped as well.
        waitUntil("the list without 501", () -> items(list).equals(asList("Прошлые", "502")));
        // The card's countdown stops with the card.
        String left = timeLeft.getText().toString();
        // Six minutes of looper time is enough for a running countdown to change its text.
        AppHost.idleFor(6 * 60000);
        assertEquals(left, timeLeft.getText().toString());

        // Row 0 is now the "Прошлые" title, so row 1 is order 502.
        orders.performItemClick(null, 1, 1);
        FinishedOrderFragment finished = AppHost.screen(main, FinishedOrderFragment.class);
        assertEquals(asList("502", "Заказ выполнен", "ТРЦ Абай Плаза", "Комфорт"), asList(text(finished.getView(), R.id.textViewId),
                text(finished.getView(), R.id.text), text(finished.getView(), R.id.textViewDestination), text(finished.getView(), R.id.textViewTariff)));
    }

    @Test
    public void refusesARequestWithAWrongSignature() throws Exception {
        // This calls the server directly, bypassing the app, with a signature that does not match
        // the request.
        HttpURLConnection http = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "/common_api/1.0/get_tariffs_list?").openConnection();
        http.setRequestProperty("Signature", "0123456789abcdef0123456789abcdef");
        // getInputStream throws for an HTTP error status, so reaching the body shows that the
        // refusal is an ordinary reply. The refusal is reported as code 1 in the JSON body.
        try (InputStream in = http.getInputStream()) {
            assertEquals(1, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("code"));
        }
    }

    /** Opens the taxi row of the drawer and waits for the orders list. */
    private OrdersListFragment openTaxi() {
        OrdersListFragment list = (OrdersListFragment) AppHost.drawer(main, "Такси");
        // The list is loaded once the "Прошлые" title appears. That title is present in every
        // expected state.
        waitUntil("the orders", () -> items(list).contains("Прошлые"));
        return list;
    }

    /** The list's rows: section titles, and orders by id. */
    private static List<String> items(OrdersListFragment list) {
        Adapter adapter = ((ListView) list.getView().findViewById(R.id.listViewOrders)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Rows that are not orders are cast to String; a row of any other type would throw
            // ClassCastException.
            out.add(item instanceof Order ? String.valueOf(((Order) item).getId()) : (String) item);
        }
        return out;
    }

    private static GoogleMap map(MapActivity activity) {
        // A one-element array holds the map because the lambda can only capture effectively final
        // locals. The array stays null if the callback has not run after idling.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppHost.idleFor(10);
        return map[0];
    }

    /** Runs the address lookups the map screen asked for, as the system would, and gives the address shown. */
    private static String geocode(MapActivity map) {
        AppHost.idleFor(10);
        // Robolectric records started services but does not run them. Each recorded
        // FetchAddressIntentService intent is therefore handled here in turn, until
        // getNextStartedService returns null.
        for (Intent i = shadowOf(map).getNextStartedService(); i != null; i = shadowOf(map).getNextStartedService()) {
            Robolectric.buildIntentService(FetchAddressIntentService.class, i).create().handleIntent();
        }
        // Idling again lets the results posted back by the service reach the map screen.
        AppHost.idleFor(10);
        return text(map, R.id.textViewLocation);
    }
}
