/*
 * Builds a taxi order from the pickup data passed in and posts it to the "create_order" endpoint.
 * The user can add a destination from MapActivity, a pickup time from date and time pickers, and a
 * tariff from a list read from DBTaxi. Every choice is written into the single Order field, and
 * the confirm handler turns it into request parameters, leaving out values that are not set. The
 * addresses are stored in the local database before the request is sent. On success the static
 * orders-list refresh flag is set and the screen closes; on error a toast appears and the screen
 * stays open.
 */
package lpm.kz.kopilka.taxi.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.taxi.fragments.OrdersListFragment;
import lpm.kz.kopilka.taxi.objects.Address;
import lpm.kz.kopilka.taxi.objects.Coords;
import lpm.kz.kopilka.taxi.objects.Order;
import lpm.kz.kopilka.taxi.objects.Tariff;
import lpm.kz.kopilka.taxi.utilities.Common;
import lpm.kz.kopilka.taxi.utilities.DBTaxi;
import lpm.kz.kopilka.taxi.utilities.TaxiRequest;
import lpm.kz.kopilka.utilities.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeOrderActivity extends AppCompatActivity {

    /**
     * Request code for the MapActivity launch; onActivityResult only accepts results that carry
     * this code.
     */
    private static final int REQUEST_CODE_GET_DESTINATION = 101;

    private TextView textViewDestination;
    private TextView textViewTime;
    private TextView textViewTariff;
    private DBTaxi dbTaxi;
    /**
     * The one order being built: the intent extras, the pickers and the map result write into it,
     * and the confirm handler reads it.
     */
    private Order order;
    private MaterialDialog progressDialog;
    private MaterialDialog materialDialogTariff;

    /**
     * Created along with the activity, so it posts to the thread that built the activity; onError
     * uses it to reach the dialog and show the toast.
     */
    private Handler handler = new Handler();
    private TaxiRequest postOrder = new TaxiRequest(TaxiRequest.POST, "create_order") {
        @Override
        public void onResponse(JSONObject jsonObject) throws JSONException, UnsupportedEncodingException {
            // Only a response whose "code" equals CODE_SUCCESS counts as a created order; any
            // other response is ignored here.
            if (jsonObject.has("code") && jsonObject.getInt("code") == TaxiRequest.CODE_SUCCESS) {
                progressDialog.hide();
                OrdersListFragment.NEED_REFRESH = true;
                MakeOrderActivity.this.finish();
            }
        }

        @Override
        public void onError(String message) {
            // The dialog and toast are handled through the handler so they run on the activity's
            // thread, whichever thread onError is called on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    Toast.makeText(MakeOrderActivity.this, MakeOrderActivity.this.getResources().getString(R.string.taxi_activity_make_order_error), Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_activity_make_order);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        dbTaxi = DBTaxi.getInstance(this);

        order = new Order();
        textViewDestination = (TextView) findViewById(R.id.textViewDestination);
        textViewTime = (TextView) findViewById(R.id.textViewTime);
        textViewTariff = (TextView) findViewById(R.id.textViewTariff);

        order.setPhone(Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE", this));
        order.setSource(getIntent().getStringExtra("source"));
        // The pickup time defaults to the moment the screen opens, in the form Common.encodeDate
        // produces, until the time picker replaces it.
        order.setSourceTime(Common.encodeDate(System.currentTimeMillis()));
        // A missing extra becomes 0.0, and a 0.0 coordinate is treated everywhere in this class as
        // not set.
        order.setSourceLat(getIntent().getDoubleExtra("source_lat", 0.0));
        order.setSourceLon(getIntent().getDoubleExtra("source_lon", 0.0));
        order.setComment(getIntent().getStringExtra("comment"));

        ((TextView) findViewById(R.id.textViewFrom)).setText(order.getSource());

        // Non-cancelable, so the wait cannot be dismissed by the user. It is hidden on success and on
        // error, and dismissed in onDestroy.
        progressDialog = new MaterialDialog.Builder(this)
                .cancelable(false)
                .content(getResources().getString(R.string.taxi_activity_make_order_progress))
                .progress(true, 0)
                .build();

        // Tariffs are read from the database once, here, so the list stays fixed for the life of
        // this screen.
        makeTariffPickerDialog();

        findViewById(R.id.imageViewConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the request starts; the response handlers hide it.
                progressDialog.show();
                // Phone, source time and source are always sent; each other key is added only when
                // set, so an order with no destination, comment or tariff and no pickup
                // coordinates sends just those three keys.
                HashMap<String, Object> params = new HashMap<>();
                params.put("phone", order.getPhone());
                params.put("source_time", order.getSourceTime());
                params.put("source", order.getSource());
                // A coordinate of exactly 0.0 counts as absent and is left out of the request.
                if (order.getSourceLat() != 0.0) params.put("source_lat", String.valueOf(order.getSourceLat()));
                if (order.getSourceLon() != 0.0) params.put("source_lon", String.valueOf(order.getSourceLon()));
                if (order.getDestinationLat() != 0.0) params.put("dest_lat", String.valueOf(order.getDestinationLat()));
                if (order.getDestinationLon() != 0.0) params.put("dest_lon", String.valueOf(order.getDestinationLon()));
                if (order.getDestination() != null && !order.getDestination().isEmpty()) params.put("dest", order.getDestination());
                if (order.getComment() != null && !order.getComment().isEmpty()) params.put("comment", order.getComment());
                // A tariff id of 0 means no tariff was chosen.
                if (order.getTariffId() != 0) params.put("tariff_id", String.valueOf(order.getTariffId()));
                // The addresses are stored before the request runs, whatever its outcome.
                saveAddressesToDB();
                postOrder.execute(params, null);
            }
        });

        findViewById(R.id.relativeLayoutDestination).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MakeOrderActivity.this, MapActivity.class);
                // The "forResult" flag makes MapActivity return the chosen point through
                // onActivityResult instead of opening AdditionalInformationActivity.
                intent.putExtra("forResult", true);
                startActivityForResult(intent, REQUEST_CODE_GET_DESTINATION);
            }
        });

        findViewById(R.id.relativeLayoutTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePickerDialog();
            }
        });

        findViewById(R.id.relativeLayoutTariff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                materialDialogTariff.show();
            }
        });

        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Records the pickup and the destination as Address entries through dbTaxi.addAddress.
     * Coordinates are attached only when both latitude and longitude are nonzero, so a point with
     * one zero coordinate is saved as street text only. The destination entry is added even when
     * none was chosen; it then has neither street nor coordinates.
     */
    private void saveAddressesToDB() {
        Address sourceAddress = new Address();
        sourceAddress.setStreet(order.getSource());
        if (order.getSourceLat() != 0.0 && order.getSourceLon() != 0.0) {
            sourceAddress.setCoords(new Coords(order.getSourceLat(), order.getSourceLon()));
        }
        dbTaxi.addAddress(sourceAddress);

        Address destAddress = new Address();
        if (order.getDestination() != null && !order.getDestination().isEmpty())
            destAddress.setStreet(order.getDestination());
        if (order.getDestinationLat() != 0.0 && order.getDestinationLon() != 0.0) {
            destAddress.setCoords(new Coords(order.getDestinationLat(), order.getDestinationLon()));
        }
        dbTaxi.addAddress(destAddress);
    }

    /**
     * Chains two dialogs: the time picker opens only from the date picker's callback, so the
     * order's time changes only after both are set, and cancelling either keeps the previous time.
     * Both start at the current date and time, and the time picker uses 24-hour mode.
     */
    private void showDateTimePickerDialog() {
        final Calendar c = Calendar.getInstance();
        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

                TimePickerDialog tpd = new TimePickerDialog(MakeOrderActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // DatePicker months count from 0, hence the +1. The result is a 14-digit
                        // yyyyMMddHHmmss string with the seconds fixed at 00; for example month 0,
                        // hour 9 and minute 5 appear as "01", "09" and "05" in their places.
                        String date = String.format("%4d%02d%02d%02d%02d00", year, monthOfYear + 1, dayOfMonth, hourOfDay, minute);
                        textViewTime.setText(Common.decodeDate(date));
                        // The raw string is stored in the order; only the label shows the decoded
                        // form.
                        order.setSourceTime(date);
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                tpd.show();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dpd.show();
    }

    /**
     * Builds the tariff dialog without showing it. Names and ids are filled from the same list in
     * the same loop, so position i in both refers to one tariff. A selection is copied into the
     * local tariff holder and reaches the order only when the positive button is pressed.
     */
    private void makeTariffPickerDialog() {
        final Tariff tariff = new Tariff();
        final List<Tariff> tariffs = dbTaxi.getAllTariffs();
        final List<CharSequence> tariffNames = new ArrayList<>();
        final int[] tariffIds = new int[tariffs.size()];
        for (int i = 0; i < tariffs.size(); i++) {
            tariffNames.add(tariffs.get(i).getName());
            tariffIds[i] = tariffs.get(i).getId();
        }
        // autoDismiss(false) keeps the dialog open on item taps and button presses, which is why
        // both button callbacks dismiss it themselves. alwaysCallSingleChoiceCallback makes
        // onSelection run on every tap, so the holder follows the current choice.
        materialDialogTariff = new MaterialDialog.Builder(this)
                .items(tariffNames.toArray(new CharSequence[tariffs.size()]))
                .itemsIds(tariffIds)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Remember the chosen tariff until the positive button confirms it
                        for (Tariff t : tariffs) {
                            // Matching is by name, not by position; if two tariffs share a name,
                            // the later one in the list wins.
                            if (t.getName().equals(text.toString())) {
                                tariff.setName(t.getName());
                                tariff.setId(t.getId());
                                tariff.setIsActive(t.isActive());
                            }
                        }
                        return true;
                    }
                })
                .autoDismiss(false)
                .alwaysCallSingleChoiceCallback()
                .positiveText(R.string.dialog_positive)
                .negativeText(R.string.dialog_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The finally block dismisses the dialog even if updating the order or the
                        // label throws.
                        try {
                            order.setTariffId(tariff.getId());
                            textViewTariff.setText(tariff.getName());
                        } finally {
                            dialog.dismiss();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // A cancelled return or another request code is ignored, and the earlier destination, if
        // any, stays.
        if (requestCode == REQUEST_CODE_GET_DESTINATION && resultCode == RESULT_OK && data != null) {
            order.setDestination(data.getStringExtra("destination"));
            // A missing coordinate becomes 0.0 and is then left out of both the request and the
            // saved destination.
            order.setDestinationLat(data.getDoubleExtra("destination_lat", 0.0));
            order.setDestinationLon(data.getDoubleExtra("destination_lon", 0.0));
            textViewDestination.setText(order.getDestination());
        }
    }

    @Override
    protected void onDestroy() {
        // Both dialogs belong to this activity and are dismissed before it is destroyed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (materialDialogTariff != null) {
            materialDialogTariff.dismiss();
        }
        super.onDestroy();
    }
}
