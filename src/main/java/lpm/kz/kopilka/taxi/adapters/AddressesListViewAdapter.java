/*
 * Shows one street name per row for a list of Address objects that the caller owns and changes.
 */
package lpm.kz.kopilka.taxi.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.taxi.objects.Address;

public class AddressesListViewAdapter extends ArrayAdapter<Address> {

    private final Activity activity;
    private ArrayList<Address> list;
    private int layout;
    private LayoutInflater inflater;

    public AddressesListViewAdapter(Activity activity, ArrayList<Address> list, int layout) {
        // The list is not handed to the superclass, so getCount and getItem are overridden to read
        // it directly. Changes to it appear after notifyDataSetChanged.
        super(activity, layout);
        this.activity = activity;
        this.list = list;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Address getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and only its text is replaced.
        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.textViewAddress)).setText(getItem(position).getStreet());

        return convertView;
    }

}
