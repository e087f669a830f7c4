/*
 * Binds navigation drawer entries, each a KFragment, to rows with title, icon, an indicator and a
 * counter. getView resets indicator and counter, scans the list to see which entries are present,
 * marks three parent entries with a dash or +, shows counts from the stored Profile on three
 * entries, and indents and shades rows flagged SUB_ITEM. Rows are matched to entries only by
 * comparing titles with string resources, so renaming a resource string changes which row gets
 * this handling.
 */
package lpm.kz.kopilka.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.fragments.KFragment;
import lpm.kz.kopilka.objects.Profile;
import lpm.kz.kopilka.utilities.Preferences;

public class DrawerListViewAdapter extends ArrayAdapter<KFragment> {
  private ArrayList<KFragment> arrayList;
  private LayoutInflater inflater;

  public DrawerListViewAdapter(Context context, ArrayList<KFragment> arrayList) {
    super(context, R.layout.layout_drawer_item);
    this.arrayList = arrayList;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() { return arrayList.size(); }
  
  @Override
  public KFragment getItem(int position) { return arrayList.get(position); }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    ViewHolder holder;

    if(convertView==null) {
      vi = inflater.inflate(R.layout.layout_drawer_item, parent, false);
      holder = new ViewHolder();
      holder.textViewLabel = (TextView)vi.findViewById(R.id.textViewLabel);
      holder.imageViewIcon = (ImageView)vi.findViewById(R.id.imageViewIcon);
      holder.textViewBadge = (TextView)vi.findViewById(R.id.textViewBadge);
      holder.textViewIndicator = (TextView)vi.findViewById(R.id.textView_indicator);
      holder.textViewCounter = (TextView) vi.findViewById(R.id.counterDrawerTextView);
      vi.setTag(holder);
    } else
      holder=(ViewHolder)vi.getTag();

    holder.textViewLabel.setText(getItem(position).getTitle());
    holder.imageViewIcon.setImageResource(getItem(position).getImage());
    // Indicator and counter start hidden on every bind because a recycled row may come from an
    // entry that showed them.
    holder.textViewIndicator.setVisibility(View.INVISIBLE);
    holder.textViewCounter.setVisibility(View.INVISIBLE);
    holder.textViewCounter.setTag(getItem(position).getTitle());

    // bCards is set by a drawer_cards entry, bShopping by drawer_water and bCampaigns by
    // drawer_tokens; each flag decides the marker of one parent entry below.
    boolean bCards=false; boolean bShopping=false; boolean bCampaigns=false;

    // Scanning stops at the tokens item
    for(KFragment fragment : arrayList) {
      if(fragment.getTitle().equals(getContext().getResources().getString(R.string.drawer_cards)))
        bCards=true;

      if(fragment.getTitle().equals(getContext().getResources().getString(R.string.drawer_water)))
        bShopping=true;

      if(fragment.getTitle().equals(getContext().getResources().getString(R.string.drawer_tokens))) {
        bCampaigns=true;
        break;
      }
    }

    // A dash when the matching entry was found and + otherwise; e.g. with no drawer_water entry in
    // the list the shopping row shows +.
    if(getItem(position).getTitle().equals(getContext().getResources().getString(R.string.drawer_cards_and_operations)))
      if(bCards)
        holder.textViewIndicator.setText("\u2014");
      else
        holder.textViewIndicator.setText("+");

    if(getItem(position).getTitle().equals(getContext().getResources().getString(R.string.drawer_shopping)))
      if(bShopping)
        holder.textViewIndicator.setText("\u2014");
      else
        holder.textViewIndicator.setText("+");

    if(getItem(position).getTitle().equals(getContext().getResources().getString(R.string.drawer_campaigns_and_promo)))
      if(bCampaigns)
        holder.textViewIndicator.setText("\u2014");
      else
        holder.textViewIndicator.setText("+");

    // Counts come from the Profile in Preferences, read again on each bind; a count of 0 or less
    // hides the counter with GONE, while androidCount 3 shows "3".
    if(getItem(position).getTitle().equals(getContext().getResources().getString(R.string.drawer_notifications))) {
        Profile profile = Preferences.getProfile(getContext());

        if (profile.getAndroidCount() > 0) {
            holder.textViewCounter.setText(String.valueOf(profile.getAndroidCount()));
            holder.textViewCounter.setVisibility(View.VISIBLE);
        } else
            holder.textViewCounter.setVisibility(View.GONE);
    }

      if(getItem(position).getTitle().equals(getContext().getResources().getString(R.string.drawer_tokens))) {
          Profile profile = Preferences.getProfile(getContext());

          if (profile.getTokensCount() > 0) {
              holder.textViewCounter.setText(String.valueOf(profile.getTokensCount()));
              holder.textViewCounter.setVisibility(View.VISIBLE);
          } else
              holder.textViewCounter.setVisibility(View.GONE);
      }

      if(getItem(position).getTitle().equals(getContext().getResources().getString(R.string.drawer_gifts))) {
          Profile profile = Preferences.getProfile(getContext());

          if (profile.getGiftsCount() > 0) {
              holder.textViewCounter.setText(String.valueOf(profile.getGiftsCount()));
              holder.textViewCounter.setVisibility(View.VISIBLE);
          } else
              holder.textViewCounter.setVisibility(View.GONE);
      }

    // Margins are raw pixels, not dp: sub-items get a 120 px left indent for the icon, other rows
    // 15 px on every side.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.imageViewIcon.getLayoutParams());
    
    // Sub-items get a shaded background; other rows are set transparent explicitly because a
    // recycled row may have been a sub-item.
    if(getItem(position).getFlag().equals("SUB_ITEM")) {
      params.setMargins(120, 15, 15, 15);
      vi.setBackgroundResource(R.color.colorLightCover);
    } else {
      params.setMargins(15, 15, 15, 15);
      vi.setBackgroundColor(Color.parseColor("#00ffffff"));

      // Only parent entries make the indicator visible, so the marker text set above stays hidden
      // on other rows; the indicator is tagged with the entry's title.
      if(getItem(position).getFlag().equals("PARENT_ITEM")) {
        holder.textViewIndicator.setVisibility(View.VISIBLE);
        holder.textViewIndicator.setTag(getItem(position).getTitle());
      }
    }
    
    holder.imageViewIcon.setLayoutParams(params);

    return vi;
  }

  static class ViewHolder {
    TextView textViewLabel;
    ImageView imageViewIcon;
    TextView textViewBadge;
    TextView textViewIndicator;
    TextView textViewCounter;
  }
}
