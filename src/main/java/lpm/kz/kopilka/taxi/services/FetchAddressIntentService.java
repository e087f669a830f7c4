/*
 * Turns a latitude and longitude from intent extras into one line of address text through the
 * platform Geocoder, and sends that text back to the ResultReceiver the caller put under RECEIVER.
 * The result code is SUCCESS_RESULT or FAILURE_RESULT, and the text goes under RESULT_DATA_KEY.
 * IntentService runs onHandleIntent on its worker thread, one intent at a time, so the blocking
 * geocoder call does not hold up the caller.
 */
package lpm.kz.kopilka.taxi.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import lpm.kz.kopilka.R;

public class FetchAddressIntentService extends IntentService {

    public static final String PACKAGE_NAME = "lpm.kz.kopilka.taxi.services";

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;


    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA_LAT = PACKAGE_NAME + ".LOCATION_DATA_EXTRA_LAT";
    public static final String LOCATION_DATA_EXTRA_LON = PACKAGE_NAME + ".LOCATION_DATA_EXTRA_LON";

    /**
     * This is overwritten by each intent before anything is sent, so each result goes to the
     * receiver of the intent being handled.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    public FetchAddressIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";

        resultReceiver = intent.getParcelableExtra(RECEIVER);

        double lat = intent.getDoubleExtra(LOCATION_DATA_EXTRA_LAT, 0d);
        double lon = intent.getDoubleExtra(LOCATION_DATA_EXTRA_LON, 0d);
        // A zero in either coordinate is treated as missing. The method then returns without
        // calling the receiver, so the caller gets no reply at all, and a point exactly on the
        // equator or the prime meridian is handled the same way.
        if (lat == 0d || lon == 0d)
            return;

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;

        try {
            // Only the first match is requested, so the result has at most one element.
            addresses = geocoder.getFromLocation(lat, lon, 1);
        } catch (IOException ioException) {
            errorMessage = getString(R.string.taxi_fetch_address_service_not_available);
        } catch (IllegalArgumentException illegalArgumentException) {
            errorMessage = getString(R.string.taxi_fetch_address_service_invalid_location);
        }

        // A null list means one of the catches ran and already set a message; an empty list means
        // the lookup worked but found nothing. The "no address" text is used only when no catch
        // set a message first.
        if (addresses == null || addresses.size() == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.taxi_fetch_address_service_no_address_found);
            }
            deliverResultToReceiver(FAILURE_RESULT, errorMessage);
        } else {
            Address address = addresses.get(0);
            String addressFragment = "";

            // getMaxAddressLineIndex() is the index of the last line, so it is included
            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragment += address.getAddressLine(i) + ", ";
            }

            // Each address line is followed by ", ", so cutting at the last comma drops only that
            // trailing separator. For example, lines "Abay 10" and "Almaty" give "Abay 10, Almaty,
            // ", which becomes "Abay 10, Almaty". With no lines the text stays empty and is still
            // sent as a success.
            if (addressFragment.contains(","))
                addressFragment = addressFragment.substring(0, addressFragment.lastIndexOf(','));

            deliverResultToReceiver(SUCCESS_RESULT, addressFragment);
        }
    }

    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        // The caller must put a ResultReceiver under RECEIVER; otherwise resultReceiver is null
        // here and send throws.
        resultReceiver.send(resultCode, bundle);
    }
}
