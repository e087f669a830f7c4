/*
 * Collects the user's birth date as one step of profile setup and saves it to the server. Tapping
 * the field opens a date picker limited to people aged 16 or older. A valid pick writes a readable
 * date into the field's text and a yyyy-MM-dd date into its tag. Next sends the tag in a PATCH to
 * the profile update service, and a 200 reply replaces this screen with AddGenderFragment. The
 * "sender" argument picks the analytics tracker and, for MainActivity, hides the toolbar while
 * this step is open.
 */
package lpm.kz.kopilka.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import java.util.Calendar;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.datetimepicker.popwindow.DatePickerPopWin;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Needs arguments holding a "sender" string, because onCreateView, the upload callback and
 * onDestroy all read it through getArguments().
 */
public class AddBirthDateFragment extends KFragment {

    public AddBirthDateFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_birth_date, container, false);

        final EditText editTextBirthDate = (EditText) view.findViewById(R.id.editTextBirthDate);
        editTextBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All picker bounds come from today. For example, if today falls in 2024, maxDate
                // is the same day in 2008 and minDate is the same day in 1900.
                final Calendar date = Calendar.getInstance();
                // Each bound is its own clone, so changing the year on one leaves today's date and
                // the other bounds as they are.
                final Calendar minDate = (Calendar) date.clone();
                final Calendar maxDate = (Calendar) date.clone();
                final Calendar checkDate = (Calendar) date.clone();

                // Only the year moves back, so the newest date allowed is today's month and day,
                // 16 years ago.
                maxDate.set(Calendar.YEAR, date.get(Calendar.YEAR) - 16);
                minDate.set(Calendar.YEAR, 1900);

                // The tag holds the yyyy-MM-dd value from an earlier pick, so reopening the picker
                // starts on that date; with no pick yet it starts 38 years before today.
                if (editTextBirthDate.getTag() != null) {
                    long dateMillis = DatePickerPopWin.getLongFromyyyyMMdd(editTextBirthDate.getTag().toString());
                    checkDate.setTimeInMillis(dateMillis);
                }
                else {
                    checkDate.set(Calendar.YEAR, date.get(Calendar.YEAR) - 38);
                }

                DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(getContext(), new DatePickerPopWin.OnDatePickedListener() {
                    @Override
                    public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
                        // The code treats the picker's month as 1-based, hence month - 1. The
                        // clone keeps today's time of day, as maxDate does, so a pick exactly 16
                        // years ago compares equal (0) and is accepted.
                        Calendar checkDate = (Calendar) date.clone();
                        checkDate.set(year, month - 1, day);

                        if (checkDate.compareTo(maxDate) <= 0) {
                            // The text is for display only; the Next button sends the tag, so the
                            // two must always be set together.
                            editTextBirthDate.setText(getUserDate(checkDate));

                            editTextBirthDate.setTag(getServerDate(checkDate));
                        } else {
                            // A date that is too recent changes neither text nor tag, so any
                            // earlier valid choice is kept.
                            Toast.makeText(getContext(), "Участником программы может стать лицо достигшее 16 лет", Toast.LENGTH_SHORT).show();
                        }
                    }

                }).textConfirm("Готово") //text of confirm button
                        .textCancel("Отмена") //text of cancel button
                        .btnTextSize(16) // button text size
                        .viewTextSize(20) // pick view text size
                        .showDayMonthYear(true)
                        .colorCancel(Color.parseColor("#999999")) //color of cancel button
                        .colorConfirm(Color.parseColor("#6a296d"))//color of confirm button
                        .minYear(minDate.get(Calendar.YEAR)) //min year in loop
                        .maxYear(maxDate.get(Calendar.YEAR)) // max year in loop
                        .minDate(minDate)
                        .maxDate(maxDate)
                        .dateChose(checkDate)
                        .build();

                pickerPopWin.showPopWin(getActivity());
            }
        });

        final Button buttonNext = (Button) view.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no date chosen, no request is sent; the field just gets focus and shakes.
                if (editTextBirthDate.getText().toString().trim().isEmpty()) {
                    requestFocus(editTextBirthDate);
                }
                else {
                    Utilities.showProgressDialog(getContext(), "Сохранение даты рождения...");

                    HashMap requestBodyHashMap = new HashMap();
                    // The session id is the stored "cookie" preference, or an empty string if none
                    // is stored.
                    requestBodyHashMap.put("sessionId", Preferences.getString("cookie", "", getContext()));
                    requestBodyHashMap.put("originatorPlatform", "android");
                    requestBodyHashMap.put("birthDate", editTextBirthDate.getTag().toString());

                    // The networking library is set up with the shared OkHttp client before each
                    // request.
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
                                        // The body is read here only to log it, and a response
                                        // body can be read only once.
                                        Log.e("PROFILE UPDATE: ", response.body().string());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Only HTTP 200 moves on, and "sender" is passed along so the
                                    // next step keeps the same toolbar and tracker behaviour.
                                    if (response.code() == 200) {
                                        Bundle args = new Bundle();
                                        args.putString("sender", getArguments().getString("sender"));
                                        Fragment addGenderFragment = new AddGenderFragment();
                                        addGenderFragment.setArguments(args);
                                        // The fragment may already be detached when the reply
                                        // arrives. commitAllowingStateLoss lets the swap go ahead
                                        // even after the activity has saved its state.
                                        if (getFragmentManager() != null) {
                                            getFragmentManager().beginTransaction().replace(R.id.frameLayout, addGenderFragment).commitAllowingStateLoss();
                                        }
                                    } else {
                                        // Any other status code is used as the key into
                                        // Errors.BACKEND_ERRORS_DESCRIPTOR to find the message.
                                        Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();
                                    }
                                }
                                @Override
                                public void onError(ANError anError) {
                                    Utilities.hideProgressDialog(getContext());

                                    Log.e("REG INIT: ", String.valueOf(anError.getErrorBody()));
                                    // Transport failures look up their message with the ANError
                                    // code, using the same map.
                                    Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();
                                }

                            });
                }
            }
        });

        switch (getArguments().getString("sender")) {
            case "LoginActivity":
                LoginActivity.mTracker.setScreenName("RegisterBirthDatePage");
                LoginActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                buttonNext.setText("Далее");
                break;
            case "MainActivity":
                MainActivity.mTracker.setScreenName("RegisterBirthDatePage");
                MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                // When opened from MainActivity, the toolbar is hidden and the drawer is locked
                // closed while this step is on screen.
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


        // Shows again the MainActivity toolbar that onCreateView hid.
        if (getArguments().getString("sender").equals("MainActivity")) {

            MainActivity.linearLayoutToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void requestFocus(View view) {
        view.requestFocus();
        // Focus moves at once, and the shake starts 200 ms later and runs for 800 ms.
        YoYo.with(Techniques.Shake).delay(200).duration(800).playOn(view);
    }

    /**
     * Calendar.MONTH is 0-based, so it indexes the month-name array directly. For example, 5 March
     * 1990 gives month 2 and the result "5 Март 1990".
     */
    private String getUserDate(Calendar calendar) {

        String[] months = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь",
                "Октябрь", "Ноябрь", "Декабрь"};

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        String monthName = months[month];

        return day + " " + monthName + " " + year;

    }

    /**
     * Builds year-month-day with the month and day padded to two digits; the year is not padded.
     * For example, 5 March 1990 gives "1990-03-05".
     */
    private String getServerDate(Calendar calendar) {

        String serverDate = "";

        String yearStr = calendar.get(Calendar.YEAR) + "-";
        serverDate += yearStr;

        int month = calendar.get(Calendar.MONTH) + 1;
        String monthStr;

        // The Calendar month is 0-based, so one is added first. March is 2 + 1 = 3, which is below
        // 10 and becomes "03-".
        if (month < 10) {
            monthStr = "0" + month + "-";
        } else {
            monthStr = String.valueOf(month) + "-";
        }

        serverDate += monthStr;

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String dayStr;

        if (day < 10) {
            dayStr = "0" + day;
        } else {
            dayStr = String.valueOf(day);
        }

        serverDate += dayStr;

        return serverDate;
    }
}
