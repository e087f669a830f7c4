/*
 * Sets the user's PIN after the user enters it twice, for either a new registration or a PIN
 * reset. Pressing Next checks the two fields and shakes the offending one with a toast if they
 * fail. Otherwise it sends one of two requests chosen by the "sender" argument. "Register" posts
 * the phone, the security code, the PIN and device details to the registration-complete endpoint.
 * "Remind" patches the profile of the stored session with the new PIN. A progress dialog is shown
 * before sending and hidden at the start of every callback.
 */
package lpm.kz.kopilka.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.util.Calendar;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import okhttp3.Response;

import org.json.JSONObject;

public class NewPasswordFragment extends KFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LoginActivity.mTracker.setScreenName("NewPasswordPage");
        LoginActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        View view = inflater.inflate(R.layout.fragment_new_password, container, false);

        final EditText editTextPassword = (EditText) view.findViewById(R.id.editTextPassword);
        final EditText editTextRepeatPassword = (EditText) view.findViewById(R.id.editTextRepeatPassword);
        // Focus starts in the first PIN field.
        editTextPassword.requestFocus();

        Button buttonNext = (Button) view.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden before validation, so the shake animation and toast are
                // visible.
                Utilities.hideKeyBoard(getActivity());

                // Only a length under 4 is rejected, so "12" fails and "1234" passes; the repeat
                // field is never length-checked and only has to match.
                if (editTextPassword.getText().length() < 4) {
                    YoYo.with(Techniques.Shake).duration(800).delay(200).playOn(editTextPassword);
                    Toast.makeText(getActivity(), "PIN-код должен состоять из 4 символов", Toast.LENGTH_LONG).show();
                } else if (!editTextPassword.getText().toString().equals(editTextRepeatPassword.getText().toString())) {
                    YoYo.with(Techniques.Shake).duration(800).delay(200).playOn(editTextRepeatPassword);
                    Toast.makeText(getActivity(), "PIN-коды должны совпадать", Toast.LENGTH_LONG).show();
                } else {

                    Utilities.showProgressDialog(getContext(), "Сохранение пин-кода...");

                    HashMap<String, Object> map = new HashMap<>();

                    // Only "Register" and "Remind" send a request; a null "sender" argument makes
                    // the switch throw a NullPointerException.
                    switch (getArguments().getString("sender")) {
                        case "Register":
                            // The phone number comes from the profile preferences and the security
                            // code from this fragment's arguments.
                            map.put("cellPhoneNum", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE", getContext()));
                            map.put("secCode", getArguments().getString("secCode"));
                            map.put("pin", editTextPassword.getText().toString());
                            map.put("originatorPlatform", "android");
                            map.put("model", Build.MODEL);
                            map.put("manufacturer", Build.MANUFACTURER);
                            map.put("inviteCode", "");
                            map.put("deviceId", Utilities.getDeviceId(getActivity()));
                            map.put("pushToken", Preferences.getString("registration_id", "", getActivity()));

                            // The networking library is initialized with the shared OkHttp client
                            // before each request.
                            AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
                            // The map is serialized as a JSON request body.
                            AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/client/reg/complete")
                                    .addJSONObjectBody(new JSONObject(map))
                                    .build().getAsOkHttpResponse(new OkHttpResponseListener() {
                                @Override
                                public void onResponse(Response response) {
                                    Utilities.hideProgressDialog(getContext());
                                    Log.e("REG COMPLETE: ", response.toString());

                                    if (response.code() == 200) {
                                        try {

                                            // Clears the resend state that the 406 branch below
                                            // stores.
                                            Preferences.setString("confirmationSender", "", getActivity());
                                            Preferences.setString("nextResend", "", getActivity());
                                            // Any failure while reading the body or the
                                            // "sessionId" field is caught and only printed, so the
                                            // user stays on this page with the dialog already
                                            // hidden.
                                            JSONObject responseObject = new JSONObject(response.body().string());
                                            String sessionId = responseObject.getString("sessionId");

                                            // Stored under "cookie", the same key that other
                                            // screens such as MyTicketsFragment read as their
                                            // sessionId.
                                            Preferences.setString("cookie", sessionId, getContext());

                                            Bundle bundle = new Bundle();
                                            bundle.putString("sender", "LoginActivity");
                                            Fragment fragment = new RegisterNameFragment();
                                            fragment.setArguments(bundle);
                                            // The callback can arrive after the activity has saved
                                            // its state, and commitAllowingStateLoss lets the
                                            // replace go through in that case.
                                            getFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commitAllowingStateLoss();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (response.code() == 406) {
                                        // The body is not read on this path, so it is closed to
                                        // release the OkHttp response.
                                        response.body().close();

                                        // Records that confirmation was started by registration,
                                        // together with the current time in milliseconds as
                                        // "nextResend".
                                        Preferences.setString("confirmationSender", "Register", getActivity());
                                        Preferences.setString("nextResend", String.valueOf(Calendar.getInstance().getTimeInMillis()), getActivity());

                                        // Returns to the code confirmation screen marked as
                                        // "Register", since the server reported a wrong security
                                        // code.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("sender", "Register");
                                        Fragment fragment = new LoginConfirmationFragment();
                                        fragment.setArguments(bundle);
                                        getFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commitAllowingStateLoss();
                                        Toast.makeText(getContext(), "Введен неверный код безопасности", Toast.LENGTH_LONG).show();

                                    } else {
                                        // The message is looked up by HTTP status in the backend
                                        // error map.
                                        Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
                                        response.body().close();
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    Utilities.hideProgressDialog(getContext());
                                    Log.e("REG COMPLETE: ", String.valueOf(anError.getErrorBody()));
                                    // Failed requests are reported by looking up the error code
                                    // from ANError in the same map.
                                    Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();
                                }
                            });

                            break;

                        case "Remind":

                            // Reuses the session stored as "cookie" to identify the account whose
                            // PIN changes; no phone or security code is sent.
                            map.put("sessionId", Preferences.getString("cookie", "", getContext()));
                            map.put("originatorPlatform", "android");
                            map.put("pin", editTextPassword.getText().toString());

                            AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
                            AndroidNetworking.patch(Utilities.CURRENT_SERVICES + "/client/profile/update")
                                    .addJSONObjectBody(new JSONObject(map))
                                    .build().getAsOkHttpResponse(new OkHttpResponseListener() {
                                @Override
                                public void onResponse(Response response) {
                                    Utilities.hideProgressDialog(getContext());
                                    Log.e("PROFILE UPDATE: ", response.toString());

                                    try {
                                        // Reading the body only for logging also consumes it, so
                                        // it cannot be read again later.
                                        Log.e("PROFILE UPDATE: ", response.body().string());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Only status 200 opens MainActivity, and finish() removes the
                                    // current activity so Back does not return to PIN entry.
                                    if (response.code() == 200) {

                                        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                                        getActivity().finish();
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    Utilities.hideProgressDialog(getContext());
                                    Log.e("REG INIT: ", String.valueOf(anError.getErrorBody()));
                                    Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();
                                }
                            });

                            break;
                    }
                }
            }
        });

        return view;
    }
}
