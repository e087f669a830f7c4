/*
 * Binds announced auctions from a caller-owned list into card rows that show a formatted start
 * time, a name and an image, and gives each card an overflow menu. A menu choice goes through
 * MyMenuItemClickListener, which either opens AnnounceAuctionDetailFragment with the auction's
 * fields in a Bundle or passes the start time to the calendar editor. Rows reuse their views
 * through a ViewHolder kept in the view's tag, so every bind must reset each view it touches.
 */
package lpm.kz.kopilka.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.fragments.AnnounceAuctionDetailFragment;
import lpm.kz.kopilka.objects.AuctionAnnounce;
import lpm.kz.kopilka.utilities.Utilities;

public class AuctionAnnounceListViewAdapter extends ArrayAdapter<AuctionAnnounce> {
    private final Context context;
    private ArrayList<AuctionAnnounce> arrayList;
    private String startDate;
    private LayoutInflater inflater;

    public AuctionAnnounceListViewAdapter(final @NonNull Context context, final @NonNull ArrayList<AuctionAnnounce> list) {
        // The layout passed to ArrayAdapter is not used for rows, because getView inflates its
        // own. ArrayAdapter's internal list stays empty, and getCount and getItem read arrayList
        // instead, so changes to the caller's list appear after notifyDataSetChanged.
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
    public AuctionAnnounce getItem(int position) {
        return arrayList.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are looked up once, then cached in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_list_item_auction_announce, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.cardView = (CardView) convertView.findViewById(R.id.cardView);
            // CardView takes the radius in pixels, so 10 dp is scaled by screen density; for
            // example, 10 × 2.0 gives 20 px on a density-2 screen.
            float dpi = getContext().getResources().getDisplayMetrics().density;
            viewHolder.cardView.setRadius(10 * dpi);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.auctionAnnounceImageView);
            viewHolder.textViewStartDate = (TextView) convertView.findViewById(R.id.countTextView);
            viewHolder.announceName = (TextView) convertView.findViewById(R.id.shopProductNameTextView);
            viewHolder.popUp = (ImageView) convertView.findViewById(R.id.announcePopUp);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The announce time is treated as epoch milliseconds and formatted in the device's default
        // locale and time zone: day, abbreviated month, year, a literal word, then 24-hour time.
        Date date = new Date(arrayList.get(position).getAuctionAnnounceTime());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM, yyyy в HH:mm");
        startDate = simpleDateFormat.format(date);
        viewHolder.textViewStartDate.setText(startDate);
        viewHolder.announceName.setText(arrayList.get(position).getAuctionAnnounceName());
        Log.e("Show image:", String.valueOf(arrayList.get(position).getAuctionImgPath()));
        // Any exception raised while checking or loading the path, for example isEmpty on a null
        // path, falls back to the placeholder, so a recycled row does not keep another auction's
        // image.
        try {
            if (!arrayList.get(position).getAuctionImgPath().isEmpty() && !(arrayList.get(position).getAuctionImgPath() == null) && !(arrayList.get(position).getAuctionImgPath().equals(" "))) {
                Utilities.displayImage(context, arrayList.get(position).getAuctionImgPath(), viewHolder.imageView);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.placeholder);
            }
        } catch (Exception e) {
            viewHolder.imageView.setImageResource(R.drawable.placeholder);
        }
        // The listener is replaced on every bind, so a recycled row reports its current position
        // rather than the position it was first created for.
        viewHolder.popUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpClicked(viewHolder.popUp, position);
            }
        });
        return convertView;
    }

    /**
     * A new PopupMenu is built and anchored to the row's overflow icon on each tap. Its listener
     * carries the position, so the chosen action targets the tapped auction.
     */
    private void popUpClicked(View popUp, int position) {
        PopupMenu menu = new PopupMenu(context, popUp);
        menu.getMenuInflater().inflate(R.menu.menu_pop_up, menu.getMenu());
        menu.setOnMenuItemClickListener(new MyMenuItemClickListener(position));
        menu.show();
    }

    /**
     * Opens the calendar editor with a prefilled event. The end time is one hour after the start:
     * 60 * 60 * 1000 = 3,600,000 ms. "rrule" is an RRULE that repeats the event yearly.
     */
    private void addEvent(int position) {
        Calendar.getInstance();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", arrayList.get(position).getAuctionAnnounceTime());
        intent.putExtra("endTime", arrayList.get(position).getAuctionAnnounceTime() + 60 * 60 * 1000);
        intent.putExtra("title", arrayList.get(position).getAuctionAnnounceName());
        intent.putExtra("allDay", false);
        intent.putExtra("rrule", "FREQ=YEARLY");
        context.startActivity(intent);
    }

    /**
     * Passes the auction's fields to the detail fragment as string and long arguments, replaces
     * the content of frameLayout and adds the change to the back stack, so Back returns to this
     * list. The context must be a MainActivity, otherwise the cast throws ClassCastException.
     */
    private void startTransact (int position) {
        AnnounceAuctionDetailFragment announceAuctionDetailFragment = new AnnounceAuctionDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("announceName", arrayList.get(position).getAuctionAnnounceName());
        bundle.putString("announcePrice", arrayList.get(position).getAuctionAnnouncePrice());
        bundle.putString("announceImg", arrayList.get(position).getAuctionImgPath());
        bundle.putString("announceTimer", arrayList.get(position).getAuctionAnnounceTimer());
        bundle.putString("announceDesc", arrayList.get(position).getAuctionAnnounceDesc());
        bundle.putLong("announceTimeMillis", arrayList.get(position).getAuctionAnnounceTime());
        bundle.putString("announceItemName", arrayList.get(position).getAuctionAnnounceItemName());
        announceAuctionDetailFragment.setArguments(bundle);
        FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout, announceAuctionDetailFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Caches one row's child views so that binding a recycled row skips findViewById.
     */
    static class ViewHolder {
        CardView cardView;
        ImageView imageView;
        TextView textViewTimer;
        TextView announceTextViewPrice;
        TextView textViewStartDate;
        TextView announceName;
        ImageView popUp;
    }

    /**
     * This is an inner class rather than a static one, so it can call the adapter's startTransact
     * and addEvent with the stored position.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private int position;

        private MyMenuItemClickListener() {
        }

        private MyMenuItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returning true marks the click as handled; any other item id returns false and
            // nothing happens.
            switch (item.getItemId()) {
                case R.id.action_to_detail:
                    startTransact(position);
                    return true;
                case R.id.action_to_remind:
                    addEvent(position);
                    return true;
                default:
                    return false;
            }
        }
    }
}
