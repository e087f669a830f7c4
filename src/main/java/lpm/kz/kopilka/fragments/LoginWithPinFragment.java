/*
 * Runs the PIN login screen. A four-character PIN, typed or filled in by fingerprint, is posted to
 * the login service, and the response code decides what happens next: open the main screen, clear
 * the saved PIN, return to phone entry, or ask for an SMS code. Fingerprint login decrypts a PIN
 * saved after an earlier successful login and writes it into the PIN field, which fires the same
 * text watcher that submits typed PINs. The encrypted PIN under the "pin" key in default shared
 * preferences is the shared state. It is written after a 200 login, removed on 403, 404, 406 and
 * successful recovery, and its presence decides whether the fingerprint area is shown and the
 * sensor armed. A recovery link requests an SMS reminder, and a change-phone link closes the
 * current session before logging out.
 */
package lpm.kz.kopilka.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.Cipher;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.CryptoUtils;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.FingerprintUtils;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import okhttp3.Response;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Lives in a host activity whose frameLayout container the response handlers replace with other
 * login fragments.
 */
public class LoginWithPinFragment extends KFragment {

    /**
     * Serves as the shared-preferences key for the encrypted PIN and as the argument key that
     * passes the typed PIN to LoginConfirmationFragment.
     */
    private static final String PIN = "pin";

    /**
     * Set in onCreateView, so onResume and the network callbacks rely on onCreateView having run
     * first.
     */
    private SharedPreferences mPreferences;

    private EditText editTextPin;
    /**
     * Its visibility doubles as a flag: onResume re-arms the sensor only while this area is
     * visible.
     */
    LinearLayout layoutFingerprint;
    /**
     * Stays null until prepareSensor gets a usable crypto object, which is why every cancel call
     * checks it first.
     */
    private FingerprintHelper mFingerprintHelper;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LoginActivity.mTracker.setScreenName("LoginWithPasswordPage");
        LoginActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        View view = inflater.inflate(R.layout.fragment_login_with_pin, container, false);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        layoutFingerprint = (LinearLayout)view.findViewById(R.id.layoutFingerprint);

