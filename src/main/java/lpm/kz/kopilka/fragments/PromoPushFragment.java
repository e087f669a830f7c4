/*
 * Shows a promotional notification from the fragment arguments: a banner image, a title, an HTML
 * description, a map of the notification's locations, and a button that opens the linked merchant
 * or campaign. onCreateView reads the arguments, starts a campaign lookup when a campaign id is
 * present, and registers the map callback. When the map is ready, getPoints parses the "locations"
 * XML argument into locationsList. addPoints then turns each entry into a marker, recorded in
 * hashMapMarkerPoint so an info-window tap can find its MerchantLocation. Both server requests
 * write customCampaign, and the MapView gets the fragment's lifecycle calls forwarded to it.
 */
package lpm.kz.kopilka.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.objects.Campaign;
import lpm.kz.kopilka.objects.City;
import lpm.kz.kopilka.objects.MerchantLocation;
import lpm.kz.kopilka.objects.Profile;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PromoPushFragment extends Fragment {
    /**
     * Used only to look up the profile's city when centring the map.
     */
    private DB db;
    private ImageView imageViewBanner;
    private lpm.kz.kopilka.utilities.Progress progress;
    private MapView mapView;
    private GoogleMap googleMap;
    private Button buttonShow;
    /**
     * Filled by getPoints and read by addPoints; it is recreated empty in each onCreateView, so a
     * new view never shows the previous view's entries.
     */
    private List<MerchantLocation> locationsList;
    private TextView textViewTitle;
    private TextView textViewFullDescription;
    private ScrollView scrollView;
    /**
     * Maps each marker back to the location it was built from; it is created in onMapReady before
     * getPoints runs, so addPoints can always put into it.
     */
    private HashMap<Marker, MerchantLocation> hashMapMarkerPoint;
    /**
     * Set by whichever campaign request answers successfully; an empty custom class selects
     * CampaignFragment, anything else selects CustomCampaignFragment.
     */
    private Campaign customCampaign;
    /**
     * Bundle stored by openCampaign for getLocationCampaignInfoRequest to pass to the fragment it
     * opens, because the response callback receives only the document.
     */
    Bundle args;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.textViewTitle.setText("Уведомление");
        db = DB.getInstance(getActivity());
        // Shared activity flag marking a secondary page as open; onDestroy clears it again.
        MainActivity.isMinorPageOpened = true;


        View view = inflater.inflate(R.layout.fragment_promo_push, container, false);

        progress = new lpm.kz.kopilka.utilities.Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        imageViewBanner = (ImageView) view.findViewById(R.id.imageViewBanner);
        textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewFullDescription = (TextView) view.findViewById(R.id.textViewFullDescription);
        mapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs its lifecycle calls forwarded; this onCreate pairs with the onResume,
        // onPause, onDestroyView and onLowMemory overrides below.
        mapView.onCreate(savedInstanceState);
        // Without a "title" argument the type defaults to "ANDROID_PUSH", which is later shown as
        // the generic heading.
        String type;
        if (getArguments().getString("title") != null) {
            type = getArguments().getString("title");
        } else {
            type = "ANDROID_PUSH";
        }
        locationsList = new ArrayList<>();

        // getInt returns 0 for a missing key, so 0 means "no campaign" or "no merchant" everywhere
        // below.
        final int cId = getArguments().getInt("campaignId");
        final int mId = getArguments().getInt("merchantId");

        buttonShow=(Button) view.findViewById(R.id.buttonShow);
        // With a campaign id, the button stays hidden until getCampaignInfoRequest gets a
        // successful response; that response also sets customCampaign, which the click handler
        // reads.
        if (cId!=0) {
            buttonShow.setVisibility(View.INVISIBLE);
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", String.valueOf(getArguments().getInt("campaignId")));
            getCampaignInfoRequest.execute(PromoPushFragment.this, params, progress);
        }
        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = null;
                Bundle bundleToSend=new Bundle();
                bundleToSend.putInt("CAMPAIGN_ID",cId);
                bundleToSend.putInt("MERCHANT_ID",mId);
                // The campaign id wins: a merchant-only notification opens MerchantFragment, and
                // any non-zero campaign id opens a campaign screen. For example, mId=5, cId=0
                // opens the merchant, and mId=5, cId=7 opens campaign 7; if both are 0 the click
                // does nothing.
                if (mId!=0 && cId==0) {
                    fragment = new MerchantFragment();
                    fragment.setArguments(bundleToSend);
                    getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragment).commit();
                    MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("PromoPushDetails")
                            .setAction("SeeDetailsPressed")
                            .setLabel(textViewTitle.getText().toString())
                            .build());
                }
                else if (cId!=0){

                    // Both screen types receive the same bundle with CAMPAIGN_ID and MERCHANT_ID.
                    if (customCampaign.getCustomCampaignClass().equals("")){
                        fragment = new CampaignFragment();
                    } else {
                        fragment = new CustomCampaignFragment();
                    }
                    fragment.setArguments(bundleToSend);
                    getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragment).commit();
                    MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("PromoPushDetails")
                            .setAction("SeeDetailsPressed")
                            .setLabel(textViewTitle.getText().toString())
                            .build());
                }
            }
        });
        final String finalType;
        // Notification-type codes become one generic heading; any other title is shown as given.
        // For example, "SMS" becomes the generic heading and "Sale" stays "Sale".
        if (type.equals("ANDROID_PUSH") || type.equals("SMS_MESSAGE") || type.equals("SMS")) {
            finalType="Промо уведомление!";
        } else {
            finalType = type;
        }
        buttonShow.setText("Открыть");

        // Shows the notification's locations as pins on the map
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;
                hashMapMarkerPoint = new HashMap<>();
                // getPoints runs here, not in onCreateView, because addPoints needs googleMap and
                // hashMapMarkerPoint, and both are set just above.
                getPoints();
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // The body breaks on its first pass whenever the marker is known, so each
                        // tap causes at most one navigation; an unmapped marker does nothing.
                        for (int i = 0; i < hashMapMarkerPoint.size(); i++) {
                            if (hashMapMarkerPoint.containsKey(marker)) {
                                MerchantLocation tmpLocation = hashMapMarkerPoint.get(marker);
                                Bundle bundleToSend=new Bundle();
                                bundleToSend.putInt("CAMPAIGN_ID",tmpLocation.getcId());
                                bundleToSend.putInt("MERCHANT_ID",tmpLocation.getmId());
                                Fragment fragment = null;
                                // Uses the same rule as the button: a merchant-only location opens
                                // MerchantFragment directly, while a campaign location goes
                                // through openCampaign, which must first fetch the campaign to
                                // choose the screen type.
                                if (tmpLocation.getmId() != 0 && tmpLocation.getcId() == 0) {
                                    fragment = new MerchantFragment();
                                    fragment.setArguments(bundleToSend);
                                    getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragment).commit();
                                    MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("PromoPushDetails")
                                            .setAction("MarkerPressed")
                                            .setLabel(textViewTitle.getText().toString())
                                            .build());
                                } else if (tmpLocation.getcId() != 0) {
                                    openCampaign(tmpLocation.getcId(), bundleToSend);
                                    MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("PromoPushDetails")
                                            .setAction("MarkerPressed")
                                            .setLabel(textViewTitle.getText().toString())
                                            .build());
                                }
                                break;
                            }

                        }
                    }
                });

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning false lets the map run its default marker-click handling as
                        // well.
                        marker.showInfoWindow();
                        return false;
                    }
                });
                // Fallback camera centre, used when neither the city lookup nor a GPS fix gives a
                // position.
                double latitude = 43.248092;
                double longitude = 76.897845;
                // Centres on the profile's city by geocoding its name. Any exception, such as a
                // missing profile or city or a geocoder I/O error, is caught and keeps the
                // fallback, as does an empty result.
                try {
                    Profile tmpProfile = Preferences.getProfile(getActivity());
                    City tmpCity = db.getCityById(tmpProfile.getCityId());

                    Geocoder coder = new Geocoder(getActivity());
                    List<Address> address;
                    address = coder.getFromLocationName(tmpCity.getRussianName(), 1);
                    if (address.size() > 0) {
                        latitude = address.get(0).getLatitude();
                        longitude = address.get(0).getLongitude();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With fine-location permission, the my-location layer and its controls are
                // enabled, and the last GPS fix overrides the city centre. A missing fix throws
                // inside the try, keeping the city or fallback position, so the priority is GPS
                // fix, then city, then fallback.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    try {
                        LocationManager locationMangaer = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        latitude = locationMangaer.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude();
                        longitude = locationMangaer.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The camera moves once, at zoom 10; markers added later by addPoints do not move
                // it.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10));
            }
        });

        // The overlay above the map stops the ScrollView from intercepting on down and move, so a
        // drag over the map is not taken as a page scroll; on up, interception is allowed again.
        // Down and move return false, so this listener does not consume them.
        view.findViewById(R.id.imageViewOverMap).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;
                    case MotionEvent.ACTION_UP:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;
                }
                return true;
            }
        });
        // The mapped heading becomes the page title.
        setCampaignData(finalType);
        return view;
    }

    /**
     * Each argument is applied only if it is non-null and non-empty, otherwise the layout's
     * default stays; the description is rendered as HTML. It then reports a screen view and a
     * PageOpened event labelled with the title.
     */
    private void setCampaignData(String tmpString) {
        String img = getArguments().getString("img");
        String descr = getArguments().getString("description");
        String title = tmpString;

        if (img != null && !img.isEmpty()) {
            Utilities.displayImage(getActivity(), img, imageViewBanner);
        }

        if (title != null && !title.isEmpty()) {
            textViewTitle.setText(title);
        }
        if (descr != null && !descr.isEmpty()) {
            textViewFullDescription.setText(Html.fromHtml(descr));
        }
        MainActivity.mTracker.setScreenName("NotificationDetails");
        MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("PromoPushDetails")
                .setAction("PageOpened")
                .setLabel(title)
                .build());
    }

    /**
     * A missing or empty "locations" argument means no markers and no addPoints call. Each
     * location element needs merchantId, campaignId, title and descr children. A missing child or
     * a non-numeric id throws into the outer catch, which ends the loop and skips addPoints, so no
     * markers are drawn. Latitude and longitude failures are caught per element and leave 0, 0.
     */
    private void getPoints() {
        String campaignInfoXML;
        if (getArguments().getString("locations") == null) {
            campaignInfoXML = "";
        } else {
            campaignInfoXML = getArguments().getString("locations");
        }
        if (!campaignInfoXML.equals("")) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Reject DOCTYPE declarations so the payload cannot pull in external entities
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // Parser doesn't support the feature; continue with its defaults
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(new InputSource(new StringReader(campaignInfoXML)));
                NodeList nodes = doc.getElementsByTagName("location");

                for (int i = 0; i < nodes.getLength(); i++) {
                    Element tmpElement = (Element) nodes.item(i);
                    String mId = tmpElement.getElementsByTagName("merchantId").item(0).getTextContent();
                    String cId = tmpElement.getElementsByTagName("campaignId").item(0).getTextContent();
                    String title = tmpElement.getElementsByTagName("title").item(0).getTextContent();
                    String descr = tmpElement.getElementsByTagName("descr").item(0).getTextContent();
                    double lat = 0;
                    double lon = 0;
                    // An id of a single space means 0. For example, merchantId " " with campaignId
                    // "12" gives mId 0 and cId 12: a default pin whose tap opens campaign 12.
                    mId = mId.equals(" ") ? "0" : mId;
                    int merchantId = Integer.parseInt(mId);
                    cId = cId.equals(" ") ? "0" : cId;
                    int campaignId = Integer.parseInt(cId);
                    try {
                        lat = Double.parseDouble(tmpElement.getElementsByTagName("latitude").item(0).getTextContent());
                        lon = Double.parseDouble(tmpElement.getElementsByTagName("longitude").item(0).getTextContent());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MerchantLocation tmpLocation = new MerchantLocation();
                    tmpLocation.setcId(campaignId);
                    tmpLocation.setmId(merchantId);
                    tmpLocation.setTitle(title);
                    tmpLocation.setDescr(descr);
                    tmpLocation.setLat(lat);
                    tmpLocation.setLon(lon);
                    locationsList.add(tmpLocation);
                }
                addPoints();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears existing markers when the map exists, then adds one marker per location.
     */
    public void addPoints() {
        if (googleMap != null) {
            googleMap.clear();
        }

        for (final MerchantLocation location : locationsList) {
            // For a merchant location, its pin image is downloaded off the main thread, and the
            // marker is added back on the UI thread because map objects must be changed there.
            // These markers appear in download order, and a failed download (IOException) leaves
            // that location without a marker.
            if (location.getmId() != 0) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // For example, merchant 42 gives the path
                            // "/images/merchants/pins/42-pin.png", made absolute by
                            // AbstractRequest.getFullUrlString.
                            URL url = new URL(AbstractRequest.getFullUrlString("/images/merchants/pins/" + location.getmId() + "-pin.png"));
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            final BitmapDescriptor bmpDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeStream(connection.getInputStream(), null, options));
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Marker marker = googleMap.addMarker(new MarkerOptions().icon(bmpDescriptor).position(new LatLng(location.getLat(), location.getLon())).title(location.getTitle()).snippet(location.getDescr()));
                                        hashMapMarkerPoint.put(marker, location);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };

                AsyncTask.execute(r);
            } else {
                // A location without a merchant gets the bundled pin at once, with no title or
                // snippet.
                BitmapDescriptor bmpDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.pin);
                Marker marker = googleMap.addMarker(new MarkerOptions().icon(bmpDescriptor).position(new LatLng(location.getLat(), location.getLon())));
                hashMapMarkerPoint.put(marker, location);
            }

        }

    }

    /**
     * Shows a progress dialog, keeps the bundle in args, and requests the campaign by id; the
     * response handler closes the dialog and opens the screen.
     */
    private void openCampaign(int campaignId, Bundle bundleToSend) {
        Utilities.showProgressDialog(getContext(), "Загрузка данных акции...");
        this.args=bundleToSend;
        HashMap<String,Object> params=new HashMap<>();
        params.put("id",String.valueOf(campaignId));
        getLocationCampaignInfoRequest.execute(this,params,progress);
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    /**
     * Each view has its own map, made in onCreateView, so it is released with that view.
     */
    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag set in onCreateView.
        MainActivity.isMinorPageOpened = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Handles the response for a tapped marker's campaign. It hides the progress dialog first, so
     * the dialog closes on both outcomes. A non-zero result shows an alert using the local Errors
     * text for that code if known, else the server's resultDescr. The alert cannot be cancelled,
     * and its button replaces the screen with NotificationsListFragment. Result 0 parses the first
     * campaign element and opens the matching screen with args.
     */
    AbstractRequest getLocationCampaignInfoRequest = new AbstractRequest("/j/LS/site/common/cli_GetCampaignInfo") {
        @Override
        public void onResponse(Document document) {
            Utilities.hideProgressDialog(getContext());
            int status = Integer.parseInt(document.getDocumentElement().getAttribute("result"));
            String statusDescription = document.getDocumentElement().getAttribute("resultDescr");
            if (status != 0) {
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(status)) {
                    statusDescription = Errors.BACKEND_ERRORS_DESCRIPTOR.get(status);
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(statusDescription)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getFragmentManager().beginTransaction().replace(R.id.frameLayout, new NotificationsListFragment()).commit();
                            }
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();
            } else {
                NodeList nodes = document.getElementsByTagName("campaign");
                Element tmpElement = (Element) nodes.item(0);
                try {
                    customCampaign = new Campaign(tmpElement);
                    Fragment fragment = null;
                    if (customCampaign.getCustomCampaignClass().equals("")){
                        fragment = new CampaignFragment();
                    } else {
                        fragment = new CustomCampaignFragment();
                    }
                    fragment.setArguments(args);
                    // commitAllowingStateLoss lets the transaction go through even if the activity
                    // state is already saved when the response arrives, where commit would throw.
                    getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Answers the lookup started in onCreateView. Errors show the same alert as above; on success
     * it stores customCampaign for the button's click handler and reveals the button.
     */
    AbstractRequest getCampaignInfoRequest = new AbstractRequest("/j/LS/site/common/cli_GetCampaignInfo") {
        @Override
        public void onResponse(Document document) {
            int status = Integer.parseInt(document.getDocumentElement().getAttribute("result"));
            String statusDescription = document.getDocumentElement().getAttribute("resultDescr");
            if (status != 0) {
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(status)) {
                    statusDescription = Errors.BACKEND_ERRORS_DESCRIPTOR.get(status);
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(statusDescription)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getFragmentManager().beginTransaction().replace(R.id.frameLayout, new NotificationsListFragment()).commit();
                            }
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();
            } else {
                NodeList nodes = document.getElementsByTagName("campaign");
                Element tmpElement = (Element) nodes.item(0);
                try {
                    customCampaign = new Campaign(tmpElement);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                buttonShow.setVisibility(View.VISIBLE);
            }
        }
    };

}
