/*
 * Collects the user's first and last name, checks that each has at least two characters, and
 * PATCHes them to the profile update endpoint with the stored session id. Only an HTTP 200 leads
 * on to AddBirthDateFragment, which gets the same "sender" argument. "sender" decides which
 * activity's analytics tracker records the screen. For "MainActivity" it also hides the toolbar
 * and locks the drawer closed, which onDestroy undoes.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import okhttp3.Response;

import org.json.JSONObject;

public class RegisterNameFragment extends KFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reg_name, container, false);

        final EditText editTextFirstName = (EditText) v.findViewById(R.id.editTextFirstName);
        final EditText editTextLastName = (EditText) v.findViewById(R.id.editTextLastName);

        final Button nextButton = (Button) v.findViewById(R.id.buttonNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length counts every character, including spaces: "A" is rejected and shakes the
                // field, "Al" passes. The first name is checked before the last name.
                if (editTextFirstName.getText().length() < 2) {
                    YoYo.with(Techniques.Shake).duration(800).delay(200).playOn(editTextFirstName);
                    Toast.makeText(getActivity(), getResources().getString(R.string.wrong_first_name_format), Toast.LENGTH_LONG).show();
                } else if (editTextLastName.getText().length() < 2) {
                    YoYo.with(Techniques.Shake).duration(800).delay(200).playOn(editTextLastName);
                    Toast.makeText(getActivity(), getResources().getString(R.string.wrong_last_name_format), Toast.LENGTH_LONG).show();
                } else {
                    Utilities.showProgressDialog(getContext(), "Сохранение имени...");

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("sessionId", Preferences.getString("cookie", "", getContext()));
                    map.put("originatorPlatform", "android");
                    map.put("firstname", editTextFirstName.getText().toString());
                    map.put("lastname", editTextLastName.getText().toString());

                    // AndroidNetworking is initialised with the shared OkHttp client on every
                    // valid tap, just before the request is built.
                    AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());

                    // The request body is the map above serialised as a JSON object, sent with
                    // PATCH to the current services base URL.
                    AndroidNetworking.patch(Utilities.CURRENT_SERVICES + "/client/profile/update")
                            .addJSONObjectBody(new JSONObject(map))
                            .build()
                            .getAsOkHttpResponse(new OkHttpResponseListener() {
                                @Override
                                public void onResponse(Response response) {
                                    Utilities.hideProgressDialog(getContext());
                                    Log.e("PROFILE UPDATE: ", response.toString());
                                    try {
                                        // OkHttp's response body can be read only once, and it is
                                        // consumed here just for logging.
                                        Log.e("PROFILE UPDATE: ", response.body().string() );
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Only status 200 counts as success. Any other code is looked
                                    // up in Errors.BACKEND_ERRORS_DESCRIPTOR, and a code that is
                                    // not a key yields null.
                                    if (response.code() == 200) {
                                        Bundle args = new Bundle();
                                        args.putString("sender", getArguments().getString("sender"));
                                        Fragment fragment = new AddBirthDateFragment();
                                        fragment.setArguments(args);
                                        // The fragment may already be detached when the callback
                                        // arrives, and then getFragmentManager returns null and no
                                        // navigation happens.
                                        if (getFragmentManager() != null) {
                                            getFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commitAllowingStateLoss();
                                        }
                                    } else {
                                        Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(ANError error) {
                                    Utilities.hideProgressDialog(getContext());
                                    Log.e("REG INIT: ", String.valueOf(error.getErrorBody()));
                                    // The toast text is looked up by the ANError error code, the
                                    // same way as the non-200 branch.
                                    Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(error.getErrorCode()), Toast.LENGTH_LONG).show();
                                }
                            });
                    }
            }
        });

        // Switching on a String throws NullPointerException if "sender" is missing. Any value
        // other than the two named ones takes the default branch.
        switch (getArguments().getString("sender")) {
            case "LoginActivity":
                LoginActivity.mTracker.setScreenName("RegisterNamePage");
                LoginActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                nextButton.setText("Далее");
                break;
            case "MainActivity":
                MainActivity.mTracker.setScreenName("RegisterNamePage");
                MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                // Hiding the toolbar and locking the drawer closed keeps the user on this step
                // while it is shown from MainActivity.
                MainActivity.linearLayoutToolbar.setVisibility(View.GONE);
                MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                nextButton.setText("Далее");
                break;
            default:
                nextButton.setText("Далее");
                break;
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This mirrors the "MainActivity" case in onCreateView, restoring the toolbar and drawer
        // only when they were changed. A missing "sender" makes equals throw here.
        if(getArguments().getString("sender").equals("MainActivity")) {
            MainActivity.linearLayoutToolbar.setVisibility(View.VISIBLE);
            MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }
}
