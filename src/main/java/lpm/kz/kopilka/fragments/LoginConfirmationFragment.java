/*
 * Runs the SMS-code confirmation screen shared by the login, password-recovery and registration
 * flows, and picks its behaviour from the "sender" string in the fragment arguments. onCreateView
 * does all the wiring: it asks for the city list, starts a one-second timer that drives a
 * 60-second resend countdown, and attaches the listeners for the phone icon, the resend button and
 * the code field. The resend handler and the code watcher each post JSON to a backend endpoint
 * chosen by sender. On success they either open MainActivity, keeping the returned sessionId under
 * "cookie", or hand the typed code to NewPasswordFragment. The "nextResend" timestamp in
 * Preferences is the shared state: the network callbacks write it, the timer and the resend button
 * read it, and onDestroy stops the timer.
 */
package lpm.kz.kopilka.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.MainActivity;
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

/**
 * Every navigation step replaces R.id.frameLayout, so the host activity's layout must contain a
 * container with that id.
 */
public class LoginConfirmationFragment extends KFragment {

    /**
     * Countdown label; it is visible while the resend wait runs and set to GONE once the wait is
     * over.
     */
    private TextView textView_timeLeft;
    /**
     * Single timer driving the countdown. It is kept in a field so that onCreateView, onDestroy
     * and the tick's own catch block can cancel it.
     */
    private Timer t;
    /**
     * Resend button; the timer tick, the click handler and every network callback change its
     * enabled state or colour.
     */
    private Button buttonResend;
    private DB db;
    /**
     * Filled from db.getAllCities and later cleared and refilled in place by getCitiesRequest; if
     * it is null, the fetched cities are dropped.
     */
    private ArrayList<City> arrayListCities;

    /**
     * Key used both for the pin in the fragment arguments (sent by the pin resend) and for the
     * default shared-preferences entry removed when a code check returns 404.
     */
    private static final String PIN = "pin";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cities are loaded before the request starts, so the response handler has a list to
        // refill.
        db = DB.getInstance(getActivity());
        arrayListCities = db.getAllCities();

        // Reports a screen view through the tracker that LoginActivity holds as a static field.
        LoginActivity.mTracker.setScreenName("LoginConfirmationPage");
        LoginActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        View view = inflater.inflate(R.layout.fragment_login_confirmation, container, false);

        TextView textViewContacts = (TextView) view.findViewById(R.id.textViewContacts);
        textView_timeLeft = (TextView) view.findViewById(R.id.text_timeLeft);
        EditText editTextActivationCode = (EditText) view.findViewById(R.id.editTextActivationCode);
        buttonResend = (Button) view.findViewById(R.id.buttonResend);
        // Resend starts in the muted colour; the timer switches it to the accent colour only after
        // the wait ends.
        buttonResend.setTextColor(getResources().getColor(R.color.colorSecondaryText));

        // Shows the stored cell number with +7 in front of it.
        textViewContacts.setText( "+7" + Preferences.getProfile(getActivity()).getCellPhone());

