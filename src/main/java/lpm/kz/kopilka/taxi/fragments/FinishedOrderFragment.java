/*
 * Shows the details of one order passed in the arguments under the key order: its id, pickup,
 * destination, time, tariff name and a status text chosen from its state. Without arguments the
 * bare layout is shown. If reading or displaying the order throws, the fragment removes itself and
 * pops the back stack.
 */
package lpm.kz.kopilka.taxi.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.fragments.KFragment;
import lpm.kz.kopilka.taxi.objects.Order;
import lpm.kz.kopilka.taxi.utilities.Common;
import lpm.kz.kopilka.taxi.utilities.DBTaxi;

public class FinishedOrderFragment extends KFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.taxi_fragment_order_finished, container, false);

        if (getArguments() != null) {
            try {
                Order order = (Order) getArguments().getSerializable("order");

                ((TextView) view.findViewById(R.id.textViewId)).setText(String.valueOf(order.getId()));
                ((TextView) view.findViewById(R.id.textViewFrom)).setText(order.getSource());

                // A missing or empty destination leaves the layout's default text in place.
                if (order.getDestination() != null && !order.getDestination().isEmpty()) {
                    ((TextView) view.findViewById(R.id.textViewDestination)).setText(order.getDestination());
                }

                ((TextView) view.findViewById(R.id.textViewTime)).setText(Common.decodeDate(order.getSourceTime()));
                ((TextView) view.findViewById(R.id.textViewTariff)).setText(DBTaxi.getInstance(getActivity()).getTariff(order.getTariffId()).getName());

                // The status view keeps its layout text for any state not listed in the switch
                // below.
                TextView textViewStatus = ((TextView) view.findViewById(R.id.text));

                switch (order.getStateId()) {
                    case Order.ACCEPTED: textViewStatus.setText(getResources().getString(R.string.taxi_fragment_order_status_1)); break;
                    case Order.DONE: textViewStatus.setText(getResources().getString(R.string.taxi_fragment_order_status_4)); break;
                    case Order.IN_QUEUE: case Order.DRIVER_ACCEPTED: textViewStatus.setText(getResources().getString(R.string.taxi_fragment_order_status_3_7)); break;
                    case Order.DRIVER_ACCEPTED_TIME: textViewStatus.setText(getResources().getString(R.string.taxi_fragment_order_status_8)); break;
                    case Order.DRIVER_CAME: textViewStatus.setText(getResources().getString(R.string.taxi_fragment_order_status_10)); break;
                    // Once the client is in the car, the delete button is also hidden.
                    case Order.CLIENT_IN_CAR: {
                        textViewStatus.setText(getResources().getString(R.string.taxi_fragment_order_status_11));
                        view.findViewById(R.id.buttonDeleteOrder).setVisibility(View.GONE);
                    } break;
                }
            } catch (Exception e) {
                // Any exception closes the screen instead of showing partial data. Examples are a
                // missing or wrong-typed order, or a tariff lookup that gives nothing to read a
                // name from.
                getFragmentManager().beginTransaction().remove(this).commit();
                getFragmentManager().popBackStack();
            }
        }

        return view;
    }

}
