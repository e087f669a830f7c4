/*
 * Signs the user in with the stored phone number and a typed password, then routes the app by the
 * server's answer. The button listener checks the password length, posts a JSON body to the
 * password-login endpoint and branches on the HTTP status. On 200 it saves the session id that the
 * change-phone link later reads when closing the session. The other links swap this fragment in
 * the activity's frame layout, or close the session and log out.
 */
package lpm.kz.kopilka.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class LoginWithPasswordFragment extends KFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reports a screen view through the tracker held statically by LoginActivity each time the
        // view is built.
        LoginActivity.mTracker.setScreenName("LoginWithPasswordPage");
        LoginActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        View view = inflater.inflate(R.layout.fragment_login_with_password, container, false);

        TextView textViewLoginWithPin = (TextView) view.findViewById(R.id.textViewLoginWithPin);
        TextView textViewChangePhone = (TextView) view.findViewById(R.id.textViewChangePhone);
        final EditText editTextPassword = (EditText) view.findViewById(R.id.editTextPassword);
        // Focuses the password field when the screen opens.
        editTextPassword.requestFocus();;
        Button buttonNext = (Button) view.findViewById(R.id.buttonNext);

        buttonNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Enforces the minimum length on the client side, so a 7-character password only
                // shakes the field and shows a toast, and no request is sent.
                if (editTextPassword.getText().length() < 8)
                {
                    YoYo.with(Techniques.Shake).duration(800).delay(200).playOn(editTextPassword);
                    Toast.makeText(getActivity(), "Пароль должен содержать не менее 8 символов", Toast.LENGTH_LONG).show();
                }
                else
                {
                    Utilities.showProgressDialog(getContext(), "Авторизация...");

                    HashMap<String, Object> object = new HashMap<>();
                    object.put("originatorPlatform", "android");
                    // Reads the phone number saved earlier in the profile preferences; the 404
                    // branch clears this same key.
                    object.put("cellPhoneNum", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE", getContext()));
                    object.put("password", editTextPassword.getText().toString());
                    object.put("deviceId", Utilities.getDeviceId(getActivity()));
                    // Sends an empty push token when no registration id has been stored.
                    object.put("pushToken", Preferences.getString("registration_id", "", getActivity()));

                    // Sets up the networking library with the client from Utilities before every
                    // request is built.
                    AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());

                    AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/client/login/password")
                            .addJSONObjectBody(new JSONObject(object))
                            .build()
                            .getAsOkHttpResponse(new OkHttpResponseListener()
                            {
                                @Override
                                public void onResponse(okhttp3.Response response)
                                {
                                    // Hides the progress dialog first, so it is closed on every
                                    // status branch, including when parsing fails.
                                    Utilities.hideProgressDialog(getContext());

                                    Log.e("LOGIN PASSWORD: ", response.toString());
                                    // Closes the body of any non-200 response here, because only
                                    // the 200 branch reads it.
                                    if (response.code() != 200)
                                    {
                                        response.body().close();
                                    }
                                    if (response.code() == 200)
                                    {
                                        try
                                        {
                                            // Reads the body once as text. A missing sessionId or
                                            // bad JSON lands in the catch, which leaves the user
                                            // on this screen.
                                            JSONObject jsonObject = new JSONObject(response.body().string());
                                            // Saves the session id under the "cookie" key, which
                                            // the change-phone link reads later.
                                            Preferences.setString("cookie", jsonObject.getString("sessionId"), getContext());

                                            Intent intent = new Intent(getContext(), MainActivity.class);
                                            // Starts the main screen and finishes the login
                                            // activity, so Back does not return to the login flow.
                                            getActivity().startActivity(intent);
                                            getActivity().finish();
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    else if (response.code() == 403)
                                    {
                                        // Неверный пароль
                                        Toast.makeText(getContext(), "Введен неверный пароль", Toast.LENGTH_LONG).show();
                                    }
                                    else if (response.code() == 404)
                                    {
                                        // Неверный логин
                                        Preferences.setProfileString("PROFILE_PREFERENCES_CELL_PHONE", "", getActivity());
                                        // Removes the saved PIN from the default preferences along
                                        // with the phone number, so a later login starts fresh.
                                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(PIN).apply();

                                        Toast.makeText(getContext(), "Пользователь с таким номером не зарегестрирован", Toast.LENGTH_LONG).show();

                                        // Change fragment
                                        FragmentManager fragmentManager = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        // Returns to the phone-entry screen after the stored
                                        // number is cleared.
                                        fragmentTransaction.replace(R.id.frameLayout, new LoginFragment()).commit();
                                    }
                                    else if (response.code() == 406)
                                    {
                                        // Перейти на LoginConfirmationFragment

                                        Preferences.setString("confirmationSender", "Remind", getActivity());
                                        // Stores the current time in milliseconds as text under
                                        // the resend key, beside the sender tag that the
                                        // confirmation step reads.
                                        Preferences.setString("nextResend", String.valueOf(Calendar.getInstance().getTimeInMillis()), getActivity());

                                        Bundle bundle = new Bundle();
                                        // Passes the same "Remind" sender both in preferences and
                                        // as a fragment argument.
                                        bundle.putString("sender", "Remind");

                                        LoginConfirmationFragment loginConfirmationFragment = new LoginConfirmationFragment();
                                        loginConfirmationFragment.setArguments(bundle);

                                        FragmentManager fragmentManager = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.replace(R.id.frameLayout, loginConfirmationFragment).commit();
                                    }
                                    else
                                    {
                                        // Shows the message mapped to the status code for any
                                        // status not handled above.
                                        Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(ANError anError)
                                {
                                    Utilities.hideProgressDialog(getContext());

                                    Log.e("LOGIN PASSWORD: ", String.valueOf(anError.getErrorBody()));
                                    // Looks up the error text by the library's error code, just as
                                    // the response path does with the HTTP status.
                                    Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();
                                }
                            });

                }
            }
        });

        // Switches to PIN login without any request.
        textViewLoginWithPin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frameLayout, new LoginWithPinFragment()).commit();
            }
        });

        textViewChangePhone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disables the link so repeated taps cannot start a second logout or session-close
                // request.
                v.setEnabled(false);

                String cookie = Preferences.getString("cookie", "", getActivity());
                // With no stored session there is nothing to close on the server, so it logs out
                // at once.
                if (cookie == null || cookie.isEmpty())
                {
                    Utilities.logOutWhenPinRequired(getActivity());
                }
                else
                {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("sessionId", cookie);
                    // Asks the server to close the session; both callbacks of closeClientSession
                    // then log out.
                    closeClientSession.execute(getActivity(), map, null);
                }
            }
        });

        return view;
    }

    /**
     * Handles the session-close request. Logout runs whether the server answers or fails, so the
     * user always leaves this screen after tapping change phone.
     */
    AbstractRequest closeClientSession = new AbstractRequest("/j/LS/site/common/cli_CloseClientSession")
    {
        @Override
        public void onResponse(Document xml)
        {
            Utilities.logOutWhenPinRequired(getActivity());
        }

        @Override
        public void onError(Exception error)
        {
            // Runs the base error handling before logging out.
            super.onError(error);
            Utilities.logOutWhenPinRequired(getActivity());
        }
    };

    /**
     * Preference key of the saved PIN, removed when the server reports an unknown phone number.
     */
    private static final String PIN = "pin";
}
