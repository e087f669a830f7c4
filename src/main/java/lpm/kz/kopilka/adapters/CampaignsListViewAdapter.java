/*
 * Shows each Campaign as an image-only list row, using the banner row layout and the campaign's
 * wide mobile image. getView reuses rows through a tagged ViewHolder and hands the image to
 * Utilities.displayImage.
 */
package lpm.kz.kopilka.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.Campaign;
import lpm.kz.kopilka.utilities.Utilities;

public class CampaignsListViewAdapter extends ArrayAdapter<Campaign> {
  private Activity            activity;
  private ArrayList<Campaign> arrayList;
  private LayoutInflater inflater;

  /**
   * The list is kept by reference and not passed to super, so count and items always come from
   * arrayList.
   */
  public CampaignsListViewAdapter(Activity activity, ArrayList<Campaign> arrayList) {
    super(activity, R.layout.layout_list_item_banner);

    this.activity = activity;
    this.arrayList = arrayList;
    inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() { return arrayList.size(); }

  @Override
  public Campaign getItem(int position) { return arrayList.get(position); }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    ViewHolder holder;

    // Rows are inflated only when none can be recycled; a recycled row's holder comes from its
    // tag.
    if(convertView==null) {
      vi = inflater.inflate(R.layout.layout_list_item_banner, parent, false);
      holder = new ViewHolder();
      holder.imageViewBanner = (ImageView)vi.findViewById(R.id.imageViewBanner);
      vi.setTag(holder);
    } else
      holder=(ViewHolder)vi.getTag();

    Utilities.displayImage(activity, getItem(position).getMobileImgWide(), holder.imageViewBanner);

    return vi;
  }

  static class ViewHolder {
    ImageView imageViewBanner;
  }
}
