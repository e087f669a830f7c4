/*
 * Loads the saved addresses from DBTaxi once in onCreate and closes the connection right after. It
 * shows them in a ListView, with an empty view when there are none. A row tap returns the item as
 * the result and finishes. Every way out goes through the overridden finish, so the exit animation
 * always plays.
 */
package lpm.kz.kopilka.taxi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.taxi.adapters.AddressesListViewAdapter;
import lpm.kz.kopilka.taxi.utilities.DBTaxi;

/**
 * Lists the addresses saved in DBTaxi and returns the picked Address with RESULT_OK under the
 * "addressObject" extra, as SearchAddressActivity does.
 */
public class SelectFavoriteAddressActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_activity_select_favorite_address);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // This is not null because the toolbar was installed on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DBTaxi dbTaxi = DBTaxi.getInstance(this);
        // getAllAddresses runs before closeConnection, and the adapter keeps what it returned. The
        // list is not reloaded while the screen stays open.
        final AddressesListViewAdapter adapter = new AddressesListViewAdapter(this, dbTaxi.getAllAddresses(),
                R.layout.taxi_search_address_list_item);
        dbTaxi.closeConnection();

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.emptyView));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent resultExitIntent = new Intent();
                resultExitIntent.putExtra("addressObject", adapter.getItem(position));
                setResult(RESULT_OK, resultExitIntent);
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // An enter animation of 0 means the returning screen appears without one, while exit_utd
        // animates this screen out. Row taps, Up and the default Back handling all reach finish.
        overridePendingTransition(0, R.anim.exit_utd);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes without setResult, so the caller receives RESULT_CANCELED and no extra.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
