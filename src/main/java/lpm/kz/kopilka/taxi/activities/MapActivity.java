/*
 * Shows a map for picking a point and resolves the address under the camera centre. The map and
 * the location client start separately, and whichever becomes ready last leads into onConnected,
 * which centres the camera once on the device's last known location. Each camera move stores the
 * new target in latitude and longitude and starts FetchAddressIntentService, whose answer
 * AddressResultReceiver writes into the location label. Confirming either returns the point to the
 * caller, when launched with "forResult", or passes it as the pickup to
 * AdditionalInformationActivity. Crew positions from "get_crews_coords" are drawn as markers once
 * the map is ready.
 */
package lpm.kz.kopilka.taxi.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.taxi.objects.Address;
import lpm.kz.kopilka.taxi.objects.Crew;
import lpm.kz.kopilka.taxi.services.FetchAddressIntentService;
import lpm.kz.kopilka.taxi.utilities.TaxiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends FragmentActivity
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * The search and favourite screens both use this code, so onActivityResult handles their
     * results in one branch.
     */
    private static final int REQUEST_CODE_SEARCH_ADDRESS = 100;

    /**
     * Current target point. It starts at these values and is overwritten by the last known
     * location, by each camera move and by a chosen address; confirm sends whatever it holds.
     */
    private double latitude = 43.236385;
    private double longitude = 76.916687;
    /**
     * Set from the "forResult" extra; it decides whether confirm returns a result or opens
     * AdditionalInformationActivity.
     */
    private boolean modeForResult = false;

    private GoogleMap googleMap;
    private GoogleApiClient googleApiClient;
    private AddressResultReceiver addressResultReceiver;
    /**
     * onConnected runs again after each reconnect from onStart, so this flag limits centring the
     * camera to the first call that gets past the permission check.
     */
    private boolean flagToFocusMapCameraPositionOnlyOnce = true;
    private TextView textViewLocation;

    /**
     * On success the map is cleared of all markers and one marker is added per crew: green when
     * its state kind is "waiting", red otherwise. The snippet holds the crew's index in the
     * response array.
     */
    private TaxiRequest getCrews = new TaxiRequest(TaxiRequest.GET, "get_crews_coords") {
        @Override
        public void onResponse(JSONObject jsonObject) throws JSONException, UnsupportedEncodingException {
            if (jsonObject.has("code") && jsonObject.getInt("code") == TaxiRequest.CODE_SUCCESS) {
                googleMap.clear();
                JSONArray crewsCoords = jsonObject.getJSONObject("data").getJSONArray("crews_coords");
                for (int i = 0; i < crewsCoords.length(); i++) {
                    Crew crew = new Crew(crewsCoords.getJSONObject(i));
                    BitmapDescriptor bitmapDescriptor = crew.getStateKind().equals("waiting")
                            ? BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MapActivity.this.getResources(), R.drawable.icon_taxi_green_marker))
                            : BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MapActivity.this.getResources(), R.drawable.icon_taxi_red_marker));
                    googleMap.addMarker(new MarkerOptions().icon(bitmapDescriptor).snippet(String.valueOf(i)).position(new LatLng(crew.getLat(), crew.getLon())));
                }
            }
        }

        @Override
        public void onError(String message) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_activity_map);

        modeForResult = getIntent().getBooleanExtra("forResult", false);
        textViewLocation = (TextView) findViewById(R.id.textViewLocation);
        addressResultReceiver = new AddressResultReceiver();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously through onMapReady; googleMap stays null until then.
        mapFragment.getMapAsync(this);
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        findViewById(R.id.imageViewSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MapActivity.this, SearchAddressActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SEARCH_ADDRESS);
                overridePendingTransition(R.anim.enter_dtu, 0);
            }
        });

        findViewById(R.id.imageViewFavorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapActivity.this, SelectFavoriteAddressActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SEARCH_ADDRESS);
                overridePendingTransition(R.anim.enter_dtu, 0);
            }
        });

        findViewById(R.id.imageViewConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore the click while the address is still being resolved
                if (!textViewLocation.getText().toString().equals(getResources().getString(R.string.taxi_activity_map_defining_location))) {
                    if (modeForResult) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("destination", textViewLocation.getText().toString());
                        returnIntent.putExtra("destination_lat", latitude);
                        returnIntent.putExtra("destination_lon", longitude);
                        setResult(RESULT_OK, returnIntent);
                    } else {
                        Intent intent = new Intent(MapActivity.this, AdditionalInformationActivity.class);
                        intent.putExtra("source", textViewLocation.getText().toString());
                        intent.putExtra("source_lat", latitude);
                        intent.putExtra("source_lon", longitude);
                        startActivity(intent);
                        overridePendingTransition(R.anim.enter_rtl, R.anim.exit_rtl);
                    }
                    finish();
                }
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
     * Passes the receiver and the coordinates to FetchAddressIntentService under the keys shown;
     * the result comes back through AddressResultReceiver.
     */
    protected void startIntentService(double latitude, double longitude) {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("lpm.kz.kopilka.taxi.services.RECEIVER", addressResultReceiver);
        intent.putExtra("lpm.kz.kopilka.taxi.services.LOCATION_DATA_EXTRA_LAT", latitude);
        intent.putExtra("lpm.kz.kopilka.taxi.services.LOCATION_DATA_EXTRA_LON", longitude);
        startService(intent);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Crews are requested once for each map delivered, with no parameters; nothing in this
        // class repeats the request.
        getCrews.execute(new HashMap<String, Object>(), null);
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Each camera move, including the animations started in this class, updates the
                // target point and starts a new address lookup.
                try {
                    latitude = cameraPosition.target.latitude;
                    longitude = cameraPosition.target.longitude;
                    startIntentService(latitude, longitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // If the client connected before the map was ready, onConnected returned early, so it is
        // run again now.
        if (googleApiClient.isConnected()) {
            onConnected(null);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The map is not ready yet; onMapReady calls this again once it is.
        if (googleMap == null) {
            return;
        }
        // Without fine-location permission nothing happens here, and the camera stays where the
        // map opened.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            // With no last location, the camera centres on the current latitude and longitude
            // instead, and the my-location layer stays off.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            }
            if (flagToFocusMapCameraPositionOnlyOnce) {
                // The address is requested directly here as well as through the camera-change
                // listener.
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17);
                startIntentService(latitude, longitude);
                googleMap.animateCamera(center);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                flagToFocusMapCameraPositionOnlyOnce = false;
            }
        }
    }

    @Override
    protected void onStart() {
        // connect here pairs with disconnect in onStop, so the client runs only while the activity
        // is started; a successful connection leads to onConnected.
        googleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // The result is expected to carry an Address with coordinates under "addressObject".
        if (requestCode == REQUEST_CODE_SEARCH_ADDRESS && resultCode == RESULT_OK && data != null) {
            Address address = (Address) data.getSerializableExtra("addressObject");
            latitude = address.getCoords().getLat();
            longitude = address.getCoords().getLon();
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17);
            // Moving the camera fires the camera-change listener, which stores the target again
            // and looks up the address text for the label.
            googleMap.animateCamera(center);
        }
    }

    /**
     * Receives the address lookup result. The Handler made in the constructor belongs to the
     * thread that creates the receiver, here the UI thread in onCreate, so onReceiveResult may set
     * the label.
     */
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver() {
            super(new Handler());
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only a success result updates the label; any other code leaves its previous text.
            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                textViewLocation.setText(resultData.getString("lpm.kz.kopilka.taxi.services.RESULT_DATA_KEY"));
            }
        }
    }

}
