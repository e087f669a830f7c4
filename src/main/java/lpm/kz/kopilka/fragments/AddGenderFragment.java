/*
 * Asks the user to pick a gender with two radio buttons and sends the choice as sexId in a PATCH
 * to the profile update endpoint, together with the saved session cookie. On a 200 response it
 * builds an AddCityFragment, passes along the same "sender" argument and replaces the current
 * fragment with it, so the sign-up steps share one origin. Any other response code, or a network
 * error, shows a toast text looked up in Errors.BACKEND_ERRORS_DESCRIPTOR. As with the e-mail
 * step, "sender" picks the analytics tracker, and for MainActivity it hides the toolbar and locks
 * the drawer until onDestroy restores them.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class AddGenderFragment extends KFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_gender, container, false);
        final RadioGroup radioGroupGender = (RadioGroup) view.findViewById(R.id.radioGroupGender);
        final RadioButton radioButtonMale = (RadioButton) view.findViewById(R.id.radioButtonMale);
        final RadioButton radioButtonFemale = (RadioButton) view.findViewById(R.id.radioButtonFemale);
        Button buttonNext = (Button) view.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until one of the two buttons is checked. Otherwise the whole
                // RadioGroup shakes to show where input is needed.
                if (!radioButtonMale.isChecked() && !radioButtonFemale.isChecked()){
                    requestFocus(radioGroupGender);
                } else {
                    Utilities.showProgressDialog(getContext(), "Сохранение данных...");
                    //создаём параметры и отправляем на сервер
                    HashMap<String, String> params = new HashMap<>();
                    params.put("sessionId", Preferences.getString("cookie", "", getContext()));
                    params.put("originatorPlatform", "android");
                    // Because the check above guarantees one button is on, "2" is sent only when
                    // the female button is checked; a checked male button sends "1".
                    params.put("sexId", radioButtonMale.isChecked() ? "1" : "2");
                    AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
                    AndroidNetworking.patch(Utilities.CURRENT_SERVICES + "/client/profile/update")
                            .addJSONObjectBody(new JSONObject(params))
                            .build()
                            .getAsOkHttpResponse(new OkHttpResponseListener() {
                                @Override
                                public void onResponse(Response response) {
                                    // The progress dialog is hidden first, so it closes whatever
                                    // the status code turns out to be.
                                    Utilities.hideProgressDialog(getContext());
                                    Log.e("PROFILE UPDATE: ", response.toString());
                                    try {
                                        // The body is consumed only for logging, and a failure
                                        // while reading it is printed, not thrown.
                                        Log.e("PROFILE UPDATE: ", response.body().string());
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    switch (response.code()){
                                        case 200:
                                            // The original sender is copied into the next step's
                                            // arguments, so AddCityFragment can make the same
                                            // per-activity choices as this one.
                                            Bundle bundle = new Bundle();
                                            bundle.putString("sender", getArguments().getString("sender"));
                                            Fragment fragment = new AddCityFragment();
                                            fragment.setArguments(bundle);
                                            // If the fragment has already been detached there is
                                            // no manager to navigate with. The switch ends without
                                            // moving on and without a toast.
                                            if (getFragmentManager() == null) {
                                                break;
                                            }
                                            getFragmentManager()
                                                    .beginTransaction()
                                                    .replace(R.id.frameLayout, fragment)
                                                    .commitAllowingStateLoss();
                                            break;
                                        default:
                                            Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();;
                                            break;
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    // Failures with no usable response end here. The dialog is
                                    // closed and the error code is translated through the same
                                    // table.
                                    Utilities.hideProgressDialog(getContext());
                                    Log.e("REG INIT: ", String.valueOf(anError.getErrorBody()));
                                    Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();;
                                }
                            });
                }
            }
        });

        // Every branch labels the button "Далее". The branches differ in which static tracker
        // records "RegisterGenderPage" and whether MainActivity's chrome is hidden.
        switch (getArguments().getString("sender")){
            case "LoginActivity":
                LoginActivity.mTracker.setScreenName("RegisterGenderPage");
                LoginActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                buttonNext.setText("Далее");
                break;
            case "MainActivity":
                MainActivity.mTracker.setScreenName("RegisterGenderPage");
                MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                // The toolbar is hidden and the drawer locked closed while this step is shown. The
                // onDestroy below undoes this for the MainActivity sender only.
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

    //при выходе с фрагмента возвращаем тулбар и размыкаем меню
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restoring is limited to the MainActivity case because only that branch changed the
        // static toolbar and drawer.
        if(getArguments().getString("sender").equals("MainActivity")){
            MainActivity.linearLayoutToolbar.setVisibility(View.VISIBLE);
            MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    //эта функция предупреждает пользователя об ошибке ввода данных
    private void requestFocus(View view) {
        // The view gains focus at once, and after a 200 ms delay the shake plays for 800 ms.
        view.requestFocus();
        YoYo.with(Techniques.Shake)
                .delay(200)
                .duration(800)
                .playOn(view);
    }
}