        // Fingerprint login is offered only from API 23, and only when a PIN was saved by an
        // earlier successful login; otherwise the area is hidden and any running scan is
        // cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(mPreferences.getString(PIN, null) != null){
                layoutFingerprint.setVisibility(View.VISIBLE);
                if(mPreferences.contains(PIN)) {
                    prepareSensor();
                }
            }else{
                layoutFingerprint.setVisibility(View.GONE);
                if(mFingerprintHelper != null) {
                    mFingerprintHelper.cancel();
                }
            }
        }else{
            layoutFingerprint.setVisibility(View.GONE);
        }


        Button buttonLoginWithPin = (Button)view.findViewById(R.id.buttonLoginWithPin);

        buttonLoginWithPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Choosing to type the PIN hides the fingerprint area and stops the scan, and the
                // hidden area also keeps onResume from re-arming it.
                layoutFingerprint.setVisibility(View.GONE);
                if(mFingerprintHelper != null) {
                    mFingerprintHelper.cancel();
                }
            }
        });


        TextView textViewLoginWithPassword = (TextView)view.findViewById(R.id.textViewLoginWithPassword);
        TextView textViewRemember = (TextView)view.findViewById(R.id.textViewRemember);
        TextView textViewChangePhone = (TextView)view.findViewById(R.id.textViewChangePhone);

        editTextPin = (EditText)view.findViewById(R.id.editTextPin);

        editTextPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Runs both for typing and for the fingerprint helper writing the decrypted PIN, so
            // both paths share one submission. Clearing the field with setText("") on errors also
            // lands here, but a length of 0 sends nothing.
            @Override
            public void afterTextChanged(Editable editable) {

                // A complete 4-digit PIN submits the login request
                if(editable.length() == 4){

                    if (getActivity() != null) {
                        Utilities.hideKeyBoard(getActivity());
                        Utilities.showProgressDialog(getContext(), "Авторизация...");
                    }

                    // The phone number comes from the saved profile, and the push token falls back
                    // to an empty string when none is registered.
                    HashMap<String, Object> loginBody = new HashMap<String, Object>();
                    loginBody.put("originatorPlatform", "android");
                    loginBody.put("cellPhoneNum", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE",
                            getContext()));
                    loginBody.put("pin", editTextPin.getText().toString());
                    loginBody.put("deviceId", Utilities.getDeviceId(getActivity()));
                    loginBody.put("model", Build.MODEL);
                    loginBody.put("manufacturer", Build.MANUFACTURER);
                    loginBody.put("pushToken", Preferences.getString("registration_id", "", getActivity()));




                    // The networking library is initialised with the app's OkHttp client before
                    // each request, here and in the recovery call.
                    AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
                    AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/client/login/pin")
                            .addJSONObjectBody(new JSONObject(loginBody))
                            .build()
                            .getAsOkHttpResponse(new OkHttpResponseListener() {
                                @Override
                                public void onResponse(Response response) {
                                    try {
                                        // Wrapped so that an exception while hiding the dialog
                                        // cannot stop the status code below from being handled.
                                        Utilities.hideProgressDialog(getContext());
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    // Each status code leads somewhere different, for example 403
                                    // stays here with a cleared field, 404 returns to phone entry
                                    // and 406 opens SMS confirmation.
                                    if(response.code() == 200) {
                                        try  {

                                            // The PIN is saved for fingerprint login before the
                                            // body is parsed, so if parsing throws, the catch logs
                                            // it, the PIN stays saved and no screen is opened.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                                prepareLogin();
                                            }

                                            // The sessionId is stored under "cookie", the same key
                                            // the change-phone link reads when closing the
                                            // session.
                                            JSONObject jsonObject = new JSONObject(response.body().string());
                                            Preferences.setString("cookie", jsonObject.getString("sessionId"), getContext());

                                            Intent mainActivityIntent = new Intent(getContext(), MainActivity.class);
                                            // When login was opened from a notification, its
                                            // bundle is forwarded to MainActivity; finishing this
                                            // activity afterwards takes it off the back stack.
                                            if(getActivity() != null && getActivity().getIntent().getBooleanExtra("NOTIFICATION_EXTRA", false)) {
                                                Bundle notificationExtra = getActivity().getIntent().getBundleExtra("NOTIFICATION_BUNDLE");
                                                mainActivityIntent.putExtra("NOTIFICATION_EXTRA", true);
                                                mainActivityIntent.putExtra("NOTIFICATION_BUNDLE", notificationExtra);
                                            }
                                            getActivity().startActivity(mainActivityIntent);
                                            getActivity().finish();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }else if(response.code() == 403){

                                        // On a wrong PIN the saved encrypted PIN is dropped too,
                                        // so fingerprint login stays off until the next successful
                                        // login saves a new one.
                                        editTextPin.setText("");
                                        mPreferences.edit().remove(PIN).apply();
                                        layoutFingerprint.setVisibility(View.GONE);
                                        if(mFingerprintHelper != null) {
                                            mFingerprintHelper.cancel();
                                        }

                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), "Введен неверный PIN-код", Toast.LENGTH_LONG).show();
                                        }
                                    }else if(response.code() == 404){
                                        editTextPin.setText("");
                                        // The server does not know this number, so the saved phone
                                        // is blanked and phone entry is shown again;
                                        // commitAllowingStateLoss lets the swap run even if the
                                        // callback arrives after state was saved.
                                        Preferences.setProfileString("PROFILE_PREFERENCES_CELL_PHONE", "", getActivity());
                                        mPreferences.edit().remove(PIN).apply();
                                        layoutFingerprint.setVisibility(View.GONE);
                                        if(mFingerprintHelper != null) {
                                            mFingerprintHelper.cancel();
                                        }

                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), "Пользователь с таким номером не зарегестрирован", Toast.LENGTH_LONG).show();
                                        }
                                        getFragmentManager().beginTransaction().replace(R.id.frameLayout, new LoginFragment()).commitAllowingStateLoss();

                                    }else if(response.code() == 406){
                                        // The 406 code means a new device that needs an SMS code.
                                        // This path does not clear the field, so the PIN passed on
                                        // below is still the one just entered.
                                        mPreferences.edit().remove(PIN).apply();

                                        layoutFingerprint.setVisibility(View.GONE);
                                        if(mFingerprintHelper != null) {
                                            mFingerprintHelper.cancel();
                                        }

                                        // "Verify" marks this as the login path, both in
                                        // preferences and in the arguments, while the recovery
                                        // path stores "Remind"; nextResend is set to the current
                                        // time in milliseconds.
                                        Preferences.setString("confirmationSender", "Verify", getActivity());
                                        Preferences.setString("nextResend", String.valueOf(Calendar.getInstance().getTimeInMillis()), getActivity());

                                        Bundle bundle  = new Bundle();
                                        bundle.putString("sender", "Verify");
                                        bundle.putString(PIN, editTextPin.getText().toString());

                                        LoginConfirmationFragment loginConfirmationFragment = new LoginConfirmationFragment();
                                        loginConfirmationFragment.setArguments(bundle);
                                        getFragmentManager().beginTransaction().replace(R.id.frameLayout, loginConfirmationFragment).commitAllowingStateLoss();

                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), "Вы зашли с нового устройства, Вам выслано SMS с кодом безопасности", Toast.LENGTH_LONG).show();
                                        }
                                    }else {
                                        if (getActivity() != null) {
                                            // Any other code shows the message that
                                            // Errors.BACKEND_ERRORS_DESCRIPTOR maps to the HTTP
                                            // status.
                                            Toast.makeText(getActivity(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }

                                @Override
                                public void onError(ANError anError) {
                                    try{
                                        Utilities.hideProgressDialog(getContext());
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    if (getActivity() != null) {
                                        // Transport failures use the library's error code for the
                                        // same message lookup.
                                        Toast.makeText(getActivity(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();
                                    }

                                }
                            });
                }

            }
        });

        // Focus goes to the PIN field so the user can start typing at once.
        editTextPin.requestFocus();


        textViewRemember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Disabled while the request is pending to block repeated taps, and re-enabled on
                // every failure path but not on success, where this fragment is replaced.
                view.setEnabled(false);

                if (getActivity() != null) {
                    Utilities.showProgressDialog(getContext(), "Запрос на восстановление...");
                }

                HashMap<String, Object> rememberBody = new HashMap<String, Object>();
                rememberBody.put("originatorPlatform", "android");
                rememberBody.put("cellPhoneNum", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE",
                        getContext()));
                rememberBody.put("deviceId", Utilities.getDeviceId(getActivity()));

                AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
                AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/client/login/recover")
                        .addJSONObjectBody(new JSONObject(rememberBody))
                        .build()
                        .getAsOkHttpResponse(new OkHttpResponseListener() {
                            @Override
                            public void onResponse(Response response) {
                                try {
                                    Utilities.hideProgressDialog(getContext());
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                if(response.code() == 200) {
                                    try {

                                        // Recovery succeeded, so the saved PIN is dropped and
                                        // fingerprint scanning stopped before moving to SMS
                                        // confirmation with the "Remind" sender.
                                        mPreferences.edit().remove(PIN).apply();

                                        layoutFingerprint.setVisibility(View.GONE);
                                        if(mFingerprintHelper != null) {
                                            mFingerprintHelper.cancel();
                                        }

                                        Preferences.setString("confirmationSender", "Remind", getActivity());
                                        Preferences.setString("nextResend", String.valueOf(Calendar.getInstance().getTimeInMillis()), getActivity());


                                        Bundle bundle = new Bundle();
                                        bundle.putString("sender", "Remind");

                                        LoginConfirmationFragment loginConfirmationFragment = new LoginConfirmationFragment();
                                        loginConfirmationFragment.setArguments(bundle);

                                        getFragmentManager().beginTransaction().replace(R.id.frameLayout, loginConfirmationFragment).commitAllowingStateLoss();

                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), "Вам выслано SMS с кодом безопасности", Toast.LENGTH_LONG).show();
                                        }

                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }else {
                                    // A non-200 answer leaves the user here, so the link becomes
                                    // tappable again.
                                    view.setEnabled(true);

                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
                                    }
                                }

                            }

                            @Override
                            public void onError(ANError anError) {
                                try{
                                    Utilities.hideProgressDialog(getContext());
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                view.setEnabled(true);

                                if (getActivity() != null) {
                                    Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();
                                }

                            }
                        });
            }
        });


        textViewLoginWithPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches to password login from a click on a live screen, using a plain commit.
                getFragmentManager().beginTransaction().replace(R.id.frameLayout, new LoginWithPasswordFragment()).commit();
            }
        });


        textViewChangePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays disabled once logout starts; closeClientSession re-enables it only on
                // error.
                view.setEnabled(false);


                String cookie = Preferences.getString("cookie", "", getActivity());
                // With a stored session the server is asked to close it first, and logout happens
                // in that request's onResponse; without one the app logs out at once.
                if(cookie != null && !cookie.isEmpty()) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("sessionId", cookie);

                    closeClientSession.execute(getActivity(), params, null);
                }else{
                    Utilities.logOutWhenPinRequired(getActivity());
                }


            }
        });
        return view;
    }

    /**
     * Created with the fragment and reused on every change-phone tap.
     */
    AbstractRequest closeClientSession = new AbstractRequest("/j/LS/site/common/cli_CloseClientSession") {
        @Override
        public void onError(Exception e) {
            super.onError(e);
            // getView returns null once the view is destroyed, so the link is re-enabled only
            // while the screen still exists.
            View root = getView();
            if (root != null) {
                root.findViewById(R.id.textViewChangePhone).setEnabled(true);
            }
        }

        @Override
        public void onResponse(Document response) {
            Utilities.logOutWhenPinRequired(LoginWithPinFragment.this.getActivity());
        }
    };


    @Override
    public void onResume() {
        super.onResume();

        // Re-arms the scan that onStop cancelled, but only with a saved PIN and a visible area, so
        // the scan stays off after the user chose to type or a failure hid the area.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mPreferences.contains(PIN) && layoutFingerprint.getVisibility() == View.VISIBLE) {
                prepareSensor();
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        // Stops the scan whenever the fragment leaves the screen, so no callback fires while
        // another screen is shown.
        if(mFingerprintHelper != null) {
            mFingerprintHelper.cancel();
        }
    }



    /**
     * Called only after a 200 login on API 23 and up, and it reads the field, which still holds
     * the PIN just sent.
     */
    private void prepareLogin() {
        String pin = editTextPin.getText().toString();

        // Any length other than 4 only shows a format toast, and nothing is saved.
        if (pin.length() == 4) {
            savePin(pin);
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Неверный формат PIN-кода", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void savePin(String pin) {
        // The PIN is stored only when FingerprintUtils reports the READY sensor state. The encoded
        // string is what onAuthenticationSucceeded later decodes with the authenticated cipher.
        if (FingerprintUtils.isSensorStateAt(FingerprintUtils.mSensorState.READY, getActivity())) {

            String encodedPin = CryptoUtils.encode(pin);
            mPreferences.edit().putString(PIN, encodedPin).apply();
        }
    }



    /**
     * Callback for a fingerprint scan that works directly on the outer fragment's preferences, PIN
     * field and fingerprint area.
     */
    public class FingerprintHelper extends FingerprintManagerCompat.AuthenticationCallback {
        private Context mContext;
        private CancellationSignal mCancellationSignal;

        FingerprintHelper(Context context) {
            mContext = context;
        }

        void startAuth(FingerprintManagerCompat.CryptoObject cryptoObject) {
            // A fresh CancellationSignal for each scan lets cancel stop the latest one;
            // authenticate is called with flags 0.
            mCancellationSignal = new CancellationSignal();
            FingerprintManagerCompat.from(mContext).authenticate(cryptoObject, 0, mCancellationSignal, this, null);
        }

        void cancel() {
            // Does nothing if startAuth has not run yet.
            if (mCancellationSignal != null) {
                mCancellationSignal.cancel();
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // The toast is skipped only for the cancel error code, so cancelling from this screen
            // shows nothing. Any other error text is shown.
            if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                Toast.makeText(mContext, errString, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Sensor hints are shown as toasts while the scan keeps running.
            Toast.makeText(mContext, helpString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {

            // The cipher from the authenticated crypto object decodes the stored PIN. Writing the
            // result into the field triggers the text watcher, which submits it when it is four
            // characters long.
            Cipher cipher = result.getCryptoObject().getCipher();

            String encryptedPin = mPreferences.getString(PIN, null);
            if (encryptedPin != null) {
                String decryptedPin = CryptoUtils.decode(encryptedPin, cipher);
                editTextPin.setText(decryptedPin);
            } else {
                // With no saved PIN left, fingerprint login is switched off; mFingerprintHelper
                // here is the outer field, which holds the latest helper.
                layoutFingerprint.setVisibility(View.GONE);
                if(mFingerprintHelper != null) {
                    mFingerprintHelper.cancel();
                }

                Toast.makeText(mContext, "Ошибка при дешифровке, воспользуйтесь ПИН-кодом", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onAuthenticationFailed() {
            // A finger that does not match only prompts a retry, and the scan goes on.
            Toast.makeText(mContext, "Попробуйте еще раз", Toast.LENGTH_SHORT).show();
        }
    }

    private void prepareSensor() {
        // Nothing happens unless the sensor is READY. A null crypto object is treated, as the
        // toast says, as a changed fingerprint set, so the saved PIN is deleted until a typed-PIN
        // login saves a new one.
        if (FingerprintUtils.isSensorStateAt(FingerprintUtils.mSensorState.READY, getActivity())) {
            FingerprintManagerCompat.CryptoObject cryptoObject = CryptoUtils.getCryptoObject();

            if (cryptoObject != null) {
                // A new helper replaces any earlier one in the field, and only the newest one can
                // be cancelled through it.
                mFingerprintHelper = new FingerprintHelper(getContext());
                mFingerprintHelper.startAuth(cryptoObject);
            } else {
                mPreferences.edit().remove(PIN).apply();

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Обнаружен новый отпечаток пальца, введите PIN-код заново", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
