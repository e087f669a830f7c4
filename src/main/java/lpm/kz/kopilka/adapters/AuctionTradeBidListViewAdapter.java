/*
 * Lists the bids of an auction, one row per AuctionTraderBid, and shows the index, bidder name,
 * time and amount exactly as the object returns them. The bid's type picks the row style: type 1
 * is a plain white row with a divider, and type 2 is a bordered row with the extra label shown.
 * Row views are cached in a ViewHolder kept in each row's tag.
 */
package lpm.kz.kopilka.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.AuctionTraderBid;

public class AuctionTradeBidListViewAdapter extends ArrayAdapter<AuctionTraderBid> {
    private ArrayList<AuctionTraderBid> auctionTraderBids;
    private Context context;
    private LayoutInflater inflater;

    public AuctionTradeBidListViewAdapter(final @NonNull Context context, final @NonNull ArrayList<AuctionTraderBid> list) {
        // The layout given to ArrayAdapter is not used for rows, and its internal list stays
        // empty; the overridden getCount and getItem read auctionTraderBids instead.
        super(context, R.layout.layout_drawer_item);
        this.auctionTraderBids = list;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return auctionTraderBids.size();
    }

    @Override
    public AuctionTraderBid getItem(int position) {
        return auctionTraderBids.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        // Only a new row is inflated and looked up; a recycled row reuses the holder from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_list_item_auction_bid, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.bidNameTextView);
            viewHolder.time = (TextView) convertView.findViewById(R.id.auctionTimeTextView);
            viewHolder.bidPrice = (TextView) convertView.findViewById(R.id.auctionPriceTextView);
            viewHolder.itemIndex = (TextView) convertView.findViewById(R.id.itemIndex);
            viewHolder.layoutBidItem = (RelativeLayout) convertView.findViewById(R.id.layout_bid_item);
            viewHolder.textViewType = (TextView) convertView.findViewById(R.id.yourBidText);
            viewHolder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both checks run on every bind because the view may come from a row of the other type. A
        // type other than 1 or 2 changes neither style, so that row keeps the styling of the row
        // it was recycled from.
        if (auctionTraderBids.get(position).getType() == 1) {
            viewHolder.layoutBidItem.setBackgroundColor(Color.parseColor("#ffffff"));
            viewHolder.divider.setVisibility(View.VISIBLE);
            viewHolder.textViewType.setVisibility(View.GONE);
        }
        if (auctionTraderBids.get(position).getType() == 2) {
            // ContextCompat.getDrawable loads the border drawable through the context on every API
            // level.
            viewHolder.layoutBidItem.setBackground(ContextCompat.getDrawable(context, R.drawable.border_background));
            viewHolder.divider.setVisibility(View.GONE);
            viewHolder.textViewType.setVisibility(View.VISIBLE);
        }
        // All four texts are set on every bind, so no value from a recycled row remains.
        viewHolder.itemIndex.setText(auctionTraderBids.get(position).getItemIndex());
        viewHolder.name.setText(auctionTraderBids.get(position).getName());
        viewHolder.time.setText(auctionTraderBids.get(position).getTime());
        viewHolder.bidPrice.setText(auctionTraderBids.get(position).getBidPrice());
        return convertView;
    }

    static class ViewHolder {
        private RelativeLayout layoutBidItem;
        private TextView name;
        private TextView bidPrice;
        private TextView time;
        private TextView itemIndex;
        private TextView textViewType;
        private View divider;
    }
}
