/*
 * Shows the signed-in client's notifications as a paged list that loads more as the user scrolls
 * to the bottom. onCreateView builds everything once and caches the view in a field, so returning
 * from a detail screen reuses the list and its paging state instead of reloading. Each page comes
 * from getNotificationsRequest with the session cookie, a page size of 10 and the current pageNum.
 * A non-empty page is appended and advances pageNum, while an empty page sets last, which stops
 * further requests. Tapping a row copies the notification into a Bundle and opens a screen chosen
 * by its type, with the details screen as the fallback.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.NotificationsListViewAdapter;
import lpm.kz.kopilka.objects.Notification;
import lpm.kz.kopilka.objects.Profile;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Progress;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NotificationsListFragment extends KFragment {

    /**
     * Cached root view; non-null means the list was already built.
     */
    private View view;
    private Progress progress;
    private String session;
    private ArrayList<Notification> arrayListNotifications;
    private NotificationsListViewAdapter adapter;

    /**
     * Next page to ask for; it advances only after a successful response that carried messages.
     */
    private int pageNum = 1;
    /**
     * Becomes true when a page returns no messages and is never reset, so scrolling stops
     * requesting.
     */
    private boolean last = false;
    /**
     * The lastItem value at which a page was last requested, so repeated onScroll calls at the
     * same bottom position send only one request; the error handler resets it to 0 to allow a
     * retry.
     */
    private int preLastItem;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Built only on the first call; later calls return the cached view, keeping the loaded
        // items, pageNum and last.
        if (view == null) {

            MainActivity.textViewTitle.setText("Уведомления");
            view = inflater.inflate(R.layout.fragment_notifications_list, container, false);
            progress = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());
            // The stored cookie is the session id; the default is an empty string.
            session = Preferences.getString("cookie", "", getActivity().getApplicationContext());

            MainActivity.mTracker.setScreenName("NotificationsList");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // Reset profile notification count

            Profile profile = Preferences.getProfile(getContext());
            // Opening the list zeroes the stored profile's notification count, and the drawer
            // adapter is refreshed so it shows the new value.
            profile.setAndroidCount(0);
            Preferences.setProfile(getContext(), profile);
            MainActivity.drawerListViewAdapter.notifyDataSetChanged();

            // Adapter

            ListView listViewNotifications = (ListView)view.findViewById(R.id.notifications_list);
            // The empty view appears while the adapter has no rows; the response and error
            // handlers swap its image and text.
            listViewNotifications.setEmptyView(view.findViewById(R.id.emptyView)); // Empty Client Messages List logic

            // The same list backs the adapter; responses append to it and then notify the adapter.
            arrayListNotifications = new ArrayList<>();
            adapter = new NotificationsListViewAdapter(getActivity(), arrayListNotifications);
            listViewNotifications.setAdapter(adapter);

            listViewNotifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {

                    // The position indexes straight into the list that backs the adapter.
                    Notification notification = arrayListNotifications.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", notification.getType());
                    bundle.putString("title", notification.getTitle());
                    bundle.putString("message", notification.getMessage());
                    bundle.putString("description", notification.getDescr());
                    bundle.putString("img", notification.getImage());
                    bundle.putInt("campaignId", notification.getCampaignId());
                    bundle.putInt("merchantId", notification.getMerchantId());
                    // The transaction id travels as a string.
                    bundle.putString("transactionId", String.valueOf(notification.getTransactionId()));
                    bundle.putString("transactionSum", notification.getTransactionSum());
                    bundle.putString("bonusesCharged", notification.getBonusesCharged());
                    bundle.putString("bonusesWithdrawn", notification.getBonusesWithdrawn());
                    bundle.putString("resultAmount", notification.getResultAmount());
                    bundle.putString("cardNum", notification.getCardNum());
                    bundle.putInt("cardId", notification.getCardId());
                    bundle.putString("androidURL", notification.getAndroidUrl());
                    bundle.putString("campaignButtonPositive", notification.getBtnPositive());
                    bundle.putString("campaignButtonNegative", notification.getBtnNegative());
                    bundle.putString("locations", notification.getLocations());

                    MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("NotificationsList")
                            .setAction("OpenNotification")
                            .setLabel("Type: " + notification.getType())
                            .build());

                    Fragment fragment;

                    // Types 2, 7 and 6 get dedicated screens; every other type, e.g. 4, opens the
                    // details screen.
                    switch (notification.getType()) {
                        case 2:
                            fragment = new RatingFeedbackFragment();
                            fragment.setArguments(bundle);
                            break;
                        case 7:
                            fragment = new PromoPushFragment();
                            fragment.setArguments(bundle);
                            break;
                        case 6:
                            fragment = new CampaignFeedbackActionFragment();
                            fragment.setArguments(bundle);
                            break;
                        default:
                            fragment = new NotificationDetailsFragment();
                            fragment.setArguments(bundle);
                            break;
                    }

                    // Added to the back stack so Back returns to this cached list.
                    getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragment).commit();

                }
            });

            // Next page listener

            listViewNotifications.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {}

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // With 10 rows loaded, first visible 4 and 6 visible, lastItem is 10, equal to
                    // the total, so page 2 is requested once and preLastItem becomes 10; further
                    // events there do nothing until the list grows to 20. With no rows loaded,
                    // lastItem 0 equals preLastItem 0, so the explicit first request is not
                    // duplicated.
                    int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        if (!last && preLastItem != lastItem) {
                            getNextPage();
                            preLastItem = lastItem;
                        }
                    }
                }
            });

            listViewNotifications.setSelector(R.drawable.selector_list_view_layout);

            // This first request asks for page 1; pageNum moves to 2 when that page arrives.
            getNextPage();

        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Other screens overwrite the shared title, so it is restored whenever this list comes
        // back.
        MainActivity.textViewTitle.setText("Уведомления");
    }

    // my methods

    private void getNextPage() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("sessionId", session);
        // Values are sent as strings; pageNum is read at call time, so a page that never arrived
        // is asked for again.
        hashMap.put("pageSize", "10");
        hashMap.put("pageNum", String.valueOf(pageNum));
        // One gateTypes element per gate type.
        hashMap.put("gateTypes", Arrays.asList("3", "4"));

        // The activity is passed as the request's context.
        getNotificationsRequest.execute(getActivity(), hashMap, progress);
    }

    // requests

    AbstractRequest getNotificationsRequest = new AbstractRequest("/j/LS/site/profile/cli_GetClientTrimmedPMs") {

        @Override
        public void onError(Exception exception) {
            super.onError(exception);
            // A detached fragment has no activity, so the UI is left untouched.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Resetting preLastItem lets reaching the bottom again retry the same page,
                    // and the error image and text show through the empty view only while the list
                    // has no rows.
                    preLastItem = 0;
                    ((ImageView)view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_something_went_wrong);
                    ((TextView)view.findViewById(R.id.emptyViewText)).setText(R.string.common_something_went_wrong_list);
                }
            });
        }

        @Override
        public void onResponse(Document xml) {

            int resultCode = Integer.parseInt(xml.getDocumentElement().getAttribute("result"));
            String resultDescription = xml.getDocumentElement().getAttribute("resultDescr");

            if (resultCode == 0) {
                NodeList nodeList = xml.getElementsByTagName("clientMessage");
                // An empty page marks the end, and when nothing has been loaded at all, the empty
                // view switches to its no-notifications image and text.
                if (nodeList.getLength() == 0) {
                    last = true;
                    if (arrayListNotifications != null) {
                        if (arrayListNotifications.size() == 0) {
                            ((ImageView)view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_notification_empty_list);
                            ((TextView)view.findViewById(R.id.emptyViewText)).setText(R.string.common_empty_notifications_list);
                        }
                    }
                    return;
                }
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);
                    Notification notification = new Notification(element);
                    arrayListNotifications.add(notification);
                }
                // Incremented only after items were added, so errors leave pageNum pointing at the
                // page still to be loaded.
                pageNum++;
                adapter.notifyDataSetChanged();
                if (arrayListNotifications != null) {
                    if (arrayListNotifications.size() == 0) {
                        ((ImageView)view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_notification_empty_list);
                        ((TextView)view.findViewById(R.id.emptyViewText)).setText(R.string.common_empty_notifications_list);
                    }
                }
            } else {
                String descriptor;
                // Known codes map to local messages; otherwise the server's own description is
                // used.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(resultCode)) {
                    descriptor = Errors.BACKEND_ERRORS_DESCRIPTOR.get(resultCode);
                } else {
                    descriptor = resultDescription;
                }
                // A detached fragment has no activity for the toast or the logout, so both are
                // skipped.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), descriptor, Toast.LENGTH_LONG).show();
                if (resultCode == -20) {
                    Utilities.logOut(getActivity());
                }
            }

        }
    };

}
