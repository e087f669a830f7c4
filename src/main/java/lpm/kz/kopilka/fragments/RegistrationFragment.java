/*
 * Builds the registration screen: it fills the city list, runs a reCAPTCHA check that starts the
 * confirmation step, validates the form and submits the new client to the backend. onCreateView
 * inflates the layout once and wires every view. It loads cached cities from the local database
 * and refreshes them through getCitiesRequest, which replaces the contents of the shared list the
 * spinner adapter was built from. A non-empty reCAPTCHA token triggers registerStart, whose reply
 * only shows a toast. The register button runs registerNewUser, which stops at the first invalid
 * field or else disables the button and sends registerClientRequest; on success the returned
 * session id logs the user in.
 */
package lpm.kz.kopilka.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.CitiesSpinnerAdapter;
import lpm.kz.kopilka.objects.City;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Progress;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegistrationFragment extends Fragment {

    //views
    private View view;
    private RadioGroup radioGroupGender;
    private RadioButton radioButtonMale;
    private RadioButton radioButtonFemale;
    private EditText editTextFirstName;
    private EditText editTextLastName;
    private EditText editTextEmail;
    private Spinner spinnerCity;
    private EditText editTextCardPart0;
    private EditText editTextCardPart1;
    private EditText editTextCardPart2;
    private EditText editTextCardPart3;
    private CheckBox checkBoxNoCard;
    private ImageView imageViewDescription;
    private EditText editTextPinCode;
    private CheckBox checkBoxAgreement;
    private ImageView imageViewAgreement;
    private EditText editTextBirthDate;
    private Button buttonRegister;
    private Progress progressLayout;

    //data
    private CitiesSpinnerAdapter citiesSpinnerAdapter;
    /**
     * Shared with citiesSpinnerAdapter, which is built from this instance; getCitiesRequest clears
     * and refills it in place and then notifies the adapter.
     */
    private ArrayList<City> arrayListCities;
    /**
     * Holds the four card-number fields in screen order, filled once in onCreateView; the
     * auto-advance watchers, the no-card checkbox and getCardNumber all iterate it in this order.
     */
    private ArrayList<EditText> arrayListCardParts = new ArrayList<>();

    /**
     * Obtained in onCreateView; supplies the cached city list and stores each freshly downloaded
     * city.
     */
    private DB db;

    //requests
    AbstractRequest getCitiesRequest = new AbstractRequest("/j/LS/site/common/cli_GetCityList") {
        @Override
        public void onResponse(Document doc) {
            // Parsing expects the result attribute to be present and numeric; the root's
            // resultDescr is the fallback error text.
            int code = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String message = doc.getDocumentElement().getAttribute("resultDescr");
            if (code == 0) {
                // Builds a local list first, so the shared list is touched only after every city
                // element has become a City.
                ArrayList<City> arrayListCities = new ArrayList<>();
                // Every city element anywhere beneath the root is read, each turned into a City
                // through its Element constructor.
                NodeList nodeList = doc.getDocumentElement().getElementsByTagName("city");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);
                    City city = new City(element);
                    arrayListCities.add(city);
                }
                // The shared list exists once onCreateView has read the database, which happens
                // before this request is executed; its contents are replaced rather than the field
                // reassigned.
                if (RegistrationFragment.this.arrayListCities != null) {
                    RegistrationFragment.this.arrayListCities.clear();
                    RegistrationFragment.this.arrayListCities.addAll(arrayListCities);
                    // Sorts ascending by getOrder, so cities with orders 3, 1, 2 appear as 1, 2,
                    // 3; equal orders compare as 0 and keep their relative order.
                    Collections.sort(RegistrationFragment.this.arrayListCities, new Comparator<City>() {
                        @Override
                        public int compare(City city1, City city2) {
                            if (city1.getOrder() > city2.getOrder()) {
                                return 1;
                            } else if (city1.getOrder() < city2.getOrder()) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    // The adapter is notified after sorting so the spinner shows the final order;
                    // each city is then saved through db.addCity, which fills the cache read the
                    // next time the screen is built.
                    citiesSpinnerAdapter.notifyDataSetChanged();
                    for (City city : RegistrationFragment.this.arrayListCities) {
                        db.addCity(city);
                    }
                }
            } else {
                // A backend code known to the Errors table replaces the server's description with
                // the app's own text; unknown codes show resultDescr as sent.
                if (lpm.kz.kopilka.utilities.Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(code)) {
                    message = lpm.kz.kopilka.utilities.Errors.BACKEND_ERRORS_DESCRIPTOR.get(code);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

        }
    };
    /**
     * Starts registration for the stored cell phone once reCAPTCHA has produced a token; its reply
     * only informs the user and leaves the form unchanged.
     */
    AbstractRequest registerStart = new AbstractRequest("/j/LS/site/common/cli_RegisterClientStart") {
        @Override
        public void onError(final Exception e) {
            super.onError(e);

            // Returns early when the fragment is detached, since there is no activity to show the
            // toast on; otherwise the toast is posted through runOnUiThread so it appears on the
            // main thread.
            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity(), R.string.common_something_went_wrong_toast, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onResponse(Document doc) {
            Element e = doc.getDocumentElement();
            // The status may come as result/resultDescr or as retCode/retMessage; both pairs are
            // handled identically, and a reply carrying neither pair shows nothing.
            if (e.hasAttribute("result") && e.hasAttribute("resultDescr")) {
                int code = Integer.parseInt(e.getAttribute("result"));
                String message = e.getAttribute("resultDescr");

                // Code 0 shows the confirmation hint; any other code shows the mapped Errors text
                // if one exists, otherwise the server's message.
                if (code == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.confirmation_hint), Toast.LENGTH_LONG).show();
                } else {
                    String message2 = message;
                    if (lpm.kz.kopilka.utilities.Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(code)) {
                        message2 = lpm.kz.kopilka.utilities.Errors.BACKEND_ERRORS_DESCRIPTOR.get(code);
                    }
                    Toast.makeText(getActivity(), message2, Toast.LENGTH_LONG).show();
                }
            } else if (e.hasAttribute("retCode") && e.hasAttribute("retMessage")) {
                int code = Integer.parseInt(e.getAttribute("retCode"));
                String message = e.getAttribute("retMessage");

                if (code == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.confirmation_hint), Toast.LENGTH_LONG).show();
                } else {
                    String message2 = message;
                    if (lpm.kz.kopilka.utilities.Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(code)) {
                        message2 = lpm.kz.kopilka.utilities.Errors.BACKEND_ERRORS_DESCRIPTOR.get(code);
                    }
                    Toast.makeText(getActivity(), message2, Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    /**
     * Submits the completed form after registerNewUser has disabled the register button and shown
     * a progress dialog; the error and response paths both undo this, except when the fragment is
     * detached on error.
     */
    AbstractRequest registerClientRequest = new AbstractRequest("/j/LS/site/common/cli_RegisterClient") {
        @Override
        public void onError(final Exception e) {
            super.onError(e);

            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Utilities.hideProgressDialog(getContext());
                    buttonRegister.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.common_something_went_wrong_toast, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onResponse(Document doc) {
            // The dialog is hidden and the button re-enabled before the code is read, so the user
            // can retry after a rejected submission.
            Utilities.hideProgressDialog(getContext());
            buttonRegister.setEnabled(true);
            Element e = doc.getDocumentElement();
            int code = Integer.parseInt(e.getAttribute("result"));
            String message = e.getAttribute("resultDescr");

            if (code == 0) {
                // On success at least one session element is expected; the text of the first one
                // is the session id passed to Utilities.logIn.
                String sessionId = e.getElementsByTagName("session").item(0).getTextContent();

                Utilities.logIn(getActivity(), sessionId);

                // The success event reaches analytics only after logIn has been called.
                MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Registration")
                        .setAction("Success")
                        .build());
            } else {
                if (lpm.kz.kopilka.utilities.Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(code)) {
                    message = lpm.kz.kopilka.utilities.Errors.BACKEND_ERRORS_DESCRIPTOR.get(code);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only on the first call; later calls return the cached
        // view, so listeners, the reCAPTCHA check and the city request are not set up again.
        if(view == null) {
            MainActivity.textViewTitle.setText("Регистрация");
            view = inflater.inflate(R.layout.fragment_registration, container, false);
            // progressLayout wraps the layout's progress block and is handed to every request this
            // fragment executes; db must be set before the city list is read below.
            progressLayout = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());
            db = DB.getInstance(getActivity());

            MainActivity.mTracker.setScreenName("Registration");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // The reCAPTCHA check starts as soon as the screen is first built, separately from the
            // form; its token is what lets registerStart be sent.
            SafetyNetClient client = SafetyNet.getClient(getActivity());
            String siteKey = getString(R.string.google_captcha_key);
            client.verifyWithRecaptcha(siteKey)
                    .addOnSuccessListener(getActivity(),
                            new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                                @Override
                                public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {

                                    String tokenResult = response.getTokenResult();
                                    // An empty token sends nothing and shows no message.
                                    if (!tokenResult.isEmpty()) {
                                        // Any exception while building the parameters or executing
                                        // registerStart is reported as a short toast posted to the
                                        // main thread.
                                        try {
                                            HashMap<String, Object> params2 = new HashMap<>();
                                            params2.put("cellPhone", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE", getActivity()));
                                            params2.put("deviceId", Utilities.getDeviceId(getActivity()));
                                            params2.put("gRecaptchaResponse", tokenResult);

                                            registerStart.execute(RegistrationFragment.this, params2, progressLayout);
                                        } catch (Exception ex) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(getActivity().getApplicationContext(), "Произошла ошибка при отправке СМС с кодом активации, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            })
                    .addOnFailureListener(getActivity(), new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The toast tells the user that verification is required; if posting
                            // it throws, for example because getActivity returns null, the
                            // original failure's stack trace is printed instead.
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getActivity(), "Для регистрации необходимо пройти проверку!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (Exception e2) {
                                e.printStackTrace();
                            }
                        }
                    });

            editTextFirstName = (EditText) view.findViewById(R.id.editTextFirstName);
            editTextLastName = (EditText) view.findViewById(R.id.editTextLastName);
            editTextEmail = (EditText) view.findViewById(R.id.editTextEmail);
            spinnerCity = (Spinner) view.findViewById(R.id.spinnerCity);
            radioGroupGender = (RadioGroup) view.findViewById(R.id.radioGroupGender);
            radioButtonMale = (RadioButton) view.findViewById(R.id.radioButtonMale);
            radioButtonFemale = (RadioButton) view.findViewById(R.id.radioButtonFemale);
            editTextBirthDate = (EditText) view.findViewById(R.id.editTextBirthDate);
            editTextCardPart0 = (EditText) view.findViewById(R.id.editTextCardPart0);
            editTextCardPart1 = (EditText) view.findViewById(R.id.editTextCardPart1);
            editTextCardPart2 = (EditText) view.findViewById(R.id.editTextCardPart2);
            editTextCardPart3 = (EditText) view.findViewById(R.id.editTextCardPart3);
            checkBoxNoCard = (CheckBox) view.findViewById(R.id.checkBoxNoCard);
            imageViewDescription = (ImageView) view.findViewById(R.id.imageViewDescription);
            editTextPinCode = (EditText) view.findViewById(R.id.editTextPinCode);
            checkBoxAgreement = (CheckBox) view.findViewById(R.id.checkBoxAgreement);
            imageViewAgreement = (ImageView) view.findViewById(R.id.imageViewAgreement);
            buttonRegister = (Button) view.findViewById(R.id.buttonRegister);

            // Cities cached from an earlier download fill the spinner immediately;
            // getCitiesRequest then refreshes this same list.
            arrayListCities = db.getAllCities();
            citiesSpinnerAdapter = new CitiesSpinnerAdapter(getActivity(), arrayListCities);
            spinnerCity.setAdapter(citiesSpinnerAdapter);

            HashMap<String, Object> params = new HashMap<>();
            // The cities request takes no real input, so a single placeholder entry is sent.
            params.put("noparams", "noparams");
            getCitiesRequest.execute(this, params, progressLayout);

            // The insertion order defines the digit order that getCardNumber produces.
            arrayListCardParts.add(editTextCardPart0);
            arrayListCardParts.add(editTextCardPart1);
            arrayListCardParts.add(editTextCardPart2);
            arrayListCardParts.add(editTextCardPart3);

            // Автопереход между полями номера карты
            for (int i = 0; i < arrayListCardParts.size(); i++) {
                // Each watcher captures its own current, next and previous field; the first
                // field's previous field is itself, and the last field has no next field.
                int index = i;
                int prevIndex = (i - 1) >= 0 ? (i - 1) : i;

                EditText editTextCurrent = arrayListCardParts.get(index);
                EditText editTextNext = (i + 1) < arrayListCardParts.size() ? arrayListCardParts.get(i + 1) : null;
                EditText editTextPrev = arrayListCardParts.get(prevIndex);

                editTextCurrent.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Four characters move focus forward and an empty field moves it back: the
                        // fourth digit typed in part 1 focuses part 2, and clearing part 2 focuses
                        // part 1, while clearing part 0 just refocuses part 0.
                        if (s.length() == 4 && editTextNext != null) {
                            editTextNext.requestFocus();
                        } else if (s.length() == 0 && editTextPrev != null) {
                            editTextPrev.requestFocus();
                        }
                    }
                });
            }

            checkBoxNoCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checking clears and disables all four parts, so getCardNumber returns an
                    // empty string; registerNewUser then sends an empty cardNum.
                    if (b) {
                        for (EditText editText : arrayListCardParts) {
                            editText.setText("");
                            editText.setEnabled(false);
                        }
                    } else {
                        // Unchecking refills the first part with a fixed four-digit prefix,
                        // re-enables every part and moves focus to part 1 for the remaining
                        // digits.
                        editTextCardPart0.setText("1248");
                        for (EditText editText : arrayListCardParts) {
                            editText.setEnabled(true);
                        }
                        editTextCardPart1.requestFocus();
                    }
                }
            });

            editTextBirthDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One Calendar supplies the initial date, then the upper limit, and finally
                    // receives the chosen date.
                    final Calendar calendar = Calendar.getInstance();

                    // The picker opens on today's day and month fifteen years back.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year,
                                              int month, int day) {
                            // The chosen date goes to two places, readable text and a yyyy-MM-dd
                            // tag that registerNewUser sends as birthDate; picking 5 March 2000
                            // gives text "5 Март 2000" and tag "2000-03-05".
                            calendar.set(year, month, day);
                            editTextBirthDate.setText(getUserDate(calendar));
                            editTextBirthDate.setTag(getServerDate(calendar));
                        }
                    }, calendar.get(Calendar.YEAR) - 15, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    // This runs after the dialog has taken its initial values, so subtracting 14
                    // years here only sets the latest selectable date.
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 14);
                    datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis()); // Нельзя выбрать дату позже, чем 14 лет назад
                    datePickerDialog.show();
                }
            });

            imageViewDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows explanatory text in a dialog with a single confirm button.
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.registration_description_title)
                            .content(R.string.registration_description_content)
                            .positiveText(R.string.dialog_positive)
                            .show();
                }
            });

            imageViewAgreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the conditions page in whichever app handles web links.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://www.kopilka.kz/conditions.html"));
                    startActivity(i);
                }
            });

            buttonRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    registerNewUser();
                }
            });
        }

        return view;
    }

    /**
     * Formats day, Russian month name and year without padding; Calendar.MONTH is zero-based and
     * indexes the array directly, so MONTH 0, day 7 of 1999 gives "7 Январь 1999".
     */
    private String getUserDate(Calendar calendar) {
        String months[] = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль",
                "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
        return calendar.get(Calendar.DAY_OF_MONTH) + " " + months[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);
    }

    /**
     * Builds yyyy-MM-dd by hand: 1 is added to the zero-based MONTH, and month and day below 10
     * get a leading zero, so 1999 with MONTH 8 and day 3 becomes "1999-09-03", while MONTH 10 and
     * day 25 becomes "1999-11-25".
     */
    private String getServerDate(Calendar calendar) {
        String date = calendar.get(Calendar.YEAR) + "-";
        if ((calendar.get(Calendar.MONTH) + 1) < 10) {
            date += "0" + (calendar.get(Calendar.MONTH) + 1) + "-";
        } else {
            date += String.valueOf(calendar.get(Calendar.MONTH) + 1) + "-";
        }

        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            date += "0" + calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            date += String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        }

        return date;
    }

    /**
     * Checks connectivity and then each field in screen order, stopping at the first problem by
     * focusing and shaking that view; only a fully valid form reaches the request.
     */
    private void registerNewUser() {
        if (!Utilities.isOnline(getActivity())) {
            Toast.makeText(getActivity(), R.string.common_error_no_internet_connection, Toast.LENGTH_LONG).show();
        } else if (editTextFirstName.getText().toString().trim().isEmpty()) {
            requestFocus(editTextFirstName);
        } else if (editTextLastName.getText().toString().trim().isEmpty()) {
            requestFocus(editTextLastName);
        } else if (editTextEmail.getText().toString().trim().isEmpty()) {
            requestFocus(editTextEmail);
        } else if (!(radioButtonMale.isChecked() || radioButtonFemale.isChecked())) {
            requestFocus(radioGroupGender);
        } else if (editTextBirthDate.getText().toString().trim().isEmpty()) {
            requestFocus(editTextBirthDate);
        } else if (!(checkBoxNoCard.isChecked() || getCardNumber().length() == 16)) {
            requestFocus(editTextCardPart1);
        } else if (editTextPinCode.getText().toString().trim().length() != 4) {
            requestFocus(editTextPinCode);
        } else if (!checkBoxAgreement.isChecked()) {
            requestFocus(checkBoxAgreement);
        } else {
            // The dialog and the disabled button block repeat submissions until
            // registerClientRequest's response or error handler restores them.
            Utilities.showProgressDialog(getContext(), "Регистрация...");
            buttonRegister.setEnabled(false);

            HashMap<String, Object> params = new HashMap<>();
            params.put("cardNum", (checkBoxNoCard.isChecked()) ? "" : getCardNumber());
            params.put("cellPhone", Preferences.getProfileString("PROFILE_PREFERENCES_CELL_PHONE", getActivity()));
            params.put("pin", editTextPinCode.getText().toString().trim());
            params.put("email", editTextEmail.getText().toString().trim());
            // Gender is sent as "1" for male and "2" otherwise; the validation above guarantees
            // that one of the two buttons is checked.
            params.put("sexId", (radioButtonMale.isChecked()) ? "1" : "2");
            // The tag holds the yyyy-MM-dd string the date picker wrote next to the visible text.
            params.put("birthDate", (String) editTextBirthDate.getTag());
            params.put("firstName", editTextFirstName.getText().toString().trim());
            params.put("lastName", editTextLastName.getText().toString().trim());
            // If reading the selected City throws, for example when nothing is selected and the
            // null result is dereferenced, a fixed default city id is sent instead.
            try {
                params.put("cityId", String.valueOf(((City) spinnerCity.getSelectedItem()).getId()));
            } catch (Exception e) {
                params.put("cityId", "8");
            }
            params.put("clientRegType", "5");
            params.put("deviceId", Utilities.getDeviceId(getActivity()));
            // pushToken falls back to an empty string when no registration_id is stored.
            params.put("pushToken", Preferences.getString("registration_id", "", getActivity()));
            params.put("type", "1");

            registerClientRequest.execute(this, params, progressLayout);
        }
    }

    /**
     * Focuses the view at once, then plays a shake animation that starts after 200 ms and lasts
     * 800 ms, pointing the user at the field that failed validation.
     */
    private void requestFocus(View view) {
        view.requestFocus();
        YoYo.with(Techniques.Shake)
                .delay(200)
                .duration(800)
                .playOn(view);
    }

    /**
     * Joins the trimmed text of the four parts in list order with no separators; cleared parts
     * contribute nothing, so four parts of four digits give a 16-character number.
     */
    private String getCardNumber() {
        StringBuilder number = new StringBuilder();
        for (EditText et : arrayListCardParts) {
            number.append(et.getText().toString().trim());
        }
        return number.toString();
    }

}
