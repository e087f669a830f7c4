/*
 * Start screen where the user enters a ten-digit phone number and then registers or goes on to PIN
 * login. On creation it reports a screen view to Google Analytics and, if a confirmation is still
 * pending, moves straight to LoginConfirmationFragment. A text watcher normalizes what is typed.
 * Register posts the number to /client/reg/init and opens confirmation on success. Login stores
 * the number and opens LoginWithPinFragment. The updatePush request only logs the outcome of a
 * push-token update.
 */
package lpm.kz.kopilka.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import okhttp3.Response;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoginFragment extends KFragment {

    /**
     * buttonRegister is bound to the view with id buttonLogin and buttonLogin to buttonPreview;
     * the click handlers follow the field names.
     */
    private Button buttonRegister, buttonLogin;
    private EditText editTextCellPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_start_page, container, false);
        buttonRegister = (Button) view.findViewById(R.id.buttonLogin);
        buttonLogin = (Button) view.findViewById(R.id.buttonPreview);
        editTextCellPhone = (EditText) view.findViewById(R.id.editTextCellPhone);

        //GoogleAnalytics
        LoginActivity.mTracker.setScreenName("LoginPage");
        LoginActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // A non-empty nextResend means a confirmation step is pending; the saved sender is passed
        // on, or "Remind" when none was stored. The rest of this method still sets up the view
        // being replaced.
        if (!Preferences.getString("nextResend", "", getActivity()).isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("sender", Preferences.getString("confirmationSender", "Remind", getActivity()));
            Fragment fragment = new LoginConfirmationFragment();
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();
        }

        editTextCellPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: "+7 123 456 7890" loses "+7" and the spaces and becomes "1234567890".
                // "81234567890" loses its leading 8 and becomes the same ten digits. Anything
                // still over ten characters is cut to ten.
                if (s.toString().contains("+7") || s.toString().startsWith("8") || s.toString().contains(" ") || s.toString().length() > 10) {
                    String temp = s.toString().replace("+7", "").replace(" ", "").trim();
                    if (temp.startsWith("8")) {
                        temp = temp.substring(1);
                        if (temp.length() > 10) {
                            temp = temp.substring(0, 10);
                        }
                    }
                    if (temp.length() > 10) {
                        temp = temp.substring(0, 10);
                    }
                    // setText runs this watcher again; text with no "+7", no space, no leading 8
                    // and at most ten characters fails the test above, which ends the loop.
                    editTextCellPhone.setText(temp);
                    // Puts the cursor back at the end, since setText would otherwise move it.
                    editTextCellPhone.setSelection(temp.length());
                }
            }
        });

        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.hideKeyBoard(getActivity());
                // Exactly ten characters are needed, the length the watcher normalizes to.
                if (editTextCellPhone.getText().length() != 10) {
                    YoYo.with(Techniques.Shake).duration(800).delay(200).playOn(editTextCellPhone);
                    Toast.makeText(getActivity(), getResources().getString(R.string.registration_wrong_phone_number), Toast.LENGTH_LONG).show();
                } else {
                    // The connectivity check runs before any dialog or request, so an offline tap
                    // only shows a toast.
                    if(!Utilities.isOnline(getActivity())){
                        Toast.makeText(getActivity(), R.string.common_error_no_internet_connection, Toast.LENGTH_LONG).show();
                    }else {
                        Utilities.showProgressDialog(getContext(), "Регистрация...");
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("cellPhoneNum", editTextCellPhone.getText().toString());
                        params.put("gCaptchaResponse", "");
                        params.put("originatorPlatform", "android");
                        // The networking library is set up with the shared OkHttp client on each
                        // tap, before the post is built.
                        AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
                        // The parameter map becomes the JSON body, and the reply is read as a raw
                        // OkHttp response so its status code decides what happens next.
                        AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/client/reg/init")
                                .addJSONObjectBody(new JSONObject(params))
                                .build()
                                .getAsOkHttpResponse(new OkHttpResponseListener() {
                                    @Override
                                    public void onResponse(Response response) {
                                        Utilities.hideProgressDialog(getContext());
                                        Log.e("REG INIT: ", response.toString());
                                        // On 200, the phone number is saved and nextResend is set
                                        // to the current time in milliseconds. Together with the
                                        // "Register" sender, this lets a restarted start screen
                                        // resume confirmation (see the check near the top). A 200
                                        // that finds the fragment detached does nothing.
                                        if (response.code() == 200 && getActivity() != null) {
                                            Preferences.setProfileString("PROFILE_PREFERENCES_CELL_PHONE", editTextCellPhone.getText().toString(), getActivity());

                                            Preferences.setString("nextResend", String.valueOf(Calendar.getInstance().getTimeInMillis()), getActivity());
                                            Preferences.setString("confirmationSender", "Register", getActivity());
                                            Bundle bundle = new Bundle();
                                            bundle.putString("sender", "Register");
                                            Fragment fragment = new LoginConfirmationFragment();
                                            fragment.setArguments(bundle);
                                            // Unlike the other transactions here, this one uses
                                            // commitAllowingStateLoss, because the response may
                                            // arrive after the activity has saved its state, when
                                            // commit would throw.
                                            getFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commitAllowingStateLoss();
                                        } else if (response.code() == 406) {
                                            if(getActivity()!= null) {
                                                Toast.makeText(getActivity(), "Пользователь с таким номером уже зарегестрирован", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            if(getActivity()!= null) {
                                                Toast.makeText(getActivity(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    }

                                    @Override
                                    public void onError(ANError anError) {
                                        Utilities.hideProgressDialog(getContext());
                                        Log.e("REG INIT: ", String.valueOf(anError.getErrorBody()));
                                        if(getActivity()!= null) {
                                            // Network failures use the same table, keyed by the
                                            // library's error code.
                                            Toast.makeText(getActivity(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    }
                }
            }
        });

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.hideKeyBoard(getActivity());
                if (editTextCellPhone.getText().length() != 10) {
                    YoYo.with(Techniques.Shake).duration(800).delay(200).playOn(editTextCellPhone);
                    Toast.makeText(getActivity(), getResources().getString(R.string.registration_wrong_phone_number), Toast.LENGTH_LONG).show();
                } else {
                    if(!Utilities.isOnline(getActivity())){
                        Toast.makeText(getActivity(), R.string.common_error_no_internet_connection, Toast.LENGTH_LONG).show();
                    }else {
                        // Login makes no request here. It only stores the number under the same
                        // profile key that registration uses, then swaps in the PIN screen.
                        Preferences.setProfileString("PROFILE_PREFERENCES_CELL_PHONE", editTextCellPhone.getText().toString(), getActivity());
                        getFragmentManager().beginTransaction().replace(R.id.frameLayout, new LoginWithPinFragment()).commit();
                    }
                }
            }
        });

        TextView textViewConditions = (TextView) view.findViewById(R.id.textViewConditions);
        // The text is built from inline HTML with two colored spans. The whole TextView, not only
        // the second span, reacts to taps by opening the conditions page through ACTION_VIEW.
        textViewConditions.setText(Html.fromHtml("<p><span style=\"color:gray;\">Пользуясь данным приложением Вы принимаете </span><span style=\"color:#6a296d;\">Условия Соглашения</span></p>"));
        textViewConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.mobile-app.example/conditions.html"));
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Each branch of both callbacks only writes to the log and changes no state or view.
     */
    AbstractRequest updatePush = new AbstractRequest("/j/LS/site/profile/cli_UpdatePushToken") {
        @Override
        public void onError(Exception e) {
            super.onError(e);
            // Fragment.getString needs the fragment to be attached to a context when this error
            // arrives.
            Log.e("UpdatePush", getString(R.string.common_something_went_wrong_toast));
        }

        @Override
        public void onResponse(Document document) {
            Element root = document.getDocumentElement();
            int result = Integer.parseInt(root.getAttribute("result"));
            String resultDescr = root.getAttribute("resultDescr");
            // Success is also logged at error level, with the server's description.
            if (result == 0) Log.e("UpdatePush", resultDescr);
            else if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                Log.e("UpdatePush", Errors.BACKEND_ERRORS_DESCRIPTOR.get(result));
            } else {
                Log.e("UpdatePush", resultDescr);
            }
        }
    };
}
