/*
 * Lists running trade auctions as cards with a live countdown to each auction's end, measured
 * against server time rather than the device clock. The constructor asks the server for its
 * current time through getCurrentTime and starts a one-second Timer. Each tick advances
 * millisFromServer and posts updateRemainingTimeRunnable, which redraws the countdown of every
 * ViewHolder created so far. getView binds an AuctionTrade to a holder through setData, and
 * tapping a card opens TradeAuctionBidFragment with that auction's details.
 */
package lpm.kz.kopilka.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.fragments.TradeAuctionBidFragment;
import lpm.kz.kopilka.objects.AuctionTrade;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuctionTradeListViewAdapter extends ArrayAdapter<AuctionTrade> {
    private final Context context;
    private ArrayList<AuctionTrade> arrayList;
    private LayoutInflater inflater;
    /**
     * Holds the holders created so far, so each tick can refresh them. Access from the runnable
     * and from getView is guarded by locking the list itself.
     */
    private List<ViewHolder> viewHolders;
    private Date dateFromServer;
    /**
     * Server clock in epoch milliseconds. It stays 0 until the server reply is parsed, so until
     * then a countdown shows the trade's timer value minus the elapsed ticks. It is written by the
     * timer thread and the request callback and read when rows are drawn, hence volatile.
     */
    private volatile long millisFromServer;
    /**
     * new Handler() binds to the Looper of the thread that constructs the adapter. Posted
     * runnables touch views, so the adapter has to be built on the main thread.
     */
    private Handler handler = new Handler();
    private Timer timer;
    private boolean serverTimeExecuted = false;

    /**
     * Runs on the handler's thread and recomputes the countdown text of every registered holder,
     * including holders whose rows are off screen.
     */
    private Runnable updateRemainingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (viewHolders) {
                for (ViewHolder viewHolder : viewHolders) {
                    viewHolder.updateTimeRemaining(millisFromServer);
                }
            }
        }
    };

    public AuctionTradeListViewAdapter(final @NonNull Context context, final @NonNull ArrayList<AuctionTrade> list) {
        super(context, R.layout.layout_drawer_item);
        this.context = context;
        this.arrayList = list;
        viewHolders = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getCurrentTime is a field initializer, and those run before the constructor body, so the
        // request object already exists here.
        getCurrentTime.execute(context, null);
        startUpdateTimer();
    }

    /**
     * java.util.Timer runs on a background thread, so only the counter changes there and view
     * updates are posted to the handler. The first tick comes after 1000 ms, then one every 1000
     * ms. Each tick adds one second to the last server time instead of asking the server again.
     * It runs until stopUpdateTimer.
     */
    private void startUpdateTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The increment takes the adapter's lock, the same lock the server reply takes
                // when it sets the value, so a tick cannot interleave with that assignment.
                synchronized (AuctionTradeListViewAdapter.this) {
                    millisFromServer += 1000;
                }
                handler.post(updateRemainingTimeRunnable);
            }
        }, 1000, 1000);
    }

    /**
     * Ends the countdown thread; the screen that owns the adapter calls it once it is destroyed.
     */
    public void stopUpdateTimer() {
        timer.cancel();
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public AuctionTrade getItem(int position) {
        return arrayList.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        // Only a new row is inflated, looked up and registered for ticks; a recycled row reuses
        // the holder from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_list_item_auction_trade, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.cardView = (CardView) convertView.findViewById(R.id.cardView);
            float dpi = getContext().getResources().getDisplayMetrics().density;
            viewHolder.cardView.setRadius(10 * dpi);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.auctionImageView);
            viewHolder.textViewTradeCount = (TextView) convertView.findViewById(R.id.countTextView);
            viewHolder.textViewPrice = (TextView) convertView.findViewById(R.id.auctionPriceTextView);
            viewHolder.productName = (TextView) convertView.findViewById(R.id.shopProductNameTextView);
            viewHolder.textViewTimer = (TextView) convertView.findViewById(R.id.auctionTimerTextView);
            convertView.setTag(viewHolder);
            viewHolders.add(viewHolder);
            synchronized (viewHolders) {
                viewHolders.add(viewHolder);
            }
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // setData stores the trade and draws its countdown at once, so the row does not wait up to
        // a second for the next tick.
        viewHolder.setData(arrayList.get(position));
        viewHolder.textViewTradeCount.setText(arrayList.get(position).getAuctionCount());
        viewHolder.productName.setText(arrayList.get(position).getAuctionName());
        viewHolder.textViewPrice.setText(Utilities.getUIBonuses(arrayList.get(position).getTradePrice()) + " " + "KZT");
        try {
            if (!arrayList.get(position).getImgPath().isEmpty() && !(arrayList.get(position).getImgPath() == null) && !(arrayList.get(position).getImgPath().equals(" "))) {
                Utilities.displayImage(context, arrayList.get(position).getImgPath(), viewHolder.imageView);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.placeholder);
            }
        } catch (Exception e) {
            viewHolder.imageView.setImageResource(R.drawable.placeholder);
        }
        // The listener is replaced on each bind, so a recycled card opens the auction now at this
        // position.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an AppCompatActivity. The fragment replaces the content of
                // frameLayout, and the transaction is added to the back stack under the name
                // AuctionTradeFragment, so Back returns here.
                TradeAuctionBidFragment tradeAuctionBidFragment = new TradeAuctionBidFragment();
                final Bundle bundle = new Bundle();
                bundle.putInt("bidId", arrayList.get(position).getId());
                bundle.putString("bidTitle", arrayList.get(position).getProductName());
                bundle.putString("bidDesc", arrayList.get(position).getTextDesc());
                // getTimer is a numeric string, and Long.valueOf throws NumberFormatException if
                // it is not one; this is the same end time the countdown uses.
                bundle.putLong("bidForTimer", Long.valueOf(arrayList.get(position).getTimer()));
                bundle.putString("bidImgPath", arrayList.get(position).getImgPath());
                bundle.putInt("bidStep", arrayList.get(position).getBidStep());
                bundle.putInt("bidStartPrice", arrayList.get(position).getBidStep());
                tradeAuctionBidFragment.setArguments(bundle);
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction().addToBackStack("AuctionTradeFragment").replace(R.id.frameLayout, tradeAuctionBidFragment).commit();
            }
        });
        return convertView;
    }

    /**
     * This is an inner class so it can read the adapter's millisFromServer. trade stays null until
     * setData is first called.
     */
    class ViewHolder {
        CardView cardView;
        ImageView imageView;
        TextView textViewTimer;
        TextView textViewPrice;
        TextView textViewTradeCount;
        TextView productName;
        AuctionTrade trade;

        public void setData(AuctionTrade trade) {
            this.trade = trade;
            updateTimeRemaining(millisFromServer);
        }

        /**
         * timeDiff is the trade's end time minus server time, split into days, hours, minutes and
         * seconds, and later checks overwrite earlier text. 90,061,000 ms is 1 d 1 h 1 min 1 s, so
         * only the first check applies and gives "01 д 01:01:01". 7,325,000 ms is 0 d 2 h 2 min 5
         * s, so the second check overwrites it with "02:02:05". 125,000 ms ends as "02:05" from
         * the third check. Zero or negative shows 00:00.
         */
        public void updateTimeRemaining(long currentTime) {
            long timeDiff = Long.valueOf(trade.getTimer()) - currentTime;
            if (timeDiff > 0) {
                int seconds = (int) (timeDiff / 1000 % 60);
                int minutes = (int) ((timeDiff / (1000 * 60)) % 60);
                int hours = (int) ((timeDiff / (1000 * 60 * 60)) % 24);
                int days = (int) (timeDiff / (1000 * 60 * 60 * 24));
                if (days != 0 || hours != 0) {
                    @SuppressLint("DefaultLocale") String time = String.format("%02d д %02d:%02d:%02d", days, hours, minutes, seconds);
                    textViewTimer.setText(time);
                }
                if (days == 0) {
                    @SuppressLint("DefaultLocale") String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    textViewTimer.setText(time);
                }
                if (hours == 0 && days == 0) {
                    @SuppressLint("DefaultLocale") String time = String.format("%02d:%02d", minutes, seconds);
                    textViewTimer.setText(time);
                }
            } else {
                textViewTimer.setText("00:00");
            }
        }
    }

    /**
     * Calls the server's current-time endpoint. The reply's root carries a numeric result
     * attribute, where 0 means success, and the time is read from the first time element inside
     * the first response element.
     */
    private AbstractRequest getCurrentTime = new AbstractRequest("/j/LS/site/common/cli_GetCurrentTime") {
        @Override
        public void onResponse(Document result) {
            Element root = result.getDocumentElement();
            // getAttribute returns an empty string for a missing attribute, and Integer.parseInt
            // throws NumberFormatException on that or on any non-numeric value.
            int rc = Integer.parseInt(root.getAttribute("result"));
            String res = root.getAttribute("resultDescr");
            if (rc == 0) {
                Element res1 = (Element) result.getElementsByTagName("response").item(0);
                String secDate = res1.getElementsByTagName("time").item(0).getTextContent();
                // The text is parsed in the device's default time zone. On a ParseException, the
                // previous millisFromServer value is kept.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                try {
                    dateFromServer = simpleDateFormat.parse(secDate);
                    synchronized (AuctionTradeListViewAdapter.this) {
                        millisFromServer = dateFromServer.getTime();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.e("Current Time: ", res);
            } else {
                // For a nonzero code, the logged text is the description from Errors when the code
                // is mapped there, otherwise the server's resultDescr.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(rc)) res = Errors.BACKEND_ERRORS_DESCRIPTOR.get(rc);
                Log.e("Current Time: ", res);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e("Current time error: ", String.valueOf(e));
            // Logs the exception, then passes it to AbstractRequest's default handling;
            // millisFromServer is left unchanged.
            super.onError(e);
        }
    };
}
