/*
 * Shows a list of tickets in a ListView, one row per Ticket with its value as text, and reuses row
 * views through a ViewHolder stored in the view's tag.
 */
package lpm.kz.kopilka.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.Ticket;

public class TicketsListViewAdapter extends ArrayAdapter<Ticket> {
    private ArrayList<Ticket> arrayList;
    private LayoutInflater inflater;

    public TicketsListViewAdapter(Context context, ArrayList<Ticket> arrayList) {
        // The list is not handed to ArrayAdapter; getCount and getItem are overridden to read
        // arrayList, so those two methods decide what the list shows.
        super(context, R.layout.layout_ticket_item);
        this.arrayList = arrayList;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Ticket getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its TextView looked up only when no view is offered for reuse;
        // a recycled row takes its holder from its tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.layout_ticket_item,
                    parent, false);

            holder = new ViewHolder();
            holder.number_textView = (TextView) convertView.findViewById(R.id.number_textView);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.number_textView.setText(String.valueOf(getItem(position).getValue()));

        return convertView;
    }

    static class ViewHolder {
        TextView number_textView;
    }

}
