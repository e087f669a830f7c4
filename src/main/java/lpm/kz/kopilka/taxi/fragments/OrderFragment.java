/*
 * Shows one active order with a live countdown to its pickup time and lets the user cancel it.
 * onCreateView fills the views from the Serializable order in the arguments and starts a
 * CountDownTimer. The delete button opens a confirmation dialog, and its positive action shows a
 * progress dialog and posts change_order_state with the CLIENT_REFUSED state. On a success code
 * the fragment raises OrdersListFragment.NEED_REFRESH, removes itself and pops the back stack.
 * onDestroy stops the timer and hides the dialog.
 */
package lpm.kz.kopilka.taxi.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.fragments.KFragment;
import lpm.kz.kopilka.taxi.objects.Order;
import lpm.kz.kopilka.taxi.utilities.Common;
import lpm.kz.kopilka.taxi.utilities.DBTaxi;
import lpm.kz.kopilka.taxi.utilities.TaxiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends KFragment {

    /**
     * Null until the user confirms cancelling. Both request callbacks and onDestroy check for null
     * before hiding it.
     */
    private MaterialDialog progressDialog;
    /**
     * Set in onCreateView and read later by the confirmation dialog to build the request.
     */
    private Order order;
    private CountDownTimer countDownTimer;
    private Handler handler = new Handler();
    private TaxiRequest changeOrderState = new TaxiRequest(TaxiRequest.POST, "change_order_state") {

        @Override
        public void onResponse(JSONObject response)
                throws JSONException, UnsupportedEncodingException {

            // Only a success code closes the screen. Any other code leaves the screen and the
            // progress dialog as they are.
            if (response.has("code") && response.getInt("code") == TaxiRequest.CODE_SUCCESS) {
                progressDialog.hide();
                OrdersListFragment.NEED_REFRESH = true;
                getFragmentManager()
                        .beginTransaction()
                        .remove(OrderFragment.this)
                        .commit();
                getFragmentManager().popBackStack();
            }

        }

        @Override
        public void onError(String error) {
            // Posted to the handler built with this fragment, so the hide runs on the thread that
            // created that handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                }
            });
        }

    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.taxi_fragment_order, container, false);

        if (getArguments() != null) {
            try {
                // Kept in the field because the confirmation dialog reads its id later.
                order = (Order) getArguments().getSerializable("order");

                ((TextView) view.findViewById(R.id.textViewId)).setText(String.valueOf(order.getId()));
                ((TextView) view.findViewById(R.id.textViewFrom)).setText(order.getSource());

                if (order.getDestination() != null && !order.getDestination().isEmpty()) {
                    ((TextView) view.findViewById(R.id.textViewDestination)).setText(order.getDestination());
                }

                ((TextView) view.findViewById(R.id.textViewTime)).setText(Common.decodeDate(order.getSourceTime()));

                final TextView textViewTimeLeft = ((TextView) view.findViewById(R.id.textViewTimeLeft));

                // Counts down from the gap to the pickup time given by
                // Common.getDifferenceInMillis, ticking once a second. A gap of zero or less goes
                // straight to onFinish.
                countDownTimer = new CountDownTimer(Common.getDifferenceInMillis(order.getSourceTime()), 1000) {

                    public void onTick(long millisUntilFinished) {
                        // Splits the remaining time into days, hours, minutes and seconds, taking
                        // each unit off before the next. Example: 90,061,000 ms gives 1 day,
                        // leaving 3,661,000; then 1 hour, leaving 61,000; then 1 minute, leaving
                        // 1,000; then 1 second, shown as 01:01:01:01.
                        long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                        millisUntilFinished -= TimeUnit.DAYS.toMillis(days);

                        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                        millisUntilFinished -= TimeUnit.HOURS.toMillis(hours);

                        // Whole hours are already removed, so the remainder is under an hour and
                        // the subtracted term is always zero.
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                        millisUntilFinished -= TimeUnit.MINUTES.toMillis(minutes);

                        // The remainder is under a minute here, so the subtracted term is zero and
                        // the result is just the whole seconds left.
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));

                        // Days are not capped, so a gap of 100 days or more prints three digits in
                        // the first field.
                        textViewTimeLeft.setText(String.format("%02d:%02d:%02d:%02d", days, hours, minutes, seconds));
                    }

                    public void onFinish() {
                        // Reached when the countdown runs out, and replaces the digits with the
                        // "now" text.
                        textViewTimeLeft.setText(textViewTimeLeft.getResources().getString(R.string.taxi_activity_make_order_now));
                    }

                }.start();

                ((TextView) view.findViewById(R.id.textViewTariff)).setText(DBTaxi.getInstance(getActivity()).getTariff(order.getTariffId()).getName());

                TextView textViewStatus = ((TextView) view.findViewById(R.id.text));

                // Uses the same state-to-text mapping as FinishedOrderFragment. CLIENT_IN_CAR also
                // hides the delete button, so the order can no longer be cancelled from this
                // screen.
                switch (order.getStateId()) {
                    case Order.ACCEPTED: textViewStatus.setText(getResources().getString(R.string.taxi_fragment_order_status_1)); break;
                    case Order.DONE: textViewStatus.setText(getResources().getString(R.string.taxi_fragment_order_status_4)); break;
                    case Order.IN_QUEUE: case Order.DRIVER_ACCEPTED: textViewStatus.setText(getResources().getString(R.string.taxi_fragment_order_status_3_7)); break;
                    case Order.DRIVER_ACCEPTED_TIME: textViewStatus.setText(getResources().getString(R.string.taxi_fragment_order_status_8)); break;
                    case Order.DRIVER_CAME: textViewStatus.setText(getResources().getString(R.string.taxi_fragment_order_status_10)); break;
                    case Order.CLIENT_IN_CAR: {
                        textViewStatus.setText(getResources().getString(R.string.taxi_fragment_order_status_11));
                        view.findViewById(R.id.buttonDeleteOrder).setVisibility(View.GONE);
                    } break;
                }
            } catch (Exception e) {
                // Any failure removes this fragment in a single transaction.
                getFragmentManager()
                        .beginTransaction()
                        .remove(this)
                        .commit();
            }
        }

        // The listener is attached whether or not the arguments held an order.
        view.findViewById(R.id.buttonDeleteOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmationDialog();

            }
        });

        return view;
    }

    /**
     * Asks before cancelling. Confirming shows a non-cancelable progress dialog and sends the
     * request; declining only closes the prompt.
     */
    private void showConfirmationDialog() {

        new MaterialDialog.Builder(getActivity())
                .title(R.string.taxi_fragment_order_confirm)
                .positiveText(R.string.taxi_fragment_order_confirm_pos)
                .positiveColor(getResources().getColor(R.color.colorPrimaryDark))
                .negativeText(R.string.taxi_fragment_order_confirm_neg)
                .negativeColor(getResources().getColor(R.color.colorPrimaryDark))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // A new dialog is built on each confirmation and stored in the field,
                        // replacing any earlier one. That way the callbacks and onDestroy hide the
                        // latest dialog.
                        progressDialog = new MaterialDialog.Builder(getActivity())
                                .cancelable(false)
                                .content(getResources().getString(R.string.taxi_activity_make_order_progress))
                                .progress(true, 0)
                                .show();

                        HashMap<String, Object> parameters = new HashMap<String, Object>();
                        parameters.put("order_id", String.valueOf(order.getId()));
                        // Both values go as strings, and the new state sent is always
                        // CLIENT_REFUSED.
                        parameters.put("new_state", String.valueOf(Order.CLIENT_REFUSED));

                        // Runs the shared request; its callbacks finish the flow.
                        changeOrderState.execute(parameters, null);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    @Override
    public void onDestroy() {
        // Hides any progress dialog still showing and stops the countdown, so neither is left
        // running once the fragment is gone.
        if (progressDialog != null) {
            progressDialog.hide();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

}
