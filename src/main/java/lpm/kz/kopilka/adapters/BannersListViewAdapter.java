/*
 * Shows each Banner in a list row as a single image. getView inflates the banner row once per
 * recycled view, caches its ImageView in a ViewHolder kept as the view's tag, and passes the
 * banner's image path to Utilities.displayImage.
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
import lpm.kz.kopilka.objects.Banner;
import lpm.kz.kopilka.utilities.Utilities;

public class BannersListViewAdapter extends ArrayAdapter<Banner> {
  private Activity              activity;
  private ArrayList<Banner>     arrayList;
  private LayoutInflater inflater;

  /**
   * The list is kept by reference and not given to super, so getCount and getItem read it
   * directly; changes to it appear once the adapter is told its data changed.
   */
  public BannersListViewAdapter(Activity activity, ArrayList<Banner> arrayList) {
    super(activity, R.layout.layout_list_item_banner);

    this.activity = activity;
    this.arrayList = arrayList;
    inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() { return arrayList.size(); }

  @Override
  public Banner getItem(int position) { return arrayList.get(position); }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    ViewHolder holder;

    // A null convertView means there is no row to recycle; otherwise the holder in the tag is
    // reused, so findViewById runs once per row.
    if(convertView==null) {
      vi = inflater.inflate(R.layout.layout_list_item_banner, parent, false);
      holder = new ViewHolder();
      holder.imageViewBanner = (ImageView)vi.findViewById(R.id.imageViewBanner);
      vi.setTag(holder);
    } else
      holder=(ViewHolder)vi.getTag();

    Utilities.displayImage(activity, getItem(position).getImagePath(), holder.imageViewBanner);

    return vi;
  }

  static class ViewHolder {
    ImageView imageViewBanner;
  }
}
