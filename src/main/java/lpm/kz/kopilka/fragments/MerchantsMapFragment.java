/*
 * Shows sales points as map markers, each using its merchant's pin image, and opens a merchant
 * screen when a marker's info window is tapped. onCreateView loads merchants from the database.
 * Once the map is ready, it loads the cached sales points, draws them through addPoints, centres
 * the camera and sends the sales-point list request. The response rebuilds the merchant and point
 * lists, clears the map, redraws through addPoints and rewrites the points table. addPoints loads
 * images asynchronously, so a generation counter makes results from an earlier call drop out
 * instead of adding duplicate markers.
 */
package lpm.kz.kopilka.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.Merchant;
import lpm.kz.kopilka.objects.SalesPoint;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Progress;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MerchantsMapFragment extends KFragment {

    private MapView mapView;
    private GoogleMap googleMap;
    private View view;
    private DB db;
    /**
     * Merchants supply pin images, logos and bonus text; this list is cleared and refilled from
     * the response.
     */
    private ArrayList<Merchant> arrayListMerchants;
    /**
     * Points drawn as markers; the list starts as the cached points and is replaced in place by
     * the response's live points that have non-zero coordinates.
     */
    private ArrayList<SalesPoint> arrayListPoints;
    /**
     * Maps each added marker to its point, so the info window and the click handler can find the
     * point and its merchant id.
     */
    private HashMap<Marker, SalesPoint> hashMapMarkerPoint;
    /**
     * Incremented by each addPoints call; image callbacks compare against it to skip work from a
     * superseded call.
     */
    private int addPointsGeneration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { // inflate the layout for this fragment
        // The inflated view is kept, so map setup and the request happen only on the first
        // onCreateView for this instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_merchants_map, container, false);
            final Progress progressLayout = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());

            db = DB.getInstance(getActivity());
            arrayListMerchants = db.getAllMerchants();

            mapView = (MapView) view.findViewById(R.id.mapView);
            // MapView must receive onCreate with the saved state before use; the lifecycle
            // overrides below forward the remaining calls.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override public void onMapReady(GoogleMap googleMap) {
                    MerchantsMapFragment.this.googleMap = googleMap;
                    // Points are read here, after the map exists, because addPoints needs both
                    // googleMap and this list.
                    arrayListPoints = db.getAllSalesPoints();

                    // Created before addPoints runs, because its image callbacks put markers into
                    // it.
                    hashMapMarkerPoint = new HashMap<Marker, SalesPoint>();
                    addPoints();
                    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
                        // One layout is inflated once and refilled for every marker, which is why
                        // each field is reset below before it is set.
                        private View infoWindowLayout = inflater.inflate(R.layout.layout_map_info_window_template, null);

                        @Override public View getInfoContents(Marker marker) {
                            SalesPoint salesPoint = hashMapMarkerPoint.get(marker);

                            TextView textViewTitle = (TextView) infoWindowLayout.findViewById(R.id.textViewTitle);
                            TextView textViewAddress = (TextView) infoWindowLayout.findViewById(R.id.textViewAddress);
                            TextView textViewContacts = (TextView) infoWindowLayout.findViewById(R.id.textViewContacts);
                            ImageView imageViewLogo = (ImageView) infoWindowLayout.findViewById(R.id.imageViewLogo);
                            TextView imageViewBonus = (TextView) infoWindowLayout.findViewById(R.id.imageViewBonus);
                            TextView distanceTextView = (TextView) infoWindowLayout.findViewById(R.id.distanceTextView);

                            textViewTitle.setText(salesPoint.getTitle());
                            textViewAddress.setText(salesPoint.getAddress());
                            textViewContacts.setText(salesPoint.getContacts());
                            // Cleared first so values from the previously shown marker do not
                            // remain when no merchant matches.
                            imageViewLogo.setImageBitmap(null);
                            imageViewBonus.setText("");
                            distanceTextView.setText("");
                            // Linear scan with no break; if several merchants share the id, the
                            // last one's logo and bonus are shown.
                            for(Merchant merchant : arrayListMerchants) {
                                if(merchant.getId() == salesPoint.getMerchantId()) {
                                    // The map draws the info window from the returned view when it
                                    // is shown, so the logo is fetched through the synchronous
                                    // helper before returning rather than through a listener.
                                    imageViewLogo.setImageBitmap(Utilities.loadImageSync(getActivity(), merchant.getImagePath()));
                                    imageViewBonus.setText(merchant.getBonusPercentage());
                                }
                            }
                            // Distance is shown only with fine-location permission; if the map has
                            // no current location, the exception is caught and the distance stays
                            // blank.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                try {
                                    distanceTextView.setText(Utilities.getDistanceFromLatLonInM(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude(), marker.getPosition().latitude, marker.getPosition().longitude) + " м");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return infoWindowLayout;
                        }

                        // Returning null keeps the default window frame and makes the map call
                        // getInfoContents for the inside.
                        @Override public View getInfoWindow(Marker marker) {
                            return null;
                        }
                    });
                    // Fallback camera centre, used when the permission is missing or the last
                    // known GPS location cannot be read.
                    double latitude = 43.248092;
                    double longitude = 76.897845;
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                        googleMap.getUiSettings().setZoomControlsEnabled(true);

                        try {
                            LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
                            // getLastKnownLocation can return null when no GPS fix is cached; the
                            // resulting exception is caught and the fallback coordinates remain.
                            latitude = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude();
                            longitude = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Zoom level 12 around the chosen point.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12.0f));

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // Sent after the cached markers are drawn, so the map shows stored points
                    // while the request runs.
                    params.put("merchantId", "0");
                    params.put("pageSize", "99999");
                    params.put("pageNum", "1");
                    getSalesPointList.execute(MerchantsMapFragment.this, params, progressLayout);

                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override public void onInfoWindowClick(Marker marker) {
                            Fragment fragment = new MerchantFragment();
                            Bundle bundle = new Bundle();
                            // The marker's point supplies the merchant id passed under
                            // MERCHANT_ID; the new fragment goes on the back stack so Back returns
                            // to the map.
                            bundle.putInt("MERCHANT_ID", hashMapMarkerPoint.get(marker).getMerchantId());
                            fragment.setArguments(bundle);
                            getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragment).commit();
                        }
                    });
                }
            });
        }

        return view;
    }

    public void addPoints() {
        // Created on the calling thread, so marker work posted from image callbacks runs on that
        // thread's looper; Android requires the calling thread to have a looper for this
        // constructor.
        final Handler handler = new Handler();
        // Example: onMapReady calls addPoints (generation 1), then the response calls it again
        // (generation 2); a pin that finishes loading for call 1 afterwards sees 2 != 1 and adds
        // nothing to the freshly cleared map.
        final int generation = ++addPointsGeneration;
        for(final Merchant merchant : arrayListMerchants) {
            // One image load per merchant; a failed or cancelled load leaves that merchant's
            // points without markers.
            Utilities.loadImage(getActivity(), merchant.getPinPath(), new ImageLoadingListener() {
                @Override public void onLoadingStarted(String s, View view) { }

                @Override public void onLoadingFailed(String s, View view, FailReason failReason) { }

                @Override public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            if(generation != addPointsGeneration)
                                return;
                            final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                            // Every point of this merchant gets a marker, and all of them share
                            // the one descriptor built from its pin bitmap.
                            for(final SalesPoint salesPoint : arrayListPoints) {
                                if(salesPoint.getMerchantId() == merchant.getId()) {
                                    Marker marker;
                                    try {
                                        // If addMarker throws, the point is skipped and nothing is
                                        // recorded in hashMapMarkerPoint for it.
                                        marker = googleMap.addMarker(new MarkerOptions().icon(bitmapDescriptor).position(salesPoint.getCoordinate()));
                                        hashMapMarkerPoint.put(marker, salesPoint);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }

                @Override
                public void onLoadingCancelled(String s, View view) { }
            });
        }
    }

    @Override
    public void onResume() {
        // MapView needs these lifecycle calls forwarded from its host to resume, pause and release
        // the map.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    AbstractRequest getSalesPointList = new AbstractRequest("/j/LS/site/common/cli_GetSalesPointList") {
        @Override
        public void onError(Exception ex) {
            super.onError(ex);
            // The fragment may be detached by the time the error arrives; in that case no toast is
            // shown.
            if(getActivity() == null)
                return;
            // Posting through runOnUiThread lets the toast appear whichever thread reports the
            // error.
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    Toast.makeText(getActivity(), R.string.common_something_went_wrong_toast, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onResponse(Document document) {
            int result = Integer.parseInt(document.getDocumentElement().getAttribute("result"));
            String resultDescription = document.getDocumentElement().getAttribute("resultDescr");
            if(result == 0) {
                ArrayList<SalesPoint> aliveSalesPoints = new ArrayList<SalesPoint>();
                // Sales points are nested as point elements inside each Merchant element, read in
                // the inner loop below.
                NodeList nodeListMerchants = document.getElementsByTagName("Merchant");
                arrayListMerchants.clear();
                for(int i = 0; i < nodeListMerchants.getLength(); i++) {
                    Element merchantElement = (Element) nodeListMerchants.item(i);
                    Merchant merchant = new Merchant(merchantElement);
                    merchant.setOrder(i);
                    NodeList nodeListSalesPoints = merchantElement.getElementsByTagName("point");
                    for(int j = 0; j < nodeListSalesPoints.getLength(); j++) {
                        Element salesPointsElement = (Element) nodeListSalesPoints.item(j);
                        SalesPoint salesPoint = new SalesPoint(salesPointsElement);
                        // Example: a live point with latitude 0 or longitude 0 is dropped, as is
                        // any point that is not alive; its merchant is still added to the list
                        // even when none of its points remain.
                        if(salesPoint.getIsAlive() && salesPoint.getLatitude() != 0 && salesPoint.getLongitude() != 0)
                            aliveSalesPoints.add(salesPoint);
                    }
                    arrayListMerchants.add(merchant);
                }

                arrayListPoints.clear();
                arrayListPoints.addAll(aliveSalesPoints);

                // Removes all existing markers, both cached and from an earlier response, before
                // redrawing.
                if(googleMap != null) {
                    googleMap.clear();
                }
                // addPoints needs the activity for image loading, so it is skipped once the
                // fragment is detached.
                if(getActivity() != null)
                    addPoints();

                // The cache is replaced with the filtered points, so the next start draws only
                // these.
                db.clearTable("TABLE_SALES_POINTS");
                for(SalesPoint salesPoint : arrayListPoints) {
                    db.addSalesPoint(salesPoint);
                }
            }
            else {
                // A known code's local message replaces the server's resultDescr.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    resultDescription = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                }
                if(getActivity() != null)
                    Toast.makeText(getActivity(), resultDescription, Toast.LENGTH_LONG).show();
            }
        }
    };
}
