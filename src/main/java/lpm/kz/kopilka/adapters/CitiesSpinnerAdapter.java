package lpm.kz.kopilka.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.City;

/**
 * Shows each city by its Russian name. The list is shared with the caller, so changing it and
 * calling notifyDataSetChanged updates the spinner.
 */
public class CitiesSpinnerAdapter extends ArrayAdapter<City> {

    public CitiesSpinnerAdapter(Activity activity, ArrayList<City> cities) {
        super(activity, R.layout.spinner_text, cities);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getRussianName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getRussianName());
        return view;
    }
}
