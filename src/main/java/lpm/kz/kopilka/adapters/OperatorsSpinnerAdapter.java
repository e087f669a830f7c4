/*
 * Binds Operator items to spinner rows that show each operator's name and a logo fetched by
 * operator id. Rows come from one layout and are reused whenever Android hands back a convertView.
 * getDropDownView delegates to getView, so the closed spinner and the open list build rows the
 * same way.
 */
package lpm.kz.kopilka.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.Operator;
import lpm.kz.kopilka.utilities.Utilities;

/**
 * Spinner rows with the operator's logo and name, for the closed spinner and the dropdown alike.
 */
public class OperatorsSpinnerAdapter extends ArrayAdapter<Operator> {

    private final Activity activity;
    private final LayoutInflater inflater;

    public OperatorsSpinnerAdapter(Activity activity, ArrayList<Operator> operators) {
        super(activity, R.layout.layout_spinner_item_operator, operators);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. Otherwise a new one is inflated with attachToRoot false,
        // because the spinner attaches the row itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_spinner_item_operator, parent, false);
        }
        Operator operator = getItem(position);
        ((TextView) convertView.findViewById(R.id.textViewOperatorName)).setText(operator.getName());
        // The logo URL is built from the operator id; for example, id 7 gives CURRENT_SERVICES +
        // "/images/mobile_payment/7.png".
        Utilities.displayImage(activity, Utilities.CURRENT_SERVICES + "/images/mobile_payment/" + operator.getId() + ".png",
                (ImageView) convertView.findViewById(R.id.imageViewOperatorLogo));
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
