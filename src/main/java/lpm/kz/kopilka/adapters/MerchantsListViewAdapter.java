/*
 * Feeds a RecyclerView with merchant rows, each showing a logo loaded through
 * Utilities.displayImage and the merchant's bonus percentage text. onCreateViewHolder inflates the
 * row, and the ViewHolder caches its two views once, so onBindViewHolder only has to set content.
 * The item count follows the caller's list, which is read directly.
 */
package lpm.kz.kopilka.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.Merchant;
import lpm.kz.kopilka.utilities.Utilities;

public class MerchantsListViewAdapter extends RecyclerView.Adapter<MerchantsListViewAdapter.ViewHolder> {

    private Activity activity;
    private ArrayList<Merchant> arrayList;


    public MerchantsListViewAdapter(Activity activity, ArrayList<Merchant> arrayList) {
        this.activity = activity;
        this.arrayList = arrayList;

    }

    @Override
    public MerchantsListViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.layout_list_item_merchant, parent, false);
        return new MerchantsListViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every bind sets both views, so a recycled holder never shows a logo or bonus left from
        // an earlier merchant.
        Utilities.displayImage(activity, arrayList.get(position).getImagePath(), holder.imageView);
        holder.textViewBonus.setText(arrayList.get(position).getBonusPercentage());
    }

    @Override
    public int getItemCount() {
        return arrayList.size(); // здесь возвращаем размер массива с данными для RecyclerView
    }


    /**
     * Looks the views up once per inflated row, so binding needs no findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textViewBonus;

        public ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.imageViewLogo);
            textViewBonus = (TextView) view.findViewById(R.id.textViewBonus);

        }
    }

}
