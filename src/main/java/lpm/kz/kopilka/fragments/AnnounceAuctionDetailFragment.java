/*
 * Shows the details of one auction announcement, read from the fragment's argument bundle, and
 * lets the user add it to the device calendar. onCreateView inflates the layout once and caches it
 * in view. It fills in the title, the formatted start time, an optional item name, the description
 * and the image. It also keeps the start time and the name in fields. The popup menu's remind item
 * goes through MyMenuItemClickListener to addEvent, which reads those two fields, so addEvent
 * relies on onCreateView having run first.
 */
package lpm.kz.kopilka.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.utilities.Utilities;

public class AnnounceAuctionDetailFragment extends KFragment {
    private TextView announceDetails, announceTitleDetails, announceTimeDetails, announceTimerDetails, announcePriceDetails, itemNameTitle;
    private ImageView announceImageDetails, popUpMenu;
    private Context context;
    /**
     * Start time in epoch milliseconds, taken from "announceTimeMillis". It is used both for the
     * shown date and as the calendar event's begin time.
     */
    private long millis;
    /**
     * Cached root view. Once it is set, later onCreateView calls return it without reading the
     * arguments again.
     */
    private View view;
    private String startDate, auctionName;
    private LinearLayout itemNameLayout;
    private CardView cardView;


    public AnnounceAuctionDetailFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is built only on the first call. If the fragment's view is recreated, the
        // same View and the values read then are returned.
        if (view == null) {
            view =
                    inflater.inflate(R.layout.fragment_auction_announce_detail, container, false);

            announceDetails = (TextView) view.findViewById(R.id.announceDetailsTextView);
            announceTitleDetails = (TextView) view.findViewById(R.id.shopProductNameTextView);
            announceTimeDetails = (TextView) view.findViewById(R.id.countTextView);
            announceImageDetails = (ImageView) view.findViewById(R.id.auctionAnnounceImageView);
            itemNameLayout = (LinearLayout)view. findViewById(R.id.nameTitleLayout);

            itemNameTitle = (TextView) view.findViewById(R.id.announceItemNameTextView);
            popUpMenu = (ImageView)view. findViewById(R.id.announceDetailPopUp);
            cardView = (CardView)view. findViewById(R.id.cardView);

            // Density converts dp to pixels. For example, a radius of 10 on a screen with density
            // 2.0 becomes 20 px.
            final float scale = getContext().getResources().getDisplayMetrics().density;
            cardView.setRadius(10 * scale);

            // getArguments() must be non-null here. If the long key is absent, it reads as 0, and
            // the date below is formatted from the epoch start.
            millis = getArguments().getLong("announceTimeMillis");
            auctionName = getArguments().getString("announceName");

            announceTitleDetails.setText(String.valueOf(getArguments().getString("announceName")));

            Date date = new Date(millis);
            // The formatter uses the device's default locale and time zone. It gives day,
            // abbreviated month and year, then the hour and minute on a 24-hour clock.
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM, yyyy в HH:mm");
            startDate = formatter.format(date);

            announceTimeDetails.setText(String.valueOf(startDate));

            // String.valueOf turns an absent string into the text "null". Because of this, both an
            // empty value and "null" hide the item-name row, and any other value shows the row
            // with that text.
            if(!String.valueOf(getArguments().getString("announceItemName")).isEmpty()) {
                if(!String.valueOf(getArguments().getString("announceItemName")).equals("null")) {

                    if((String.valueOf(getArguments().getString("announceItemName")) != null) ) {
                        itemNameLayout.setVisibility(View.VISIBLE);
                        itemNameTitle.setText(String.valueOf(getArguments().getString("announceItemName")));
                    }

                } else {
                    itemNameLayout.setVisibility(View.GONE);
                }
            } else {
                itemNameLayout.setVisibility(View.GONE);
            }

            // This uses the same conversion as the item name. An empty, absent or literal "null"
            // description shows a fixed message instead of the text.
            if((String.valueOf(getArguments().getString("announceDesc")).equals("")) || (String.valueOf(getArguments().getString("announceDesc")).equals("null")) || (String.valueOf(getArguments().getString("announceDesc")) == null) ) {
                announceDetails.setText("Описание отсутствует");
            } else {
                announceDetails.setText(String.valueOf(getArguments().getString("announceDesc")));
            }

            // If anything in deciding or starting the image load throws, the catch below falls
            // back to the placeholder drawable, so the view is never left without an image.
            try {
                if ((!String.valueOf(getArguments().getString("announceImg")).equals("")) && (String.valueOf(getArguments().getString("announceImg")) != null)) {
                    Utilities.displayImage(getContext(), String.valueOf(getArguments().getString("announceImg")), announceImageDetails);
                } else {
                    announceImageDetails.setImageResource(R.drawable.placeholder);
                }
            } catch (Exception ex) {
                announceImageDetails.setImageResource(R.drawable.placeholder);
            }

            popUpMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The menu icon itself is passed as the anchor, so the popup opens next to it.
                    popUpClicked(popUpMenu);
                }
            });

            LinearLayout parentLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams c = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            parentLayout.setLayoutParams(c);
            parentLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        return view;
    }

    /**
     * Builds a new PopupMenu anchored to v on every click, inflated from the menu resource. A
     * choice is handled by MyMenuItemClickListener.
     */
    private void popUpClicked(View v) {
        //creating a popup menu
        PopupMenu popup = new PopupMenu(getContext(), v);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.menu_auction_detail_pop_up, popup.getMenu());
        //adding click listener
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener());
        //displaying the popup
        popup.show();

    }

    /**
     * Returns true only for the remind item, after adding the event. Any other item returns false
     * and is not consumed.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private MyMenuItemClickListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_to_remind:
                    addEvent();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Opens the calendar's event editor, prefilled from the announcement. The event starts at
     * millis and ends 60 * 60 * 1000 = 3,600,000 ms (one hour) later. It is not all-day, and it
     * repeats yearly.
     */
    private void addEvent() {
        Calendar calendar = Calendar.getInstance();

        Intent intent = new Intent(Intent.ACTION_EDIT);
        // The event item MIME type with ACTION_EDIT asks the system for a calendar event editor.
        // The extras below prefill its fields.
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", millis);
        intent.putExtra("endTime", millis + 60 * 60 * 1000);
        intent.putExtra("title", auctionName);
        intent.putExtra("allDay", false);
        // periodicity
        intent.putExtra("rrule", "FREQ=YEARLY");
        // Needs getContext() to be non-null, which means the fragment must still be attached when
        // the menu item is chosen.
        getContext().startActivity(intent);
    }
}
