/*
 * Renders a mixed list of notifications, choosing a row layout by each notification's numeric
 * type. Date-style types show the message with a two-line time and date. Partner and campaign
 * types show a title, the message and an image loaded by Utilities.displayImage. The constructor
 * also loads every banner from the local database into a list, which the two lookup helpers
 * search.
 */
package lpm.kz.kopilka.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.Banner;
import lpm.kz.kopilka.objects.Notification;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Utilities;

public class NotificationsListViewAdapter extends ArrayAdapter<Notification> {
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<Notification> arrayList;
    /**
     * Loaded once at construction, so this adapter does not see banners saved to the database
     * later.
     */
    private ArrayList<Banner> arrayListBanners;

    public NotificationsListViewAdapter(Activity activity, ArrayList<Notification> arrayList) {
        super(activity, R.layout.layout_notification_info_item);
        this.activity = activity;
        this.arrayList = arrayList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrayListBanners = DB.getInstance(activity).getAllBanners();
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Notification getItem(int i) {
        return arrayList.get(i);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is never reused. Each call inflates a fresh layout for the row's type,
        // because types use different layouts and a recycled view may belong to another type.
        String title = arrayList.get(position).getTitle();
        String message = arrayList.get(position).getMessage();
        switch (arrayList.get(position).getType()){
            case 1:
                // Types 1, 2 and 5 share the same binding and differ only in layout. The date
                // pattern puts the time on the first line and the day, full month name and year on
                // the second.
                convertView = inflater.inflate(R.layout.layout_notification_info_item, parent, false);
                ((TextView)convertView.findViewById(R.id.message)).setText(message);
                ((TextView)convertView.findViewById(R.id.date)).setText(Utilities.getUIDate(arrayList.get(position).getDate(),"HH:mm\nd MMMM yyyy"));
                break;
            case 2:
                convertView = inflater.inflate(R.layout.layout_notification_statement_item, parent, false);
                ((TextView)convertView.findViewById(R.id.message)).setText(message);
                ((TextView)convertView.findViewById(R.id.date)).setText(Utilities.getUIDate(arrayList.get(position).getDate(),"HH:mm\nd MMMM yyyy"));
                break;
            case 3:
                // Titles equal to one of the three channel markers are replaced by a fixed
                // heading. Any other title is shown as sent and must not be null, since equals is
                // called on it.
                convertView = inflater.inflate(R.layout.layout_notification_partner_item, parent, false); //partner
                ((TextView)convertView.findViewById(R.id.title_textView)).setText(
                        title.equals("ANDROID_PUSH") || title.equals("SMS_MESSAGE") || title.equals("SMS") ? "Новый партнер!" : title);
                ((TextView)convertView.findViewById(R.id.message)).setText(message);
                // The image path comes from the notification itself, not from the banner lookups
                // below.
                Utilities.displayImage(activity, getItem(position).getImage(), (ImageView) convertView.findViewById(R.id.partner_image));
                break;
            case 4:
                // Applies the same title rule as partners, but with the campaign heading and image
                // view.
                convertView = inflater.inflate(R.layout.layout_notification_campaign_item, parent, false); //campaign
                ((TextView)convertView.findViewById(R.id.title_textView)).setText(
                        title.equals("ANDROID_PUSH") || title.equals("SMS_MESSAGE") || title.equals("SMS") ? "Новая акция!!" : title);
                ((TextView)convertView.findViewById(R.id.message)).setText(message);
                Utilities.displayImage(activity, getItem(position).getImage(), (ImageView)convertView.findViewById(R.id.campaign_image));
                break;
            case 5:
                convertView = inflater.inflate(R.layout.layout_notification_gift_item, parent, false);
                ((TextView)convertView.findViewById(R.id.message)).setText(message);
                ((TextView)convertView.findViewById(R.id.date)).setText(Utilities.getUIDate(arrayList.get(position).getDate(),"HH:mm\nd MMMM yyyy"));
                break;
            case 6:
                convertView = inflater.inflate(R.layout.layout_notification_partner_item, parent, false); //partner
                ((TextView)convertView.findViewById(R.id.title_textView)).setText(
                        title.equals("ANDROID_PUSH") || title.equals("SMS_MESSAGE") || title.equals("SMS") ? "Новый партнер!" : title);
                ((TextView)convertView.findViewById(R.id.message)).setText(message);
                Utilities.displayImage(activity, getItem(position).getImage(), (ImageView) convertView.findViewById(R.id.partner_image));
            case 7:
                // Type 7 uses the partner layout and the same title, message and image rules as
                // type 3.
                convertView = inflater.inflate(R.layout.layout_notification_partner_item, parent, false);
                ((TextView)convertView.findViewById(R.id.title_textView)).setText(
                        title.equals("ANDROID_PUSH") || title.equals("SMS_MESSAGE") || title.equals("SMS") ? "Новый партнер!" : title);
                ((TextView)convertView.findViewById(R.id.message)).setText(message);
                Utilities.displayImage(activity, getItem(position).getImage(), (ImageView) convertView.findViewById(R.id.partner_image));
                break;
            default:
                // Unknown types fall back to the info layout with only the message set; the date
                // view keeps the text defined in the layout.
                convertView = inflater.inflate(R.layout.layout_notification_info_item, parent, false);
                ((TextView)convertView.findViewById(R.id.message)).setText(arrayList.get(position).getMessage());
        }
        return convertView;
    }

    /**
     * Scans the cached banners in order and returns the image path of the first one with a
     * matching merchant id, or an empty string when none matches.
     */
    private String getBannerUrlByMerchantId(int merchantId){
        for (Banner banner : arrayListBanners){
            if (banner.getMerchantId() == merchantId)
                return banner.getImagePath();
        }
        return "";
    }

    /**
     * Runs the same scan keyed on campaign id; when ids repeat, the first banner in list order
     * wins.
     */
    private String getBannerUrlByCampaignId(int campaignId){
        for (Banner banner : arrayListBanners){
            if (banner.getCampaignId() == campaignId)
                return banner.getImagePath();
        }
        return "";
    }
}
