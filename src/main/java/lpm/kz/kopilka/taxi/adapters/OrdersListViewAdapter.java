/*
 * Feeds a ListView with order rows and text separator rows from one list that the caller fills.
 * For a separator, the caller appends the item and then calls notifyThatSeparatorItemWasAdded so
 * its index is recorded. getItemViewType picks the row layout from those indices, and getView
 * inflates or reuses a view with a matching ViewHolder. Clearing the list needs a matching
 * clearSeparators call.
 */
package lpm.kz.kopilka.taxi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.taxi.objects.Order;
import lpm.kz.kopilka.taxi.utilities.Common;

/**
 * Shows a mixed list of Order rows and String separator headers. The indices of the separators are
 * kept in separatorPositions.
 */
public class OrdersListViewAdapter extends ArrayAdapter<Object> {

    public static final int TYPE_ORDER = 0;
    public static final int TYPE_SEPARATOR = 1;

    /**
     * Must equal the number of TYPE_ constants. ListView keeps one recycle pool per type, which is
     * what lets the holder cast in getView match the row.
     */
    private static final int NUMBER_OF_TYPES = 2;

    private ArrayList<Object> arrayList;
    private LayoutInflater layoutInflater;
    private TreeSet<Integer> separatorPositions;

    public OrdersListViewAdapter(Context context, ArrayList<Object> arrayList) {
        super(context, R.layout.taxi_layout_orders_list_view_item);
        this.arrayList = arrayList;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.separatorPositions = new TreeSet<Integer>();
    }

    public void notifyThatSeparatorItemWasAdded() {
        // Records the last index, so it must run straight after the separator is appended and
        // before anything else is added. Example: if the list has size 3 after the append, index 2
        // is recorded.
        separatorPositions.add(arrayList.size() - 1);
    }

    public void clearSeparators() {
        // Stale indices left behind would make later rows at those positions be drawn as
        // separators.
        separatorPositions.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // The row type comes only from separatorPositions, not from the item's class. An Order at a recorded
        // index is treated as a separator.
        return separatorPositions.contains(position) ? TYPE_SEPARATOR : TYPE_ORDER;
    }

    @Override
    public int getViewTypeCount() {
        return NUMBER_OF_TYPES;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it shifts whenever items are inserted earlier in the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder viewHolder;

        // A new holder fills only the fields for its own type; the other fields stay null.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            switch (type) {
                case TYPE_ORDER:
                    convertView = layoutInflater.inflate(R.layout.taxi_layout_orders_list_view_item, parent, false);
                    viewHolder.textViewSource = ((TextView) convertView.findViewById(R.id.textViewSource));
                    viewHolder.textViewTime = ((TextView) convertView.findViewById(R.id.textViewTime));
                    convertView.setTag(viewHolder);
                    break;
                case TYPE_SEPARATOR:
                    convertView = layoutInflater.inflate(R.layout.taxi_layout_orders_list_view_separator, parent, false);
                    viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
                    convertView.setTag(viewHolder);
                    break;
            }
        } else {
            // A recycled view comes from the pool for this same type, so its holder has the fields
            // this type needs.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        switch (type) {
            case TYPE_ORDER:
                // Non-separator rows are cast to Order and separator rows to String. An item of
                // another class at that index throws ClassCastException.
                viewHolder.textViewSource.setText(((Order)arrayList.get(position)).getSource());
                viewHolder.textViewTime.setText(Common.decodeDate(((Order) arrayList.get(position)).getSourceTime()));
                break;
            case TYPE_SEPARATOR:
                viewHolder.textView.setText((String)arrayList.get(position));
                break;
        }

        return convertView;
    }

    public static class ViewHolder {
        public TextView textView;
        public TextView textViewSource;
        public TextView textViewTime;
    }

}
