/*
 * Collects an e-mail address, checks it, and sends it with the saved session cookie as a PATCH to
 * the profile update endpoint. The "sender" argument decides four things: which activity's
 * analytics tracker records the screen, whether MainActivity's toolbar and drawer are hidden, the
 * regComplete flag in the request, and what happens after a 200 response. When the sender is
 * LoginActivity, a successful save shows a dialog whose button opens MainActivity and finishes the
 * login host. When the sender is MainActivity, the dialog's button instead swaps
 * BannersListFragment into the frame. The toolbar and drawer changes made in onCreateView are
 * undone in onDestroy, so those two calls work as a pair.
 */
package lpm.kz.kopilka.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONObject;

/**
 * Holds no fields, so the EditText and Button used inside the listeners are final locals captured
 * when the view is created.
 */
public class AddEmailFragment extends KFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_email, container, false);
        final EditText editTextEmail = (EditText) view.findViewById(R.id.editTextEmail);
        Button buttonNext = (Button) view.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank field is caught before the validator, and both failures get the same
                // response: a shake with no message. The text is trimmed for the check, for
                // validation and for the payload, so surrounding spaces never reach the server.
                if (editTextEmail.getText().toString().trim().isEmpty()){
                    requestFocus(editTextEmail);
                } else if(!EmailValidator.getInstance().isValid(editTextEmail.getText().toString().trim())){
                    requestFocus(editTextEmail);
                } else {
                    // The dialog opened here is hidden at the start of both onResponse and
                    // onError, so each way the request can end closes it.
                    Utilities.showProgressDialog(getContext(), "Сохранение e-mail...");
                    //создаём параметры и отправляем на сервер
                    HashMap<String, String> params = new HashMap<>();
                    // sessionId is read from the "cookie" preference on every click rather than
                    // cached, so a cookie saved after this view was created is still picked up.
                    params.put("sessionId", Preferences.getString("cookie", "", getContext()));
                    params.put("originatorPlatform", "android");
                    params.put("email", editTextEmail.getText().toString().trim());
                    // regComplete is "1" for both LoginActivity and MainActivity and "0" for any
                    // other sender. getString returns null when "sender" is absent, and a switch
                    // on a null String throws NullPointerException, so this argument must always
                    // be set.
                    switch (getArguments().getString("sender")){
                        case "LoginActivity":
                            params.put("regComplete", "1");
                            break;
                        case "MainActivity":
                            params.put("regComplete", "1");
                            break;
                        default:
                            params.put("regComplete", "0");
                            break;
                    }
                    // The networking library is initialised with the shared OkHttp client from
                    // Utilities each time the form is submitted, right before the request is
                    // built.
                    AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
                    AndroidNetworking.patch(Utilities.CURRENT_SERVICES + "/client/profile/update")
                            .addJSONObjectBody(new JSONObject(params))
                            .build()
                            .getAsOkHttpResponse(new OkHttpResponseListener() {
                                @Override
                                public void onResponse(Response response) {
                                    // The dialog is hidden before the detached-host check below,
                                    // so it is dismissed even when that check returns early.
                                    Utilities.hideProgressDialog(getContext());
                                    Log.e("PROFILE UPDATE: ", response.toString());
                                    try {
                                        // Reading the body with string() consumes it, and here it
                                        // is only logged. Any exception is printed rather than
                                        // thrown, so the status-code handling below still runs.
                                        Log.e("PROFILE UPDATE: ", response.body().string());
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    // The callback can arrive after the fragment has lost its
                                    // activity. Returning here avoids building dialogs or toasts
                                    // with no host.
                                    if (getActivity() == null) return;
                                    // Only 200 is treated as success. Any other code, such as 400,
                                    // is looked up in Errors.BACKEND_ERRORS_DESCRIPTOR, and the
                                    // resulting text is shown as a long toast.
                                    switch (response.code()){
                                        case 200:
                                            // This switches on the same sender value that chose
                                            // regComplete, so success handling matches the flag
                                            // that was sent.
                                            switch (getArguments().getString("sender")){
                                                case "LoginActivity":
                                                    new MaterialDialog.Builder(getActivity())
                                                            .title("Спасибо за регистрацию")
                                                            .content("Вы получили токен и участвуете в розыгрыше!")
                                                            .positiveText("Закрыть")
                                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                @Override
                                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                    try {
                                                                        // MainActivity is started before the login host is
                                                                        // finished, so pressing back from the main screen
                                                                        // does not return to registration. Any exception is
                                                                        // printed instead of crashing the dialog callback.
                                                                        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                                                                        getActivity().finish();
                                                                    } catch (Exception e){
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            })
                                                            .show();
                                                    break;
                                                case "MainActivity":
                                                    new MaterialDialog.Builder(getActivity())
                                                            .title("Спасибо за регистрацию")
                                                            .content("Вы получили токен и участвуете в розыгрыше!")
                                                            .positiveText("Закрыть")
                                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                @Override
                                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                    try {
                                                                        // The dialog can be dismissed after the fragment is
                                                                        // detached, and getFragmentManager then returns
                                                                        // null. The catch block repeats the replace only
                                                                        // when a manager is present.
                                                                        getFragmentManager()
                                                                                .beginTransaction()
                                                                                .replace(R.id.frameLayout, new BannersListFragment())
                                                                                .commit();
                                                                    } catch (NullPointerException e){
                                                                        e.printStackTrace();
                                                                        if (getFragmentManager() != null)
                                                                        getFragmentManager()
                                                                                .beginTransaction()
                                                                                .replace(R.id.frameLayout, new BannersListFragment())
                                                                                .commit();
                                                                    }
                                                                }
                                                            })
                                                            .show();
                                                    break;
                                                default:
                                                    // This is reached only when a 200 arrives for a
                                                    // sender other than the two known activities. The
                                                    // user then gets a generic long toast and no
                                                    // navigation.
                                                    Toast.makeText(getContext(), "Упс... Мы не предусмотрели Ваши действия и что-то пошло не так... ", Toast.LENGTH_LONG).show();
                                                    break;
                                            }
                                            break;
                                        default:
                                            Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(response.code()), Toast.LENGTH_LONG).show();;
                                            break;
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    // Network or parsing failures arrive here instead of
                                    // onResponse. The error code is mapped through the same
                                    // descriptor table as non-200 responses.
                                    Utilities.hideProgressDialog(getContext());
                                    Log.e("REG INIT: ", String.valueOf(anError.getErrorBody()));
                                    Toast.makeText(getContext(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(anError.getErrorCode()), Toast.LENGTH_LONG).show();;
                                }
                            });
                }
            }
        });

        // The set-up below runs once per view creation, after the click listener is attached. In
        // every branch the button reads "Готово"; the branches differ only in tracking and chrome.
        switch (getArguments().getString("sender")){
            case "LoginActivity":
                // The screen name is set on the tracker before the hit is sent, so the ScreenView
                // hit is recorded under "RegisterEmailPage".
                LoginActivity.mTracker.setScreenName("RegisterEmailPage");
                LoginActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                buttonNext.setText("Готово");
                break;
            case "MainActivity":
                MainActivity.mTracker.setScreenName("RegisterEmailPage");
                MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                // MainActivity's static toolbar is hidden and its drawer locked closed so the user
                // stays in the form. onDestroy reverses both.
                MainActivity.linearLayoutToolbar.setVisibility(View.GONE);
                MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                buttonNext.setText("Готово");
                break;
            default:
                buttonNext.setText("Готово");
                break;
        }

        return view;
    }

    //при выходе с фрагмента возвращаем тулбар и размыкаем меню
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a MainActivity sender changed the static toolbar and drawer, so only that case
        // restores them. A missing "sender" would throw here just as in onCreateView.
        if(getArguments().getString("sender").equals("MainActivity")){
            MainActivity.linearLayoutToolbar.setVisibility(View.VISIBLE);
            MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    //эта функция предупреждает пользователя об ошибке ввода данных
    private void requestFocus(View view) {
        // Focus moves at once, then the shake starts 200 ms later and runs for 800 ms, so the
        // feedback finishes about one second after the tap.
        view.requestFocus();
        YoYo.with(Techniques.Shake)
                .delay(200)
                .duration(800)
                .playOn(view);
    }
}
