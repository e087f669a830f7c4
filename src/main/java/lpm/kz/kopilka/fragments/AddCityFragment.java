/*
 * Lets the user choose a city from a spinner as one step of profile setup. The spinner first shows
 * cities stored in the local DB, and a server request for the city list then runs each time the
 * view is created. A good reply refills the same list object, sorts it by order, refreshes the
 * adapter and stores each city in the DB. Next sends the chosen city id in a PATCH to the profile
 * update service, and a 200 reply moves to AddEmailFragment. The "sender" argument chooses the
 * tracker and, for MainActivity, hides the toolbar and locks the drawer until the fragment is
 * destroyed.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.CitiesSpinnerAdapter;
import lpm.kz.kopilka.objects.City;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import okhttp3.Response;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AddCityFragment extends KFragment {

    public AddCityFragment() {
    }

    /**
     * This list is created in onCreateView and is shared by the spinner adapter, the city request
     * callback and the Next button.
     */
    private ArrayList<City> arrayListCities;
    private CitiesSpinnerAdapter citiesSpinnerAdapter;
    private DB db;

    /**
     * The reply is an XML document whose root element carries a numeric "result" and a
     * "resultDescr".
     */
    AbstractRequest getCitiesRequest = new AbstractRequest("/j/LS/site/common/cli_GetCityList") {
        @Override
        public void onResponse(Document responseDocument) {
            int resultInt = Integer.parseInt(responseDocument.getDocumentElement().getAttribute("result"));
            String resultDescription = responseDocument.getDocumentElement().getAttribute("resultDescr");
            // A result of 0 means success; any other value is treated as an error code.
            if (resultInt == 0) {
                final ArrayList<City> arrayListCitiesTemp = new ArrayList<>();
                // Each "city" element under the root becomes one City.
                NodeList nodeList = responseDocument.getDocumentElement().getElementsByTagName("city");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);
                    City city = new City(element);


                    arrayListCitiesTemp.add(city);
                }

                // If onCreateView has not set the list yet, the parsed cities are dropped.
                if (arrayListCities != null) {
                    // The list object that was passed to the adapter is cleared and refilled
                    // rather than replaced with a new one.
                    arrayListCities.clear();
                    arrayListCities.addAll(arrayListCitiesTemp);

                    // Sorts ascending by getOrder. For example, orders 2 and 1 give compare = 1,
                    // so the city with order 1 comes first. Collections.sort is stable, so cities
                    // with equal order stay in server order.
                    Collections.sort(arrayListCities, new Comparator<City>() {
                        @Override
                        public int compare(City o1, City o2) {
                            if (o1.getOrder() > o2.getOrder()) {
                                return 1;
                            } else if (o1.getOrder() < o2.getOrder()) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });

                    citiesSpinnerAdapter.notifyDataSetChanged();

                    // Each sorted city is passed to db.addCity; onCreateView fills the spinner
                    // from db.getAllCities before this request replies.
                    for (City city : arrayListCities) {
                        db.addCity(city);
                    }
                }
            } else {
                // A code found in the map gets its local message; otherwise the server's own
                // description is shown.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(resultInt)) {
                    resultDescription = Errors.BACKEND_ERRORS_DESCRIPTOR.get(resultInt);
                }
                Toast.makeText(AddCityFragment.this.getActivity(), resultDescription, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The DB instance is fetched before anything else, because both the first list load and
        // the request callback use it.
        db = DB.getInstance(getActivity());


        View view = inflater.inflate(R.layout.fragment_add_city, container, false);

        final Spinner spinnerCity = (Spinner) view.findViewById(R.id.spinnerCity);

        // Stored cities fill the spinner at once; the request below refreshes them when it
        // replies.
        arrayListCities = db.getAllCities();
        citiesSpinnerAdapter = new CitiesSpinnerAdapter(getActivity(), arrayListCities);

        spinnerCity.setAdapter(citiesSpinnerAdapter);

        HashMap data = new HashMap();
        data.put("noparams", "noparams");
        getCitiesRequest.execute(this, data, null);

        final Button buttonNext = (Button) view.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no cities loaded, the click does nothing.
                if (arrayListCities.size() > 0) {
                    Utilities.showProgressDialog(getContext(), "Сохранение города...");

                    HashMap requestBodyHashMap = new HashMap();
                    requestBodyHashMap.put("sessionId", Preferences.getString("cookie", "", getContext()));
                    requestBodyHashMap.put("originatorPlatform", "android");

                    // If reading the selected City fails for any reason, such as no selection, the
                    // id falls back to "8".
                    try {
                        requestBodyHashMap.put("cityId", String.valueOf(((City) spinnerCity.getSelectedItem()).getId()));
                    } catch (Exception e) {
                        requestBodyHashMap.put("cityId", "8");
                    }

                    AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
                    AndroidNetworking.patch(Utilities.CURRENT_SERVICES + "/client/profile/update")
                            .addJSONObjectBody(new JSONObject(requestBodyHashMap))
                            .build()
                            .getAsOkHttpResponse(new OkHttpResponseListener() {
                                @Override
                                public void onResponse(Response response) {
                                    Utilities.hideProgressDialog(getContext());
                                    Log.e("PROFILE UPDATE: ", response.toString());
                                    try {
                                        Log.e("PROFILE UPDATE: ", response.body().string());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Only HTTP 200 moves on to the email step, passing "sender"
                                    // along; other codes are looked up in
                                    // Errors.BACKEND_ERRORS_DESCRIPTOR.
                                    if (response.code() == 200) {
                                        Bundle args = new Bundle();
                                        args.putString("sender", getArguments().getString("sender"));
                                        Fragment addEmailFragment = new AddEmailFragment();
                                        addEmailFragment.setArguments(args);
                                        // The fragment manager can be null if the fragment was
                                        // detached before the reply; commitAllowingStateLoss
                                        // allows the swap after state has been saved.
                                        if (getFragmentManager() != null) {
                                            getFragmentManager().beginTransaction().replace(R.id.frameLayout, addEmailFragment).commitAllowingStateLoss();
                                        }
                                    } else {
                                        Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
                                    }
                                }
                                @Override
                                public void onError(ANError anError) {
                                    Utilities.hideProgressDialog(getContext());

                                    Log.e("REG INIT: ", String.valueOf(anError.getErrorBody()));
                                    // Transport failures use the ANError code to find the message
                                    // in the same map.
                                    Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();
                                }

                            });
                }
            }
        });

        switch (getArguments().getString("sender")) {
            case "LoginActivity":
                LoginActivity.mTracker.setScreenName("RegisterCityPage");
                LoginActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                buttonNext.setText("Далее");
                break;
            case "MainActivity":
                MainActivity.mTracker.setScreenName("RegisterCityPage");
                MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                // When opened from MainActivity, the toolbar is hidden and the drawer is locked
                // closed while this step is shown.
                MainActivity.linearLayoutToolbar.setVisibility(View.GONE);
                MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                buttonNext.setText("Далее");
                break;
            default:
                buttonNext.setText("Далее");
                break;
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes both MainActivity changes made in onCreateView: the toolbar is shown again and
        // the drawer is unlocked.
        if (getArguments().getString("sender").equals("MainActivity")) {

            MainActivity.linearLayoutToolbar.setVisibility(View.VISIBLE);
            MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

    }
}
