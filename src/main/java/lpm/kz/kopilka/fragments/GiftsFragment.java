/*
 * Loads the client's possessions from a backend XML request and shows them in a list, filtered by
 * the "page" argument ("archive", "gifts" or "purchases"). onCreateView builds the view, the
 * backing list and the adapter once. onResume shows a progress dialog and sends the request.
 * onResponse turns each "posession" element into a Gift, splits the gifts into archived and
 * non-archived groups, sorts them and refreshes the adapter. Errors either fill the empty view or
 * show a toast, and onPause hides the dialog. The callbacks assume that onCreateView has already
 * set view, arrayListGifts and adapter.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.GiftsListViewAdapter;
import lpm.kz.kopilka.objects.Gift;
import lpm.kz.kopilka.objects.Profile;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GiftsFragment extends KFragment {


    /**
     * Kept across onCreateView calls so the layout is inflated only once per instance; the
     * callbacks read the empty-view widgets from it.
     */
    private View view;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place and then announced
     * with notifyDataSetChanged.
     */
    private ArrayList<Gift> arrayListGifts;
    private GiftsListViewAdapter adapter;
    /**
     * Static, so every instance shares it. It is reset in each successful response to the start of
     * the current day.
     */
    static Date todayDate;
    /**
     * Sent again on every onResume; its callbacks must hide the progress dialog on every path.
     */
    AbstractRequest getClientPosessionsRequest = new AbstractRequest("/j/LS/site/posessions/cli_GetGroupedPosessions") {

        public void onError(Exception e) {
            super.onError(e);
            // The callback can arrive after the fragment has been detached; in that case no UI
            // work is done.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception from hiding is logged and ignored so the empty-view update
                        // below still runs.
                        Utilities.hideProgressDialog(getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ImageView imageView = (ImageView) view.findViewById(R.id.emptyViewImage);
                    imageView.setImageResource(R.drawable.icon_something_went_wrong);
                    TextView textView = (TextView) view.findViewById(R.id.emptyViewText);
                    textView.setText(R.string.common_something_went_wrong_list);
                }
            });
        }

        public void onResponse(Document xml) {

            int result = Integer.parseInt(xml.getDocumentElement().getAttribute("result"));
            String description = xml.getDocumentElement().getAttribute("resultDescr");

            if (result == 0) {

                // Formatting to yyyy.MM.dd and parsing back drops the time of day, so 15:30
                // becomes 00:00 of the same day. An item that expires today then compares equal,
                // not earlier.
                todayDate = Calendar.getInstance().getTime();
                SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
                String dateString = format.format(todayDate); //convert to string
                try {
                    todayDate = format.parse(dateString); //convert to date
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Clears the stored gifts count and makes the drawer list redraw.
                Profile profile = Preferences.getProfile(getContext());
                profile.setGiftsCount(0);
                Preferences.setProfile(getContext(), profile);
                MainActivity.drawerListViewAdapter.notifyDataSetChanged();

                try {
                    Utilities.hideProgressDialog(getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                NodeList nodeList = xml.getElementsByTagName("posession");

                // Rebuilt from scratch on each response so that repeated resumes do not duplicate
                // entries.
                arrayListGifts.clear();

                ArrayList<Gift> archivatedGifts = new ArrayList<>();
                ArrayList<Gift> nonArchivatedGifts = new ArrayList<>();

                // The "page" argument must be set, or equals throws.
                String page = getArguments().getString("page");
                // On the archive page, an expired item goes to the archived group unless its
                // status is 3 or 4; an unexpired item is archived only with status 3 or 4. For
                // example, expired with status 1 goes to archived, expired with status 3 goes to
                // non-archived, unexpired with status 4 goes to archived, and unexpired with
                // status 1 is dropped.
                if (page.equals("archive")) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element element = (Element) nodeList.item(i);
                        Gift c = new Gift(element);
                        try {
                            // An expiry date that cannot be parsed is caught inside the loop, so
                            // only that item is skipped.
                            Date expDate = format.parse(c.getExpDate());
                            if (expDate.compareTo(todayDate) < 0) {
                                if (c.getRedeemStatus() != 3 && c.getRedeemStatus() != 4)
                                    archivatedGifts.add(c);
                                else
                                    nonArchivatedGifts.add(c);
                            } else {
                                if (c.getRedeemStatus() == 3 || c.getRedeemStatus() == 4)
                                    archivatedGifts.add(c);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element element = (Element) nodeList.item(i);
                        Gift c = new Gift(element);
                        try {
                            Date expDate = format.parse(c.getExpDate());
                            // Other pages keep only items expiring today or later with status 1, 2
                            // or 5. The isGift flag must also match the page: true for "gifts",
                            // false for "purchases". Any other page value yields an empty list.
                            if (expDate.compareTo(todayDate) >= 0) {
                                if (c.getRedeemStatus() == 1 || c.getRedeemStatus() == 2 || c.getRedeemStatus() == 5) {
                                    if ((c.getIsGift() && page.equals("gifts")) || (!c.getIsGift() && page.equals("purchases")))
                                        nonArchivatedGifts.add(c);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The archived group ends in Gift.sort's order, and the non-archived group ends in
                // the reverse of that order.
                Gift.sort(nonArchivatedGifts);
                Collections.reverse(archivatedGifts);
                Gift.sort(archivatedGifts);
                Collections.reverse(nonArchivatedGifts);
                // Archived entries come first, then non-archived ones.
                arrayListGifts.addAll(archivatedGifts);
                arrayListGifts.addAll(nonArchivatedGifts);

                adapter.notifyDataSetChanged();

                // When nothing is kept, the empty view shows the empty-list image. The "gifts"
                // page gets the gifts message, and every other page, archive included, gets the
                // purchases message.
                if (arrayListGifts != null && arrayListGifts.size() == 0) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.emptyViewImage);
                    imageView.setImageResource(R.drawable.icon_notification_empty_list);
                    TextView textView = (TextView) view.findViewById(R.id.emptyViewText);
                    if (getArguments().getString("page").equals("gifts"))
                        textView.setText("Список подарков пуст");
                    else
                        textView.setText("Список покупок пуст");
                }

            } else {
                try {
                    Utilities.hideProgressDialog(getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A known error code replaces the server's description with the local text from
                // the Errors map.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result))
                    description = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                Toast.makeText(getActivity(), description, Toast.LENGTH_LONG).show();
                // Result -20 also logs the user out after the toast.
                if (result == -20)
                    Utilities.logOut(getActivity());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // view is null only on the first call; later calls return the same view, list and adapter.
        if (view == null) {

            view = inflater.inflate(R.layout.fragment_listview, container, false);

            ListView listView = (ListView) view.findViewById(R.id.listView);

            // The list shows this view whenever the adapter is empty: while loading, and when the
            // callbacks set error or empty content.
            listView.setEmptyView(view.findViewById(R.id.emptyView));

            LinearLayout linearLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            arrayListGifts = new ArrayList<>();

            adapter = new GiftsListViewAdapter(getActivity(), arrayListGifts);

            listView.setAdapter(adapter);
            listView.setSelector(R.drawable.selector_list_view_layout);
            listView.setDividerHeight(0);

            // Reports a screen view to the analytics tracker only when the view is first created.
            MainActivity.mTracker.setScreenName("GiftsList");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        return view;
    }

    @Override
    public void onResume() {

        // The dialog stays up until a response, an error or onPause hides it.
        Utilities.showProgressDialog(getContext(), "Загрузка списка...");

        HashMap<String, Object> params = new HashMap<String, Object>();
        // The session id comes from the stored cookie, or an empty string if none is stored.
        params.put("sessionId", Preferences.getString("cookie", "", getActivity()));
        params.put("deviceId", Utilities.getDeviceId(getActivity()));
        // Resending on each resume refreshes the list whenever the fragment returns to the
        // foreground.
        getClientPosessionsRequest.execute(this, params, null);
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            // Hiding is skipped once the fragment is detached, and any exception is logged so
            // super.onPause still runs.
            if (getActivity() != null)
                Utilities.hideProgressDialog(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
}
