/*
 * Fills the rows of a winners list, one TextView each for a Winner's number, name, card number,
 * ticket number and prize. Rows are inflated once and reused through a ViewHolder kept in the
 * view's tag. getCount and getItem read the list given to the constructor.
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
import lpm.kz.kopilka.objects.Winner;

public class WinnerListViewAdapter extends ArrayAdapter<Winner> {
    private ArrayList<Winner> arrayList;
    private LayoutInflater inflater;

    public WinnerListViewAdapter(Context context, ArrayList<Winner> arrayList) {
        // Only the layout goes to ArrayAdapter; the list stays in arrayList, which the overridden
        // getCount and getItem use.
        super(context, R.layout.winner_item);
        this.arrayList = arrayList;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Winner getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated with the parent for its layout params but not attached to it,
        // and its five TextViews are found once.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.winner_item,
                    parent, false);

            holder = new ViewHolder();
            holder.number_textView = (TextView) convertView.findViewById(R.id.number_textView);
            holder.name_textView = (TextView) convertView.findViewById(R.id.name_textView);
            holder.card_textView = (TextView) convertView.findViewById(R.id.card_textView);
            holder.ticket_textView = (TextView) convertView.findViewById(R.id.ticket_textView);
            holder.prize_textView = (TextView) convertView.findViewById(R.id.prize_textView);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Joining the number to an empty string turns it into text, so setText never receives a
        // bare int, which TextView would take as a resource id.
        holder.number_textView.setText("" + getItem(position).getNumber());
        holder.name_textView.setText(getItem(position).getName());
        holder.card_textView.setText(getItem(position).getCardNumber());
        holder.ticket_textView.setText(getItem(position).getTicketNumber());
        holder.prize_textView.setText(getItem(position).getPrize());

        return convertView;
    }

    static class ViewHolder {
        TextView number_textView;
        TextView name_textView;
        TextView card_textView;
        TextView ticket_textView;
        TextView prize_textView;
    }

}
