/*
 * Shows finished auctions as card rows with the winner's name, the final price in KZT, the winning
 * time to the millisecond and the product image. It reads a caller-owned list and recycles row
 * views through a ViewHolder stored in each row's tag. The rows have no click handling; the
 * adapter only binds data.
 */
package lpm.kz.kopilka.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.AuctionHistory;
import lpm.kz.kopilka.utilities.Utilities;

public class AuctionHistoryListViewAdapter extends ArrayAdapter<AuctionHistory> {
    private final Context context;
    private ArrayList<AuctionHistory> arrayList;
    private LayoutInflater inflater;

    public AuctionHistoryListViewAdapter(final @NonNull Context context, final @NonNull ArrayList<AuctionHistory> list) {
        // ArrayAdapter keeps its own empty list here, and getCount and getItem are overridden to
        // read arrayList.
        super(context, R.layout.layout_drawer_item);
        this.context = context;
        this.arrayList = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public AuctionHistory getItem(int position) {
        return arrayList.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        // Inflation and view lookups run only for new rows; recycled rows take their cached views
        // from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_list_item_auction_winner, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.cardView = (CardView) convertView.findViewById(R.id.cardView);
            float dpi = getContext().getResources().getDisplayMetrics().density;
            viewHolder.cardView.setRadius(10 * dpi);
            viewHolder.auctionProductImageView = (ImageView) convertView.findViewById(R.id.auctionWinImageView); //item_image
            viewHolder.auctionProductNameTextView = (TextView) convertView.findViewById(R.id.auctionNameTextView); //Item_name
            viewHolder.auctionProductPriceTextView = (TextView) convertView.findViewById(R.id.auctionPriceTextView); // Item_price
            viewHolder.auctionProductTimeTextView = (TextView) convertView.findViewById(R.id.auctionWinTime); //item_time
            viewHolder.auctionWinnerName = (TextView) convertView.findViewById(R.id.auctionWinnerName); //WinnerPerson Name
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.auctionWinnerName.setText(arrayList.get(position).getAuctionHistoryName());
        // The stored price goes through getUIBonuses, and the currency code is appended after a
        // space.
        viewHolder.auctionProductPriceTextView.setText(Utilities.getUIBonuses(arrayList.get(position).getAuctionHistoryProductPrice()) + " KZT");
        Date date = new Date(arrayList.get(position).getAuctionWhen());
        // getAuctionWhen is treated as epoch milliseconds. With five S letters, SimpleDateFormat
        // zero-pads the millisecond field to five digits, so 42 ms prints as 00042.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM, yyyy в HH:mm:ss.SSSSS");
        String winnerDate = simpleDateFormat.format(date);
        viewHolder.auctionProductTimeTextView.setText(winnerDate);
        viewHolder.auctionProductNameTextView.setText(arrayList.get(position).getAuctionHistoryProductName());
        // If loading throws, the exception is only printed, and the image view keeps whatever
        // image the recycled row last showed.
        try {
            if (!(arrayList.get(position).getAuctionImageUrl() == null) && !arrayList.get(position).getAuctionImageUrl().isEmpty() && !(arrayList.get(position).getAuctionImageUrl().equals(""))) {
                Utilities.displayImage(context, arrayList.get(position).getAuctionImageUrl(), viewHolder.auctionProductImageView);
            } else {
                viewHolder.auctionProductImageView.setImageResource(R.drawable.placeholder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {
        CardView cardView;
        TextView auctionProductTimeTextView;
        TextView auctionProductNameTextView;
        TextView auctionProductPriceTextView;
        TextView auctionWinnerName;
        ImageView auctionProductImageView;
    }
}