        ImageView imageViewPhone = (ImageView) view.findViewById(R.id.imageViewPhone);
        imageViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone icon lets the user enter another number. The stored phone and
                // nextResend are cleared before the login screen replaces this one, so no stale
                // countdown carries over.
                Preferences.setProfileString("PROFILE_PREFERENCES_CELL_PHONE", "" , getActivity());
                Preferences.setString("nextResend", "" , getActivity());
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frameLayout, new LoginFragment());
                fragmentTransaction.commit();
            }
        });

        // The city list request takes no real parameters, so the map holds only a placeholder
        // pair.
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("noparams","noparams");

        // The result is handled by the onResponse override of getCitiesRequest, defined at the end
        // of the class.
        getCitiesRequest.execute(this, requestParams, null);

        // onCreateView runs again each time the view is recreated while the fragment instance
        // keeps its field. Cancelling the old timer first stops two timers from updating the same
        // views.
        if (t != null){
            t.cancel();
            t = null;
        }

        t = new Timer();
        // Ticks every 1000 ms with no initial delay. TimerTask runs on the timer's background
        // thread, so the view updates are posted to the UI thread.
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // nextResend holds the millisecond time of the last SMS send, and a
                            // resend becomes allowed 60000 ms after it. A missing key reads as
                            // "0", so the wait is long over and the button turns active on the
                            // first tick.
                            Long startTime = Long.parseLong(Preferences.getString("nextResend","0",getActivity())) + 60000;
                            Calendar calendar = Calendar.getInstance();
                            long currentTime = calendar.getTimeInMillis();
                            // Example: stored 1,000,000 and now 1,025,500 gives startTime
                            // 1,060,000 and timeLeft 34,500 ms.
                            Long timeLeft = startTime-currentTime;
                            if (timeLeft > 0){
                                Long minutes = timeLeft / 60000;
                                // Continuing the example, 34,500 / 60000 = 0 minutes and 34,500 %
                                // 60000 / 1000 = 34 seconds.
                                Long seconds = timeLeft % 60000 / 1000;
                                textView_timeLeft.setVisibility(View.VISIBLE);
                                buttonResend.setTextColor(getResources().getColor(R.color.colorSecondaryText));
                                // Minutes always get a single leading 0, and seconds below 10 get
                                // one too, so 34,500 ms shows 00:34 and 5,200 ms shows 00:05.
                                // While the stored time is not in the future, minutes is 0 or 1.
                                String timeLeftString = "Доступно через: 0" + minutes + ":" + (seconds>9?seconds:"0"+seconds);
                                textView_timeLeft.setText(timeLeftString);
                            }else{
                                // Once the wait is over, every later tick hides the label and
                                // enables and highlights the button again.
                                textView_timeLeft.setVisibility(View.GONE);
                                buttonResend.setEnabled(true);
                                buttonResend.setTextColor(getResources().getColor(R.color.colorAccent));
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            if (t != null){
                                t.cancel();
                                t = null;
                            }
                        }
                    }
                });
            }
        },0,1000);

        buttonResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same 60-second rule as the timer: taps before the wait expires do nothing, with
                // no message shown.
                Long startTime = Long.parseLong(Preferences.getString("nextResend","0",getActivity())) + 60000;
                Calendar calendar = Calendar.getInstance();
                long currentTime = calendar.getTimeInMillis();
                if (currentTime > startTime){
                    Utilities.showProgressDialog(getContext() , "Отрпавка нового SMS...");
                    LoginActivity.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("LoginConfirmationPage")
                            .setAction("ResendChallenge")
                            .build());
                    // Disabled while the request is in flight; both callbacks of the Remind,
                    // Verify and Register requests set it enabled again.
                    buttonResend.setEnabled(false);
                    HashMap<String, Object> requestParams = new HashMap<>();
                    // Remind asks for a new recovery SMS, Verify repeats the pin login, and
                    // Register repeats the registration start.
                    switch (getArguments().getString("sender")){
                        case "Remind":
                            requestParams.put("originatorPlatform", "android");
                            requestParams.put("cellPhoneNum", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE",getContext()));
                            requestParams.put("deviceId",Utilities.getDeviceId(getActivity()));
                            // The networking library is initialized with the application context
                            // and the client from Utilities before each post.
                            AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
                            AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/client/login/recover")
                                    .addJSONObjectBody(new JSONObject(requestParams))
                                    .build()
                                    .getAsOkHttpResponse(new OkHttpResponseListener() {
                                        @Override
                                        public void onResponse(Response response) {
                                            Utilities.hideProgressDialog(getContext());
                                            buttonResend.setEnabled(true);
                                            try {
                                                Log.e("LOGIN REMIND: ", response.toString());
                                                // string() consumes the body, so this log line is
                                                // its only read in the Remind branch; the status
                                                // check below uses response.code(), which needs no
                                                // body.
                                                Log.e("LOGIN REMIND: ", response.body().string());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (response.code() == 200){
                                                try {
                                                    // Storing the current time restarts the 60-second
                                                    // countdown, because the timer rereads nextResend
                                                    // every second.
                                                    Preferences.setString("nextResend",String.valueOf(Calendar.getInstance().getTimeInMillis()) , getActivity());
                                                    Toast.makeText(getContext(), "Вам повторно отправлено SMS с кодом безопасности", Toast.LENGTH_LONG).show();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else{
                                                // For any non-200 status, the message shown is the
                                                // Errors lookup keyed by the HTTP status.
                                                Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        @Override
                                        public void onError(ANError anError) {
                                            Utilities.hideProgressDialog(getContext());
                                            Log.e("LOGIN REMIND: ", String.valueOf(anError.getErrorBody()));
                                            buttonResend.setEnabled(true);
                                            Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();
                                        }
                                    });
                            break;
                        case "Verify":
                            requestParams.put("originatorPlatform", "android");
                            requestParams.put("cellPhoneNum", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE",getContext()));
                            // This resend replays the pin login. The pin comes from the fragment
                            // arguments under PIN, not from the code field.
                            requestParams.put("pin", getArguments().getString(PIN));
                            requestParams.put("deviceId",Utilities.getDeviceId(getActivity()));
                            requestParams.put("model", Build.MODEL);
                            requestParams.put("manufacturer", Build.MANUFACTURER);
                            // The push token is read from the registration_id preference and is an
                            // empty string if none is saved.
                            requestParams.put("pushToken", Preferences.getString("registration_id", "",getActivity()));
                            AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
                            AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/client/login/pin")
                                    .addJSONObjectBody(new JSONObject(requestParams))
                                    .build()
                                    .getAsOkHttpResponse(new OkHttpResponseListener() {
                                        @Override
                                        public void onResponse(Response response) {
                                            Utilities.hideProgressDialog(getContext());
                                            buttonResend.setEnabled(true);
                                            Log.e("LOGIN PIN: ", response.toString());
                                            if (response.code() == 200){
                                                try {
                                                    // Clearing confirmationSender and nextResend ends
                                                    // the pending confirmation before the app leaves
                                                    // this screen; the sessionId read from the JSON body
                                                    // is stored as cookie.
                                                    Preferences.setString("confirmationSender","" , getActivity());
                                                    Preferences.setString("nextResend","" , getActivity());
                                                    Preferences.setString("cookie", new JSONObject(response.body().string()).getString("sessionId") , getContext());
                                                    getActivity().startActivity(new Intent(getContext(), MainActivity.class));
                                                    // finish() removes the login activity, so Back from
                                                    // MainActivity does not return to it.
                                                    getActivity().finish();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            } else if (response.code() == 403){
                                                // On a wrong pin, only a message is shown:
                                                // nextResend is unchanged and the button was already
                                                // re-enabled above.
                                                Toast.makeText(getContext(), "Введен неверный PIN-код", Toast.LENGTH_LONG).show();
                                            } else if (response.code() == 404){
                                                // An unknown number wipes the pending state and the
                                                // stored phone, then returns to the login screen.
                                                // commitAllowingStateLoss lets the transaction run
                                                // even if the activity saved its state while the
                                                // request was in flight.
                                                Preferences.setString("confirmationSender","" , getActivity());
                                                Preferences.setString("nextResend","" , getActivity());
                                                Preferences.setProfileString("PROFILE_PREFERENCES_CELL_PHONE","",getActivity());
                                                Toast.makeText(getContext(), "Пользователь с таким номером не зарегестрирован", Toast.LENGTH_LONG).show();
                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                fragmentTransaction.replace(R.id.frameLayout, new LoginFragment());
                                                fragmentTransaction.commitAllowingStateLoss();
                                            } else if (response.code() == 406){
                                                // Status 406 is treated as a fresh SMS having been
                                                // sent, so the countdown restarts just as after a
                                                // successful resend.
                                                Preferences.setString("nextResend",String.valueOf(Calendar.getInstance().getTimeInMillis()) , getActivity());
                                                Toast.makeText(getContext(), "Вам повторно отправлено SMS с кодом безопасности", Toast.LENGTH_LONG).show();
                                            } else{
                                                Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
                                            }
                                            // The body is closed for every status; the 200 branch
                                            // has already read it through string().
                                            response.body().close();
                                        }

                                        @Override
                                        public void onError(ANError anError) {
                                            Utilities.hideProgressDialog(getContext());
                                            Log.e("LOGIN PIN: ", String.valueOf(anError.getErrorBody()));
                                            buttonResend.setEnabled(true);
                                            Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();
                                        }
                                    });
                            break;
                        case "Register":
                            requestParams.put("cellPhoneNum",Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE",getContext()));
                            // The captcha response is sent as an empty string.
                            requestParams.put("gCaptchaResponse", "");
                            requestParams.put("originatorPlatform", "android");
                            AndroidNetworking.initialize(getActivity().getApplicationContext() , Utilities.getOkHttpClient());
                            AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/client/reg/init")
                                    .addJSONObjectBody(new JSONObject(requestParams))
                                    .build()
                                    .getAsOkHttpResponse(new OkHttpResponseListener() {
                                        @Override
                                        public void onResponse(Response response) {
                                            Utilities.hideProgressDialog(getContext());
                                            Log.e("REG INIT: ", response.toString());
                                            // The body is closed before the status check, since
                                            // only the status code is used.
                                            response.body().close();
                                            buttonResend.setEnabled(true);
                                            if (response.code() == 200){
                                                Preferences.setString("nextResend",String.valueOf(Calendar.getInstance().getTimeInMillis()) , getActivity());
                                                Toast.makeText(getActivity(), "Вам повторно отправлено SMS с кодом безопасности", Toast.LENGTH_LONG).show();
                                                // Shows the countdown label at once instead of
                                                // waiting for the next timer tick, which would set
                                                // it again anyway.
                                                textView_timeLeft.setVisibility(View.VISIBLE);
                                                buttonResend.setTextColor(getResources().getColor(R.color.colorSecondaryText));
                                            } else{
                                                Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        @Override
                                        public void onError(ANError anError) {
                                            Utilities.hideProgressDialog(getContext());
                                            Log.e("REG INIT: ", String.valueOf(anError.getErrorBody()));
                                            buttonResend.setEnabled(true);
                                            Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();
                                        }
                                    });
                            break;
                    }

                }
            }


        });

        // Focus starts in the code field, so the user can type the SMS code straight away.
        editTextActivationCode.requestFocus();

        editTextActivationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // A check fires only when the field holds exactly 4 characters. Typing a fifth or
                // deleting down to 3 sends nothing, and coming back to 4 sends the check again.
                if (editable.length() == 4) {
                    // The keyboard is hidden before the check starts.
                    Utilities.hideKeyBoard(getActivity());
                    HashMap<String, Object> requestParams = new HashMap<>();
                    switch (getArguments().getString("sender")){
                        case "Verify":
                            Utilities.showProgressDialog(getContext() , "Проверка кода...");
                            requestParams.put("originatorPlatform", "android");
                            requestParams.put("cellPhoneNum", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE",getContext()));
                            // secCode is the typed SMS code, unlike the pin resend, which sends
                            // the pin argument.
                            requestParams.put("secCode", editable.toString());
                            requestParams.put("deviceId",Utilities.getDeviceId(getActivity()));
                            requestParams.put("model", Build.MODEL);
                            requestParams.put("manufacturer", Build.MANUFACTURER);
                            requestParams.put("pushToken", Preferences.getString("registration_id", "",getActivity()));
                            AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
                            // Verify checks the code on the verify endpoint and, on success, logs
                            // in the same way as the pin resend: the session is stored and
                            // MainActivity opens.
                            AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/client/login/verify")
                                    .addJSONObjectBody(new JSONObject(requestParams))
                                    .build()
                                    .getAsOkHttpResponse(new OkHttpResponseListener() {
                                        @Override
                                        public void onResponse(Response response) {
                                            Utilities.hideProgressDialog(getContext());
                                            Log.e("REG INIT: ", response.toString());
                                            if (response.code() == 200){
                                                try {
                                                    Preferences.setString("confirmationSender","" , getActivity());
                                                    Preferences.setString("nextResend","" , getActivity());
                                                    Preferences.setString("cookie", new JSONObject(response.body().string()).getString("sessionId") , getContext());
                                                    getActivity().startActivity(new Intent(getContext(), MainActivity.class));
                                                    getActivity().finish();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            } else if (response.code() == 403){
                                                // A wrong code only shows a message; the field keeps
                                                // its text, so editing it back to 4 characters tries
                                                // again.
                                                Toast.makeText(getContext(), "Введен неверный код-безопасности", Toast.LENGTH_LONG).show();
                                            } else if (response.code() == 404){
                                                Preferences.setString("confirmationSender","" , getActivity());
                                                Preferences.setString("nextResend","" , getActivity());
                                                Preferences.setProfileString("PROFILE_PREFERENCES_CELL_PHONE","",getActivity());
                                                // Besides the pending state and the phone, this 404
                                                // branch also removes the PIN entry from the default
                                                // shared preferences, which the pin-resend 404
                                                // branch does not do.
                                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(PIN).apply();
                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                fragmentTransaction.replace(R.id.frameLayout, new LoginFragment());
                                                fragmentTransaction.commitAllowingStateLoss();
                                                Toast.makeText(getContext(), "Пользователь с таким номером не зарегестрирован", Toast.LENGTH_LONG).show();
                                            } else{
                                                Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
                                            }
                                            // The body is closed after every status; on 200 it was
                                            // already read for the sessionId.
                                            response.body().close();
                                        }
                                        @Override
                                        public void onError(ANError anError) {
                                            Utilities.hideProgressDialog(getContext());
                                            Log.e("REG INIT: ", String.valueOf(anError.getErrorBody()));
                                            Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();
                                        }
                                    });
                            break;
                        case "Remind":
                            Utilities.showProgressDialog(getContext() , "Проверка кода...");
                            requestParams.put("originatorPlatform", "android");
                            requestParams.put("cellPhoneNum", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE",getContext()));
                            requestParams.put("secCode", editable.toString());
                            requestParams.put("deviceId",Utilities.getDeviceId(getActivity()));
                            requestParams.put("model", Build.MODEL);
                            requestParams.put("manufacturer", Build.MANUFACTURER);
                            requestParams.put("pushToken", Preferences.getString("registration_id", "",getActivity()));
                            AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
                            // Remind posts to the same verify endpoint with the same fields as
                            // Verify, but on success it opens NewPasswordFragment instead of
                            // MainActivity.
                            AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/client/login/verify")
                                    .addJSONObjectBody(new JSONObject(requestParams))
                                    .build()
                                    .getAsOkHttpResponse(new OkHttpResponseListener() {
                                        @Override
                                        public void onResponse(Response response) {
                                            Utilities.hideProgressDialog(getContext());
                                            Log.e("REG INIT: ", response.toString());
                                            if (response.code() == 200){
                                                try {
                                                    Preferences.setString("confirmationSender","" , getActivity());
                                                    Preferences.setString("nextResend","" , getActivity());
                                                    // The sessionId is saved before moving on, so the
                                                    // new-password step runs with the verified session
                                                    // already stored.
                                                    Preferences.setString("cookie", new JSONObject(response.body().string()).getString("sessionId") , getContext());
                                                    Fragment passwordFrag = new NewPasswordFragment();
                                                    Bundle passwordBundle = new Bundle();
                                                    passwordBundle.putString("secCode" , editable.toString());
                                                    // putAll runs after putString, so a secCode already
                                                    // present in the arguments would replace the typed
                                                    // one; sender and the other arguments are passed on
                                                    // unchanged.
                                                    passwordBundle.putAll(getArguments());
                                                    passwordFrag.setArguments(passwordBundle);
                                                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                    fragmentTransaction.replace(R.id.frameLayout, passwordFrag);
                                                    fragmentTransaction.commitAllowingStateLoss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            } else if (response.code() == 403){
                                                Toast.makeText(getContext(), "Введен неверный код-безопасности", Toast.LENGTH_LONG).show();
                                            } else if (response.code() == 404){
                                                Preferences.setString("confirmationSender","" , getActivity());
                                                Preferences.setString("nextResend","" , getActivity());
                                                Preferences.setProfileString("PROFILE_PREFERENCES_CELL_PHONE","",getActivity());
                                                // Same cleanup as the Verify 404 branch: pending
                                                // state, stored phone and the PIN preference are all
                                                // cleared before returning to the login screen.
                                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(PIN).apply();
                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                fragmentTransaction.replace(R.id.frameLayout, new LoginFragment());
                                                fragmentTransaction.commitAllowingStateLoss();
                                                Toast.makeText(getContext(), "Пользователь с таким номером не зарегестрирован", Toast.LENGTH_LONG).show();
                                            } else{
                                                Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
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
                        case "Register":
                            // Registration makes no request here: the typed code, along with the
                            // original arguments, goes straight to NewPasswordFragment. A plain
                            // commit is used because this runs during a text event rather than in
                            // a late network callback.
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            Fragment nextFrag= new NewPasswordFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("secCode" , editable.toString());
                            bundle.putAll(getArguments());
                            nextFrag.setArguments(bundle);
                            fragmentTransaction.replace(R.id.frameLayout, nextFrag);
                            fragmentTransaction.commit();
                            break;
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops the ticks once the fragment is destroyed, so no runnable is posted
        // for views that are gone.
        if (t != null){
            t.cancel();
            t = null;
        }
    }

    /**
     * Request object for the city-list path. Its onResponse override receives the reply as an XML
     * Document.
     */
    AbstractRequest getCitiesRequest = new AbstractRequest("/j/LS/site/common/cli_GetCityList") {
        @Override
        public void onResponse(Document doc) {
            // The root element's result attribute carries the status, and 0 means success.
            int resultCode = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String resultDescription = doc.getDocumentElement().getAttribute("resultDescr");
            if( resultCode == 0){
                ArrayList<City> list = new ArrayList<City>();
                // Each city element under the root becomes one City object, in document order.
                NodeList nodeList = doc.getDocumentElement().getElementsByTagName("city");
                for (int i = 0; i < nodeList.getLength(); i++){
                    Element city = (Element) nodeList.item(i);
                    list.add(new City(city));
                }
                // The shared list is cleared and refilled in place. It is then sorted by getOrder
                // in ascending order, and each city is passed to db.addCity in that sorted order.
                if (arrayListCities != null) {
                    arrayListCities.clear();
                    arrayListCities.addAll(list);
                    Collections.sort(arrayListCities, new Comparator<City>() {
                        @Override
                        public int compare(City lhs, City rhs) {
                            // Three-way comparison on getOrder; for example, orders 3, 1, 2 sort
                            // to 1, 2, 3. Equal orders return 0, and because Collections.sort is
                            // stable they keep their document order.
                            if (lhs.getOrder() > rhs.getOrder()) {
                                return 1;
                            } else if (lhs.getOrder() < rhs.getOrder()) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    for (City city : arrayListCities) {
                        db.addCity(city);
                    }
                }
            }else{
                // For a known result code the message comes from Errors; otherwise the server's
                // resultDescr text is shown as it is.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(resultCode)) {
                    resultDescription = Errors.BACKEND_ERRORS_DESCRIPTOR.get(resultCode);
                }
                Toast.makeText(getActivity() , resultDescription , Toast.LENGTH_LONG).show();
            }
        }
    };
}
