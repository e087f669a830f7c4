/*
 * Lets the user search addresses by street name and returns the tapped one to the calling
 * activity. Submitting a query in the toolbar SearchView shows a progress dialog and sends a
 * get_addresses_like request. On a success code the response callback refills the list that the
 * adapter and the request share, then hides the dialog. Tapping a row puts that Address in the
 * result intent under addressObject with RESULT_OK and finishes.
 */
package lpm.kz.kopilka.taxi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.taxi.adapters.AddressesListViewAdapter;
import lpm.kz.kopilka.taxi.objects.Address;
import lpm.kz.kopilka.taxi.utilities.TaxiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAddressActivity extends AppCompatActivity {

    private AddressesListViewAdapter adapter;
    private MaterialDialog progressDialog;
    private Handler handler = new Handler();
    private ArrayList<Address> arrayList;
    /**
     * One request object serves every search. Its callbacks read arrayList, adapter and
     * progressDialog, which are set up in onCreate before the menu can send a query.
     */
    private TaxiRequest getAddresses = new TaxiRequest(TaxiRequest.GET, "get_addresses_like") {

        @Override
        public void onResponse(JSONObject response)
                throws JSONException, UnsupportedEncodingException {

            if (response.has("code") && response.getInt("code") == TaxiRequest.CODE_SUCCESS) {
                // Cleared before filling so each successful search replaces the earlier results
                // instead of adding to them. A response with any other code leaves the list and
                // the dialog as they were.
                arrayList.clear();
                JSONArray addresses = response.getJSONObject("data").getJSONArray("addresses");
                for (int i = 0; i < addresses.length(); i++) {
                    Address address = new Address(addresses.getJSONObject(i));
                    // An address is kept only when it has coordinates and both latitude and
                    // longitude are non-zero; a zero in either drops it.
                    if (address.getCoords() != null && address.getCoords().getLat() != 0 && address.getCoords().getLon() != 0) {
                        arrayList.add(address);
                    }
                }
                // The adapter reads this same list instance, so it has to be told once the
                // contents change.
                adapter.notifyDataSetChanged();
                progressDialog.hide();
            }

        }

        @Override
        public void onError(String error) {
            // Posted to the handler built with this activity, so the hide runs on the thread that
            // created that handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                }
            });
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_activity_search_address);

        // getSupportActionBar can return null. The NullPointerException is caught and logged so
        // the screen still opens, only without the up arrow.
        try {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        // Created before the adapter and never replaced, because the adapter and the request
        // callback both work on this one list.
        arrayList = new ArrayList<Address>();
        adapter = new AddressesListViewAdapter(this, arrayList, R.layout.taxi_search_address_list_item);

        listView.setAdapter(adapter);
        listView.setSelector(R.drawable.selector_list_view_layout);
        listView.setEmptyView(findViewById(R.id.emptyView));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent resultExitIntent = new Intent();
                // The caller reads the chosen Address from the addressObject extra. setResult has
                // to come before finish for the result to be delivered.
                resultExitIntent.putExtra("addressObject", adapter.getItem(position));
                setResult(RESULT_OK, resultExitIntent);
                finish();
            }
        });

        // Built once and reused for every search. It cannot be cancelled, so it stays up until a
        // response or an error hides it, or onDestroy dismisses it.
        progressDialog = new MaterialDialog.Builder(this)
                .cancelable(false)
                .content(getResources().getString(R.string.taxi_activity_make_order_progress))
                .progress(true, 0)
                .build();

    }

    @Override
    public void finish() {
        super.finish();
        // Both finish paths here, the row tap and the home button, get the same exit animation.
        overridePendingTransition(0, R.anim.exit_utd);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Shown before the request starts. Only the request callbacks or onDestroy take it
                // down.
                progressDialog.show();

                HashMap<String, Object> parameters = new HashMap<String, Object>();
                // All values go as strings. Streets and points are requested and houses are not,
                // with at most 20 addresses, and the query itself is sent as the street.
                parameters.put("get_streets", "true");
                parameters.put("get_points", "true");
                parameters.put("get_houses", "false");
                parameters.put("max_addresses_count", "20");
                parameters.put("street", query);

                getAddresses.execute(parameters, null);

                // Returning false leaves the SearchView to do its own default submit handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone sends nothing; a search runs only on submit.
                return false;
            }

        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without setting a result, so the caller gets
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Uses dismiss rather than hide here so the dialog's window does not outlive the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

}
