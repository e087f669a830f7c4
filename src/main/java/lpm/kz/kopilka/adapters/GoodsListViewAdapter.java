/*
 * Binds a list of Goods to list rows, showing each item's image, title, price, bonus percentage
 * and bonuses. The adapter keeps its own reference to the caller's list, and getCount, getItem and
 * getView all read that list rather than the base adapter's storage. getView reuses recycled rows
 * through a ViewHolder kept in the view tag and starts an image download for the row. It then
 * fills in price and bonuses, computing whichever one is missing from the other and writing it
 * back into the Goods item.
 */
package lpm.kz.kopilka.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.Goods;
import lpm.kz.kopilka.utilities.Common;

public class GoodsListViewAdapter extends ArrayAdapter<Goods> {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so the contents of the caller's list decide how many rows
     * there are and what each one shows.
     */
    private ArrayList<Goods> arrayList;


    public GoodsListViewAdapter(Activity activity, ArrayList<Goods> arrayList){
        super(activity, R.layout.winner_item);
        this.activity = activity;
        this.arrayList = arrayList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Goods getItem(int position) {
        return arrayList.get(position);
    }

    /**
     * Caches one row's child views so a recycled row skips the findViewById lookups; it is
     * attached with setTag and read back with getTag.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView title_textView;
        TextView price_textView;
        TextView bonusPercentage_textView;
        TextView bonuses_textView;
        LinearLayout trianglePrice;
        LinearLayout priceLayout;
        LinearLayout priceSpace;
        LinearLayout triangleBonuses;
        LinearLayout bonusesLayout;
        LinearLayout bonusesSpace;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so a fresh row is inflated from
        // layout_goods_item and its holder is built once here.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_goods_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
            viewHolder.title_textView = (TextView) view.findViewById(R.id.textViewTitle);
            viewHolder.price_textView = (TextView) view.findViewById(R.id.textViewPrice);
            viewHolder.bonusPercentage_textView = (TextView) view.findViewById(R.id.textViewPercentage);
            viewHolder.bonuses_textView = (TextView) view.findViewById(R.id.textViewBonuses);
            viewHolder.trianglePrice = (LinearLayout) view.findViewById(R.id.trianglePrice);
            viewHolder.priceLayout = (LinearLayout) view.findViewById(R.id.priceLayout);
            viewHolder.priceSpace = (LinearLayout) view.findViewById(R.id.primarySpaceLayout);
            viewHolder.triangleBonuses = (LinearLayout) view.findViewById(R.id.triangleBonuses);
            viewHolder.bonusesLayout = (LinearLayout) view.findViewById(R.id.bonusesLayout);
            viewHolder.bonusesSpace = (LinearLayout) view.findViewById(R.id.whiteSpaceLayout);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // A new download task is created on every bind, recycled rows included, and it targets the
        // holder's ImageView.
        Common.DownloadImageTask imageTask = new Common.DownloadImageTask(activity, viewHolder.imageView);
        imageTask.execute(arrayList.get(position).getImagePath());

        viewHolder.title_textView.setText(getItem(position).getTitle());

        // a recycled row may still have these hidden from a previous item
        viewHolder.trianglePrice.setVisibility(View.VISIBLE);
        viewHolder.priceLayout.setVisibility(View.VISIBLE);
        viewHolder.priceSpace.setVisibility(View.VISIBLE);

        // A positive price is shown as is. Otherwise it is derived from bonuses when there are
        // any and a percentage to divide by. Failing both, the whole price block is hidden.
        if (getItem(position).getPrice() > 0) {
            viewHolder.price_textView.setText(String.valueOf(getItem(position).getPrice()));
        } else if (getItem(position).getBonuses() != 0 && getItem(position).getBonusPercentage() != 0) {
            // Derives the price from bonuses and percentage, for example bonuses 50 at 10 percent
            // gives 50*100/10 = 500. The result is stored on the item, so later binds of the same
            // item take the first branch.
            getItem(position).setPrice(getItem(position).getBonuses()*100/getItem(position).getBonusPercentage());
            viewHolder.price_textView.setText(String.valueOf(getItem(position).getPrice()));
        } else {
            viewHolder.trianglePrice.setVisibility(View.GONE);
            viewHolder.priceLayout.setVisibility(View.GONE);
            viewHolder.priceSpace.setVisibility(View.GONE);
        }

        // The percentage is always shown with a percent sign appended, even when it is zero.
        viewHolder.bonusPercentage_textView.setText(getItem(position).getBonusPercentage()+"%");

        viewHolder.triangleBonuses.setVisibility(View.VISIBLE);
        viewHolder.bonusesLayout.setVisibility(View.VISIBLE);
        viewHolder.bonusesSpace.setVisibility(View.VISIBLE);

        // A positive bonus count is shown as is. Otherwise it is derived from a nonzero price,
        // which may be the one just derived above. With neither, the bonus block is hidden.
        if (getItem(position).getBonuses() > 0) {
            viewHolder.bonuses_textView.setText(String.valueOf(getItem(position).getBonuses()));
        } else if (getItem(position).getPrice() != 0) {
            // For example, price 500 at 10 percent gives 500*10/100 = 50 bonuses, stored on the
            // item like the derived price.
            getItem(position).setBonuses(getItem(position).getPrice()*getItem(position).getBonusPercentage()/100);
            viewHolder.bonuses_textView.setText(String.valueOf(getItem(position).getBonuses()));
        } else {
            viewHolder.triangleBonuses.setVisibility(View.GONE);
            viewHolder.bonusesLayout.setVisibility(View.GONE);
            viewHolder.bonusesSpace.setVisibility(View.GONE);
        }

        return view;
    }
}
