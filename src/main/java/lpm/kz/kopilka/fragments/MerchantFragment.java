/*
 * Shows one merchant's details from the local database, then refreshes them and the merchant's
 * sales points from the server, and plots those points as map markers. onCreateView fills the
 * views from the cached merchant through setContent and starts the merchant request; once the map
 * is ready it loads cached points, positions the camera and requests the point list. Both response
 * handlers replace the shared merchant or arrayListPoints, store the result in the database and
 * call addPoints, which redraws every marker with the merchant's pin image. The map view receives
 * the fragment's lifecycle callbacks, and hashMapMarkerPoint links each drawn marker back to its
 * sales point for the info window.
 */
package lpm.kz.kopilka.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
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
import java.util.List;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.objects.City;
import lpm.kz.kopilka.objects.Merchant;
import lpm.kz.kopilka.objects.Profile;
import lpm.kz.kopilka.objects.SalesPoint;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Progress;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MerchantFragment extends Fragment {

	private ScrollView scrollView;
	private RelativeLayout relativeLayoutWorkingHours,relativeLayoutContacts,relativeLayoutWebSite;
	private TextView textViewInfo,textViewWorkingHours,textViewContacts,textViewWebSite,textViewBonuses;
	private Button showItems,showText;
	private ImageView imageViewLogo,imageViewVisual,imageViewAssortiContacts;
	/**
	 * Merchants with these ids get special layouts in setContent: MERCHANT_ID_KCS gets an extra
	 * tappable image, MERCHANT_ID_ASSORTI gets a fixed visual and loses its hours and contacts
	 * rows.
	 */
	private static final int MERCHANT_ID_KCS = 7;
	private static final int MERCHANT_ID_ASSORTI = 22;
	private ImageView imageViewKopilkaInsurance;
	private LinearLayout comment_layout;
	private TextView commentTextView;
	private Progress progress;
	private DB db;
	private Merchant merchant;
	private MapView mapView;
	private GoogleMap googleMap;
	/**
	 * Filled by addPoints so the info window adapter can find the sales point behind a tapped
	 * marker.
	 */
	private HashMap<Marker, SalesPoint> hashMapMarkerPoint;
	/**
	 * Stays null until the map is ready; addPoints draws nothing while it is null, and
	 * getSalesPointList later refills this same list in place.
	 */
	private ArrayList<SalesPoint> arrayListPoints;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainActivity.textViewTitle.setText("Партнеры");
		// Set here and cleared in onDestroy, so it stays true for as long as this fragment exists.
		MainActivity.isMinorPageOpened = true;
		View view=inflater.inflate(R.layout.fragment_merchant, container,false);
		try {
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		progress=new Progress(view.findViewById(R.id.linearLayoutProgress),getActivity());
		scrollView=(ScrollView)view.findViewById(R.id.scrollView);
		textViewInfo=(TextView) view.findViewById(R.id.textViewInfo);
		showText=(Button) view.findViewById(R.id.buttonShow);
		showItems=(Button) view.findViewById(R.id.buttonGoods);

		relativeLayoutWorkingHours=(RelativeLayout) view.findViewById(R.id.relativeLayoutWorkingHours);
		textViewWorkingHours=(TextView)view.findViewById(R.id.textViewWorkingHours);
		
		relativeLayoutContacts=(RelativeLayout) view.findViewById(R.id.relativeLayoutContacts);
		textViewContacts=(TextView)view.findViewById(R.id.textViewContacts);

		relativeLayoutWebSite=(RelativeLayout) view.findViewById(R.id.relativeLayoutWebSite);
		textViewWebSite=(TextView)view.findViewById(R.id.textViewWebSite);

		imageViewAssortiContacts=(ImageView) view.findViewById(R.id.imageViewAssortiContacts);
		imageViewKopilkaInsurance =(ImageView) view.findViewById(R.id.imageViewKopilkaInsurance);
		imageViewLogo=(ImageView) view.findViewById(R.id.imageViewLogo);
		textViewBonuses=(TextView) view.findViewById(R.id.textViewBonuses);
		imageViewVisual=(ImageView) view.findViewById(R.id.imageViewVisual);

		commentTextView=(TextView) view.findViewById(R.id.textViewComment);
		comment_layout=(LinearLayout) view.findViewById(R.id.comment_layout);
		// Stays hidden unless setContent finds a non-empty comment.
		comment_layout.setVisibility(View.GONE);
		mapView = (MapView) view.findViewById(R.id.mapView);
		// The MapView needs its host's lifecycle events passed on; onResume, onPause,
		// onDestroyView, onDestroy and onLowMemory below do the same.
		mapView.onCreate(savedInstanceState);
		db=DB.getInstance(getActivity());
		// Bundle.getInt returns 0 when the argument is missing, so the caller must pass
		// MERCHANT_ID for a merchant already stored locally.
		merchant=db.getMerchantById(getArguments().getInt("MERCHANT_ID"));
		// Fills the views from the cached record at once; the server response later calls
		// setContent again with fresher data.
		setContent();

		final ImageView imageViewBG=(ImageView) view.findViewById(R.id.imageViewBG);
		showText.setText("Развернуть");
		showText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's current label holds the state: while it reads the expand text the
				// description is collapsed to 6 lines with the background image visible, and a
				// click expands it.
				if(showText.getText().toString().equals("Развернуть"))
				{
					showText.setText("Свернуть");
					textViewInfo.setMaxLines(Integer.MAX_VALUE);
					imageViewBG.setVisibility(View.INVISIBLE);
				}
				else
				{
					showText.setText("Развернуть");
					textViewInfo.setMaxLines(6);
					imageViewBG.setVisibility(View.VISIBLE);
				}
			}
		});

		// Asks the server for the full merchant record; getMerchantRequest stores it and refreshes
		// the screen.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("merchantId", String.valueOf(merchant.getId()));
		params.put("fullInfo", "true");
		getMerchantRequest.execute(MerchantFragment.this, params, progress);

		showItems.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Log.i("GA","Setting screen name: Goods-"+ merchant.getName());
				MainActivity.mTracker.setScreenName("MerchantGoods~" + merchant.getName());
				MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				Fragment fragment=new GoodsListFragment();
				Bundle bundle=new Bundle();
				bundle.putInt("MERCHANT_ID", merchant.getId());
				bundle.putString("MERCHANT_URL", merchant.getUrl());
				fragment.setArguments(bundle);
				// The goods list replaces this fragment but is put on the back stack, so Back
				// returns to the merchant page.
				getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragment).commit();
			}
		});
		relativeLayoutContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
				builderSingle.setTitle("Выберите номер");
				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1);
				// One dialog entry per line of the contacts text, with commas turned into spaces;
				// a line such as "shop,office" is listed and dialled as "shop office".
				String[] contacts=textViewContacts.getText().toString().split("\n");
				for(int i=0;i<contacts.length;i++)
				{
					arrayAdapter.add(contacts[i].replace(",", " "));
				}
				builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						String phoneNumber = arrayAdapter.getItem(position);
						// ACTION_DIAL only opens the dialer with the number filled in, so no call
						// permission is needed; a device with no dialer is reported by a toast.
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:"+phoneNumber));
						try {
							startActivity(callIntent);
						} catch (ActivityNotFoundException e) {
							if(getActivity()!=null)
							Toast.makeText(getActivity(), "Ошибка при наборе номера", Toast.LENGTH_SHORT).show();
						}
					}
				});
				builderSingle.show();
			}
		});
		relativeLayoutWebSite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The displayed website text is used as the URI as it is, so it must already
					// hold a full address with its scheme for a browser to open it.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(textViewWebSite.getText().toString()));
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					if(getActivity()!=null)
					Toast.makeText(getActivity(), "Ошибка при переходе на веб-сайт", Toast.LENGTH_SHORT).show();
				}
			}
		});
		mapView.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap googleMap) {
				MerchantFragment.this.googleMap = googleMap;
				// Markers appear at once from points cached in the database, before the server
				// list arrives.
				arrayListPoints = db.getSalesPointsByMerchantId(merchant.getId());
				hashMapMarkerPoint=new HashMap<Marker, SalesPoint>();

				addPoints();
				googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					// The layout is inflated once in the initializer and reused for every marker,
					// so each call to getInfoContents overwrites the views filled for the previous
					// marker.
					private LayoutInflater inflater = null;
					private View infoWindowLayout =null;
					{
						inflater =(LayoutInflater)MerchantFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						infoWindowLayout=inflater.inflate(R.layout.layout_map_info_window_template, null);
					}

					@Override
					public View getInfoWindow(Marker marker) {
						// Returning null keeps the map's default window frame and asks
						// getInfoContents for the contents.
						return null;
					}
					@Override
					public View getInfoContents(Marker marker) {
						SalesPoint salesPoint=hashMapMarkerPoint.get(marker);
						TextView textViewTitle=(TextView)infoWindowLayout.findViewById(R.id.textViewTitle);
						TextView textViewAddress=(TextView)infoWindowLayout.findViewById(R.id.textViewAddress);
						TextView textViewContacts=(TextView)infoWindowLayout.findViewById(R.id.textViewContacts);
						ImageView imageViewLogo=(ImageView) infoWindowLayout.findViewById(R.id.imageViewLogo);
						TextView textViewBonus=(TextView) infoWindowLayout.findViewById(R.id.imageViewBonus);
						TextView textViewDistance=(TextView) infoWindowLayout.findViewById(R.id.distanceTextView);
						
						textViewTitle.setText(salesPoint.getTitle());
						textViewAddress.setText(salesPoint.getAddress());
						textViewContacts.setText(salesPoint.getContacts());
						imageViewLogo.setImageBitmap(Utilities.loadImageSync(getActivity(), merchant.getImagePath()));
						textViewBonus.setText(merchant.getBonusPercentage());
						
						if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED)
						{
							if(googleMap!=null)
							{
								try
								{
									// Distance runs from the map's own location dot to the marker;
									// when no location is known yet the call throws, it is caught,
									// and the distance field keeps whatever it showed before.
									textViewDistance.setText(Utilities.getDistanceFromLatLonInM(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude(), marker.getPosition().latitude, marker.getPosition().longitude)+" м");
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						return infoWindowLayout;
					}
				});
				
				// The camera target is chosen in three steps, each overriding the last: these
				// fixed coordinates, then the first geocoder match for the profile city's Russian
				// name, then the last GPS fix when fine location permission is granted.
				double lat = 43.248092;
				double lng = 76.897845;
				try {
					Profile profile = Preferences.getProfile(getActivity());
					City currentCity = db.getCityById(profile.getCityId());
					// Geocoding runs synchronously here; any failure, including a missing profile
					// or city, leaves the previous coordinates in place.
					List<Address> addresses = new Geocoder(getActivity()).getFromLocationName(currentCity.getRussianName(), 1); 
					if (addresses.size() > 0) {
						lat= addresses.get(0).getLatitude();
						lng= addresses.get(0).getLongitude();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED)
				{
					googleMap.setMyLocationEnabled(true);
					googleMap.getUiSettings().setMyLocationButtonEnabled(true);
					googleMap.getUiSettings().setZoomControlsEnabled(true);
					try
					{
						LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
						
						if(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)!=null)
						{
							lat = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude();
							lng = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// Zoom level 10 frames the chosen point at city scale.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 10));
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("merchantId", String.valueOf(merchant.getId()));
				// A page size of 99999 on page 1 asks for every sales point of the merchant in one
				// response.
				params.put("pageSize","99999");
				params.put("pageNum","1");
				getSalesPointList.execute(MerchantFragment.this, params, progress);
			}
		});
		// Lets the map take touch gestures instead of the enclosing scroll view
		view.findViewById(R.id.imageViewOverMap).setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    // ACTION_DOWN and ACTION_MOVE stop the scroll view from intercepting and return
			    // false so the event reaches the map below; ACTION_UP lets the scroll view
			    // intercept again and consumes the event, as does any other action.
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
			        default:
			            return true;
			    }   
			}
		});		
		return view;
	}
	
	/**
	 * Turns each literal backslash-n pair in server text into a real line break, so "Mon-Fri\nSat"
	 * in the stored text shows on two lines; null becomes an empty string.
	 */
	private String formatText(String text)
	{
		return (text!=null)?text.replaceAll("\\\\n", "\\\n"):"";
	}

	private void setContent() {
		// The goods button is shown again only when the merchant reports items, so a call with no
		// mobile info leaves it hidden and the other views untouched.
		showItems.setVisibility(View.GONE);

		if(merchant.getMobileInfo()!=null&&!merchant.getMobileInfo().isEmpty())
		{
			MainActivity.textViewTitle.setText(merchant.getName());
			// The description is HTML; Html.fromHtml keeps its basic formatting in the text view.
			textViewInfo.setText(Html.fromHtml(merchant.getMobileInfo()));
			
			textViewWorkingHours.setText(formatText(merchant.getWorkingHours()));

			textViewContacts.setText(formatText(merchant.getContacts()));
			
			SpannableString content = new SpannableString(formatText(merchant.getUrl()));
			// The whole URL is underlined so the website row looks like a link.
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			textViewWebSite.setText(content);
			
			if(merchant.isHasItems())
			showItems.setVisibility(View.VISIBLE);
			if(merchant.getComment()!=null && !merchant.getComment().equals("")){
				comment_layout.setVisibility(View.VISIBLE);
				commentTextView.setText(Html.fromHtml(merchant.getComment()));
			}
			// Logo loading catches OutOfMemoryError so a large image cannot close the screen; when
			// it is thrown, the bonus text set right after it is skipped as well.
			try
			{
				Utilities.displayImage(getActivity(), merchant.getWideLogoPath(),imageViewLogo);
				textViewBonuses.setText(merchant.getBonusPercentage());
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}
			if (merchant.getId() == MERCHANT_ID_ASSORTI){
				relativeLayoutWorkingHours.setVisibility(View.GONE);
				relativeLayoutContacts.setVisibility(View.GONE);
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				// Height keeps a 760:460 aspect ratio at full screen width; with widthPixels 1080
				// it is 1080/760*460 = 653.68, cut to 653 pixels.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						(int)((displaymetrics.widthPixels/760.0f)*460)
				);
				imageViewVisual.setLayoutParams(params);
				imageViewVisual.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageViewVisual.setImageResource(R.drawable.assorti_finish);
			}
			else {
				try {
					Utilities.displayImage(getActivity(), merchant.getVisualPath(), imageViewVisual);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			if (merchant.getId() == MERCHANT_ID_KCS) {
				try {
					imageViewKopilkaInsurance.setImageResource(R.drawable.image_insurance);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				imageViewKopilkaInsurance.setVisibility(View.VISIBLE);
				imageViewKopilkaInsurance.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://insurance.example/insurance.php?showCalculator=true"));
						startActivity(i);
					}
				});
			}
		}
	}
	/**
	 * Loads the merchant's pin image asynchronously and, when it arrives, places one marker per
	 * entry of arrayListPoints with that image; it runs from onMapReady and from both response
	 * handlers, so it may draw several times.
	 */
	public void addPoints(){
		// Created before loading starts, so drawing is posted back to the looper of the thread
		// that called addPoints rather than to the image loader's callback thread.
		final Handler handler = new Handler();
		// Markers are drawn only when the merchant has a pin path.
		if(merchant.getPinPath()==null) return;
			
		Utilities.loadImage(getActivity(), merchant.getPinPath(), new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view) 
			{
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
			{
			}
			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) 
			{
				// Point list and map are read when the posted task runs, not when loading began,
				// so a list refilled in the meantime is what gets drawn.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(arrayListPoints!=null)
						{
							try
							{
								BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(loadedImage);
								if(googleMap !=null)
								{
									// Clearing first means each run replaces the earlier markers
									// instead of stacking a second set on top of them.
									googleMap.clear();
								}
								for(SalesPoint salesPoint:arrayListPoints)
								{
									Marker marker=googleMap.addMarker(
											new MarkerOptions()
											.icon(image)
											.position(salesPoint.getCoordinate()));
									// Each new marker is linked to its sales point so the info
									// window can show that point's title, address and contacts.
									hashMapMarkerPoint.put(marker, salesPoint);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				});
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) 
			{
			}
		});
	}

	@Override
	public void onResume() {
		// Null checks are needed because onDestroyView sets mapView to null before later callbacks
		// can arrive.
		if(mapView !=null) mapView.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		if(mapView !=null) mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if(mapView !=null) mapView.onDestroy();
		// Clearing the reference stops onDestroy from destroying the same map view a second time.
		mapView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		MainActivity.isMinorPageOpened = false;
		if(mapView !=null) mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mapView !=null) mapView.onLowMemory();
	}

	AbstractRequest getMerchantRequest=new AbstractRequest("/j/LS/site/profile/cli_GetMerchant") {
		@Override
		public void onResponse(Document response) {
			// The root element's result attribute is the status code, and 0 means success.
			int result=Integer.parseInt(response.getDocumentElement().getAttribute("result"));
			String resultDescr=response.getDocumentElement().getAttribute("resultDescr");
			// A code listed in Errors.BACKEND_ERRORS_DESCRIPTOR uses that text; any other code
			// falls back to the server's own resultDescr.
			String errorDescript=Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)?Errors.BACKEND_ERRORS_DESCRIPTOR.get(result):resultDescr;
			if(result==0)
			{
				Element elementMerchant=(Element) response.getElementsByTagName("Merchant").item(0);
				// The record built from the response replaces the cached one, so the local order
				// value is copied across before saving.
				int order = merchant.getOrder();
				merchant = new Merchant(elementMerchant);
				merchant.setOrder(order);
				db.addMerchant(merchant);
				// Views are filled again with the refreshed record, and the screen view is sent to
				// analytics only after the name is known from the server.
				setContent();
				Log.i("GA","Setting screen name: " + merchant.getName());
				MainActivity.mTracker.setScreenName("Merchant~" + merchant.getName());
				MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				// Redraws markers in case the refreshed merchant brought a different pin image.
				addPoints();
			}
			else
			{
				Toast.makeText(getActivity(), errorDescript, Toast.LENGTH_LONG).show();
			}
		}
	};
	AbstractRequest getSalesPointList=new AbstractRequest("/j/LS/site/common/cli_GetSalesPointList") {
		@Override
		public void onResponse(Document response) {
			int result=Integer.parseInt(response.getDocumentElement().getAttribute("result"));
			String resultDescr=response.getDocumentElement().getAttribute("resultDescr");
			String errorDescript=Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)?Errors.BACKEND_ERRORS_DESCRIPTOR.get(result):resultDescr;
			if(result==0)
			{
				ArrayList<SalesPoint> salesPointList=new ArrayList<SalesPoint>();
				NodeList elementsSalesPoint=response.getElementsByTagName("point");
				for(int i=0;i<elementsSalesPoint.getLength();i++)
				{
					SalesPoint salesPoint=new SalesPoint((Element)elementsSalesPoint.item(i));
					// Only live points with both coordinates non-zero are kept, so a point at
					// latitude 0 or longitude 0 is dropped along with dead ones.
					if(salesPoint.getIsAlive()&&salesPoint.getLatitude()!=0&&salesPoint.getLongitude()!=0)
					{
						salesPointList.add(salesPoint);
					}
				}
				// The list is refilled in place, so addPoints and any posted drawing task see the
				// new points through the same object.
				arrayListPoints.clear();
				arrayListPoints.addAll(salesPointList);

				addPoints();
				// This merchant's cached points are deleted and replaced by the filtered server
				// list, so the next map load starts from fresh data.
				db.clearTable("TABLE_SALES_POINTS","POINT_MERCHANT_ID = " + merchant.getId());
				for(SalesPoint point:arrayListPoints)
				{
					db.addSalesPoint(point);
				}
			}
			else	
			{
				Toast.makeText(getActivity(), errorDescript, Toast.LENGTH_LONG).show();			
			}
		}
	};
}
