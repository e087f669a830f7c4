/*
 * Feeds a spinner of bonus cards, showing each card's number and a label with its bonus count in
 * both the closed view and the drop-down, built from the same row layout with a tagged ViewHolder.
 * Unlike the other adapters here, the list is also given to super, and item ids are the cards' own
 * ids.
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
import lpm.kz.kopilka.objects.Card;

public class CardsSpinnerAdapter extends ArrayAdapter<Card> {
  private ArrayList<Card> arrayList;
  private LayoutInflater inflater;

  public CardsSpinnerAdapter(Context context, ArrayList<Card> arrayList) {
    super(context, R.layout.layout_spinner_item_card, arrayList);
    this.arrayList = arrayList;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return arrayList.size();
  }

  @Override
  public Card getItem(int position) {
    return arrayList.get(position);
  }

  /**
   * Returning the card id lets a selection be identified by card, e.g. through the spinner's
   * selected item id.
   */
  @Override
  public long getItemId(int position) {
    return arrayList.get(position).getId();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    ViewHolder holder;

    if(convertView==null) {
      vi = inflater.inflate(R.layout.layout_spinner_item_card, parent, false);
      holder = new ViewHolder();
      holder.textViewCardNumber = (TextView)vi.findViewById(R.id.textViewCardNumber);
      holder.textViewBonus = (TextView)vi.findViewById(R.id.textViewBonus);
      vi.setTag(holder);
    } else
      holder=(ViewHolder)vi.getTag();

    // The bonus count is printed as the raw number via String.valueOf, not formatted by
    // Utilities.getUIBonuses.
    holder.textViewCardNumber.setText(arrayList.get(position).getCardNumber());
    holder.textViewBonus.setText("Бонусов на карте"+": "+String.valueOf(arrayList.get(position).getBonuses()));

    return vi;
  }

  /**
   * Same binding as getView, so closed and open rows look alike; a change to one has to be made in
   * both.
   */
  @Override
  public View getDropDownView(final int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    ViewHolder holder;

    if(convertView==null) {
      vi = inflater.inflate(R.layout.layout_spinner_item_card, parent, false);
      holder = new ViewHolder();
      holder.textViewCardNumber = (TextView)vi.findViewById(R.id.textViewCardNumber);
      holder.textViewBonus = (TextView)vi.findViewById(R.id.textViewBonus);
      vi.setTag(holder);
    } else
      holder=(ViewHolder)vi.getTag();

    holder.textViewCardNumber.setText(arrayList.get(position).getCardNumber());
    holder.textViewBonus.setText("Бонусов на карте"+": "+String.valueOf(arrayList.get(position).getBonuses()));

    return vi;
  }

  static class ViewHolder {
    TextView textViewCardNumber;
    TextView textViewBonus;
  }
}
