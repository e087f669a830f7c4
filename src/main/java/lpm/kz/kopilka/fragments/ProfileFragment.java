/*
 * Shows the signed-in user's profile and lets the user change the PIN, the password or the city,
 * or log out, each through a confirmation dialog that sends a backend request. onCreateView does
 * all setup once and caches the root view. It first fills the views from the profile stored in
 * Preferences and then requests a fresh one, whose handler saves it and fills the views again.
 * Every response handler follows the same pattern: a result of 0 is success, otherwise it shows
 * the local Errors text when one exists, and -20 calls Utilities.logOut. A city change fetches the
 * profile again, and a PIN change removes the saved "pin" preference.
 */
package lpm.kz.kopilka.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.CitiesSpinnerAdapter;
import lpm.kz.kopilka.objects.City;
import lpm.kz.kopilka.objects.Profile;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProfileFragment extends KFragment {

    /**
     * Default shared preferences, used only to remove the saved PIN after the server accepts a new
     * one.
     */
    private SharedPreferences mPreferences;

    private Profile profile;
    private TextView textViewName;
    private TextView textViewInvite;
    private TextView textViewCellPhone;
    private TextView textViewEMail;
    private TextView textViewBirthDate;
    private TextView textViewCity;
    private ImageView imageViewCity;
    private ImageView imageViewPinCode;
    private ImageView imageViewPass;

    private lpm.kz.kopilka.utilities.Progress progressLayout;

    /**
     * Cached root view. onCreateView runs its setup only while this is null, so the listeners, the
     * analytics hit and the first profile request happen once per fragment instance, and later
     * calls return the same view.
     */
    private View view;

    /**
     * Key of the saved PIN in the default shared preferences.
     */
    private static final String PIN = "pin";

    private DB db;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            // Title, tracker and balance bar are static members of MainActivity, changed only on
            // the first creation of this fragment's view.
            MainActivity.textViewTitle.setText("Профиль");
            db = DB.getInstance(getActivity());
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            MainActivity.mTracker.setScreenName("MyProfile");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            MainActivity.isMinorPageOpened = false;
            MainActivity.linearLayoutBalance.setVisibility(View.VISIBLE);
            view = inflater.inflate(R.layout.fragment_profile, container, false);
            // This progress wrapper is passed to every request the fragment sends.
            progressLayout = new lpm.kz.kopilka.utilities.Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());

            // defining views
            textViewName = (TextView) view.findViewById(R.id.textViewName);
            textViewInvite = (TextView) view.findViewById(R.id.textViewInvite);
            textViewBirthDate = (TextView) view.findViewById(R.id.textViewBirthDate);
            textViewCellPhone = (TextView) view.findViewById(R.id.textViewCellPhone);
            imageViewPinCode = (ImageView) view.findViewById(R.id.imageViewPinCode);
            imageViewPass = (ImageView) view.findViewById(R.id.imageViewPass);
            textViewCity = (TextView) view.findViewById(R.id.textViewCity);
            imageViewCity = (ImageView) view.findViewById(R.id.imageViewCity);
            textViewEMail = (TextView) view.findViewById(R.id.textViewEMail);

            // setting data to views
            profile = Preferences.getProfile(getActivity());
            // The session is read once here and captured by every dialog listener below, so all
            // later requests from this view reuse this value.
            final String session = Preferences.getString("cookie", "", getActivity());

            HashMap<String, Object> param = new HashMap<>();
            param.put("sessionId", session);
            // setProfileInformation runs immediately on the stored profile, and the response
            // handler calls it again with the server's data.
            getProfileRequest.execute(this, param, progressLayout);
            setProfileInformation();

            // change pin code click listener
            imageViewPinCode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // autoDismiss(false) keeps the dialog open when the input is rejected so the
                    // user can retry, so each button dismisses it explicitly.
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.fragment_profile_change_pin)
                            .customView(R.layout.dialog_change_pin_code, false)
                            .negativeText(R.string.dialog_negative)
                            .positiveText(R.string.dialog_confirm)
                            .autoDismiss(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog positiveDialog, @NonNull DialogAction which) {

                                    // defining views
                                    final EditText pinCodeEdit = (EditText) positiveDialog.findViewById(R.id.editTextPinCode);

                                    // getting data
                                    String pinCode = pinCodeEdit.getText().toString();

                                    // checking pin code
                                    if (pinCode.length() != 4) {
                                        // Only the length is checked: "123" or "12345" shakes the
                                        // field and keeps the dialog open, while exactly four
                                        // characters, such as "1234", are sent.
                                        YoYo.with(Techniques.Shake).duration(800).delay(200).playOn(pinCodeEdit);
                                    } else {
                                        HashMap<String, Object> param = new HashMap<>();
                                        param.put("sessionId", session);
                                        // Along with the session, the PIN request carries the
                                        // device id from Utilities.getDeviceId.
                                        param.put("deviceId", Utilities.getDeviceId(getActivity()));
                                        param.put("pin", pinCode);
                                        changePinRequest.execute(getActivity(), param, progressLayout);
                                        positiveDialog.dismiss();
                                    }
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });

            // change password click listener
            imageViewPass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.fragment_profile_change_pass)
                            .customView(R.layout.dialog_change_pass, false)
                            .negativeText(R.string.dialog_negative)
                            .positiveText(R.string.dialog_confirm)
                            .autoDismiss(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog positiveDialog, @NonNull DialogAction which) {

                                    // defining views
                                    final EditText oldPassEdit = (EditText) positiveDialog.findViewById(R.id.editTextOldPass);
                                    final EditText passEdit = (EditText) positiveDialog.findViewById(R.id.editTextPass);
                                    final EditText repeatPassEdit = (EditText) positiveDialog.findViewById(R.id.editTextRepeatPass);

                                    // getting data
                                    String oldPass = oldPassEdit.getText().toString();
                                    String pass = passEdit.getText().toString();
                                    String repeatPass = repeatPassEdit.getText().toString();

                                    // checking passwords
                                    if (pass.length() < 4 || !pass.equals(repeatPass)) {
                                        // The new password needs at least 4 characters and must
                                        // equal the repeat field. "abcd" and "abcd" is sent, while
                                        // "abc" or a mismatch shakes both fields. The old password
                                        // is not checked here.
                                        YoYo.with(Techniques.Shake).duration(800).delay(200).playOn(passEdit);
                                        YoYo.with(Techniques.Shake).duration(800).delay(200).playOn(repeatPassEdit);
                                    } else {
                                        HashMap<String, Object> param = new HashMap<>();
                                        param.put("sessionId", session);
                                        param.put("oldPassword", oldPass);
                                        param.put("challenge", "");
                                        // The challenge field is always sent empty.
                                        param.put("newPassword", pass);
                                        changePasswordRequest.execute(getActivity(), param, progressLayout);
                                        positiveDialog.dismiss();
                                    }
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });

            // change city click listener
            imageViewCity.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Built but not shown yet, so that the spinner can get its adapter before the
                    // dialog appears.
                    final MaterialDialog dialog =   new MaterialDialog.Builder(getActivity())
                            .title(R.string.fragment_profile_change_city)
                            .customView(R.layout.dialog_change_city, false)
                            .negativeText(R.string.dialog_negative)
                            .positiveText(R.string.dialog_confirm)
                            .autoDismiss(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog positiveDialog, @NonNull DialogAction which) {

                                    // defining views
                                    try {
                                        // The catch below covers a missing spinner and a null
                                        // selection, for example when the city list is empty and
                                        // getSelectedItem returns null.
                                        Spinner spinnerCity = (Spinner) positiveDialog.findViewById(R.id.spinnerCity);

                                        // getting data
                                        HashMap<String, Object> param = new HashMap<>();
                                        param.put("sessionId", session);
                                        // The server receives the selected city's Russian name,
                                        // not its id, and the other address fields are blank.
                                        param.put("city", ((City) spinnerCity.getSelectedItem()).getRussianName());
                                        param.put("zip", "");
                                        param.put("street", "");
                                        param.put("house", "");
                                        param.put("apartment", "");
                                        changeCityRequest.execute(getActivity(), param, progressLayout);
                                    }
                                    catch (NullPointerException e) {
                                        Toast.makeText(getActivity(),  "Произошла ошибка попробуйте еще раз!", Toast.LENGTH_SHORT).show();
                                    }

                                    // Runs after both the request and the error toast, so the
                                    // dialog always closes on confirm.
                                    positiveDialog.dismiss();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .build();

                    // The spinner is reached through the custom view and filled with every city
                    // from the local DB.
                    final Spinner spinnerCity = (Spinner) dialog.getCustomView().findViewById(R.id.spinnerCity);
                    spinnerCity.setAdapter(new CitiesSpinnerAdapter(getActivity(), db.getAllCities()));

                    dialog.show();
                }
            });

            // log out click listener
            view.findViewById(R.id.buttonLogOut).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.fragment_profile_log_out)
                            .content(R.string.fragment_profile_log_out_description)
                            .negativeText(R.string.dialog_negative)
                            .positiveText(R.string.dialog_confirm)
                            .autoDismiss(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog positiveDialog, DialogAction which) {

                                    // The local logout happens only in closeClientSession's
                                    // response handler, after the server has answered.
                                    HashMap<String, Object> param = new HashMap<>();
                                    param.put("sessionId", session);
                                    closeClientSession.execute(getActivity(), param, progressLayout);
                                    positiveDialog.dismiss();

                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        }
        return view;
    }

    /**
     * Needs the views assigned and profile non-null. It is called from onCreateView and from the
     * profile and city response handlers.
     */
    public void setProfileInformation() {
        textViewName.setText(profile.getFirstName() + " " + profile.getLastName());
        textViewInvite.setText(profile.getInviteCode());
        // "+7" is put in front of the stored phone number for display.
        textViewCellPhone.setText("+7" + profile.getCellPhone());
        textViewEMail.setText(profile.getEmail());
        City cityO = null;
        // With a null city id the city text is left as it was. A non-null id is looked up in the
        // local DB and its Russian name shown.
        if (profile.getCityId() != null) {
            cityO = db.getCityById(profile.getCityId());
            textViewCity.setText(cityO.getRussianName());
        }

        try {
            // Converts "dd.MM.yyyy" to day, full Russian month name and year, so "05.03.1990"
            // shows as day 5, the March name and 1990. If parsing fails, including on a null date,
            // the raw string is shown instead.
            Date date = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(profile.getBirthDate());
            SimpleDateFormat formatter = new SimpleDateFormat("d MMMM yyyy", new Locale("ru", "RU"));
            textViewBirthDate.setText(formatter.format(date));
        } catch (Exception e) {
            e.printStackTrace();
            textViewBirthDate.setText(profile.getBirthDate());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the balance bar that onCreateView made visible.
        MainActivity.linearLayoutBalance.setVisibility(View.GONE);
    }

    /**
     * Each client element replaces profile, saves it to Preferences and refreshes the drawer list,
     * so with several elements the last one wins. With none, the old profile stays but is still
     * shown again.
     */
    AbstractRequest getProfileRequest = new AbstractRequest("/j/LS/site/profile/cli_GetProfile") {

        @Override
        public void onResponse(Document response) {
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");
            if (result == 0) {
                NodeList clients = response.getElementsByTagName("client");
                for (int i = 0; i < clients.getLength(); i++) {
                    Element client = (Element) clients.item(i);
                    profile = new Profile(client);
                    Preferences.setProfile(getActivity(), profile);
                    MainActivity.drawerListViewAdapter.notifyDataSetChanged();
                }
                setProfileInformation();

            } else {
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                }
                Toast.makeText(getActivity(), resultDescr, Toast.LENGTH_LONG).show();
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };

    AbstractRequest changeCityRequest = new AbstractRequest("/j/LS/site/profile/cli_ChangeClientAddress") {

        @Override
        public void onResponse(Document response) {
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");
            if (result == 0) {
                Toast.makeText(getActivity(), getResources().getString(R.string.fragment_profile_city_changed), Toast.LENGTH_LONG).show();
                final String session = Preferences.getString("cookie", "", getActivity());
                HashMap<String, Object> param = new HashMap<>();
                param.put("sessionId", session);
                // Fetches the updated profile. The next line only shows the in-memory profile, and
                // the new city appears when this request's handler runs setProfileInformation.
                getProfileRequest.execute(ProfileFragment.this, param, progressLayout);
                setProfileInformation();
            } else {
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                }
                Toast.makeText(getActivity(), resultDescr, Toast.LENGTH_LONG).show();
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };

    AbstractRequest changePasswordRequest = new AbstractRequest("/j/LS/site/profile/cli_ChangeClientPassword") {

        @Override
        public void onResponse(Document response) {
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");
            // Success only shows a toast; nothing is stored locally.
            if (result == 0) {
                Toast.makeText(getActivity(),  getResources().getString(R.string.fragment_profile_pass_changed), Toast.LENGTH_LONG).show();
            } else {
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                }
                Toast.makeText(getActivity(), resultDescr, Toast.LENGTH_LONG).show();
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };

    AbstractRequest changePinRequest = new AbstractRequest("/j/LS/site/profile/cli_ChangeClientPin") {

        @Override
        public void onResponse(Document response) {
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");
            // A successful PIN change drops the saved PIN from the default preferences.
            if (result == 0) {
                //remove saved pin
                mPreferences.edit()
                        .remove(PIN)
                        .apply();

                Toast.makeText(getActivity(), getResources().getString(R.string.fragment_profile_pin_changed), Toast.LENGTH_LONG).show();

            } else {
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                }
                Toast.makeText(getActivity(), resultDescr, Toast.LENGTH_LONG).show();
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };

    AbstractRequest closeClientSession = new AbstractRequest("/j/LS/site/common/cli_CloseClientSession") {

        @Override
        public void onResponse(Document response) {
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");
            // The user is logged out locally both on success and on result -20. Other failures
            // only show a toast.
            if (result == 0) {
                // logging out user
                Utilities.logOut(getActivity());
            } else {
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                }
                Toast.makeText(getActivity(), resultDescr, Toast.LENGTH_LONG).show();
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };
}
