/*
 * Shows the ticket count and ticket list for one campaign, whose id comes from the "CAMPAIGN_ID"
 * argument. The first onCreateView builds the view and the list adapter, logs a screen view and
 * sends a profile request with the saved session cookie. The response handler fills the shared
 * arrayList and the two text views. On a non-zero result it shows an error toast instead.
 * MainActivity.isMinorPageOpened is set while the view is built and cleared again in onDestroy.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.TicketsListViewAdapter;
import lpm.kz.kopilka.objects.Ticket;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.ExpandableHeightListView;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Progress;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MyTicketsFragment extends KFragment {

    /**
     * Kept across onCreateView calls, so the layout is inflated and the request sent only once per
     * fragment instance; a later call returns the same view with its list already filled.
     */
    private View view;

    /**
     * Backing list shared with the adapter; the response handler appends to it and then notifies
     * the adapter.
     */
    private ArrayList<Ticket> arrayList;
    private TicketsListViewAdapter adapter;

    private DB db;
    private TextView textView;
    private TextView tickets_textView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {

            view = inflater.inflate(R.layout.fragment_my_tickets, container, false);
            Progress progress = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());

            // Static flag on MainActivity, set here and reset in onDestroy.
            MainActivity.isMinorPageOpened = true;
            db = DB.getInstance(getActivity());
            arrayList = new ArrayList<>();
            adapter = new TicketsListViewAdapter(getActivity(), arrayList);

            ExpandableHeightListView listView = (ExpandableHeightListView)view.findViewById(R.id.listView);
            listView.setAdapter(adapter);
            listView.setExpanded(true);
            listView.setFocusable(false);

            tickets_textView = (TextView) view.findViewById(R.id.tickets_textView);
            textView = (TextView) view.findViewById(R.id.textView);

            // getArguments() must hold "CAMPAIGN_ID"; it names both the analytics screen and the
            // property requested below.
            MainActivity.mTracker.setScreenName("Tickets~" + getArguments().getString("CAMPAIGN_ID"));
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // Hides a static layout owned by MainActivity while this page is shown.
            MainActivity.linearLayoutTickets.setVisibility(View.INVISIBLE);

            // Session id saved under "cookie" at login or registration; an empty default is sent
            // if none is stored.
            String sessionId = Preferences.getString("cookie", "", getActivity());

            HashMap<String, Object> data = new HashMap<>();
            data.put("sessionId", sessionId);
            data.put("clientPropertySysName", getArguments().getString("CAMPAIGN_ID"));
            data.put("includeNonActual", "true");
            data.put("paramDetails", "true");
            // The progress view is passed along with the request; the outcome arrives in the
            // onError or onResponse overrides of getClientPropertyValue.
            getClientPropertyValue.execute(this, data, progress);

        }
        return view;
    }

    /**
     * Created when the fragment instance is created, so its callbacks can use the fragment's
     * fields once onCreateView has assigned them.
     */
    AbstractRequest getClientPropertyValue = new AbstractRequest("/j/LS/site/profile/cli_GetClientPropertyValue") {
        @Override
        public void onError(Exception e) {
            super.onError(e);
        }

        @Override
        public void onResponse(Document document) {

            // The root element carries a numeric "result" code, where 0 means success, and a text
            // "resultDescr".
            int _result = Integer.parseInt(document.getDocumentElement().getAttribute("result"));
            String _resultDescr = document.getDocumentElement().getAttribute("resultDescr");

            if (_result == 0) {
                NodeList _clientPropertyValues = document.getElementsByTagName("clientPropertyValues");
                // Only the first "clientPropertyValues" element is read; its "globalCount"
                // attribute gives the total shown in the header.
                Element _element = (Element) _clientPropertyValues.item(0);

                String _globalCount = _element.getAttribute("globalCount");
                tickets_textView.setText(_globalCount);
                textView.setText(getEnding(Integer.parseInt(_globalCount)));
                view.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                // getElementsByTagName searches the whole document, so every "clientPropertyValue"
                // element becomes one Ticket, in document order.
                NodeList _tickets = document.getElementsByTagName("clientPropertyValue");

                for (int i = 0; i < _tickets.getLength(); i++) {
                    Element _ticket = (Element) _tickets.item(i);
                    Ticket ticket = new Ticket(_ticket);
                    arrayList.add(ticket);
                }
                // The adapter wraps the same arrayList, so notifying it is enough to redraw the
                // rows.
                adapter.notifyDataSetChanged();
            } else {
                // A locally known code replaces the server's description; for other codes the
                // server text is shown as is.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(_result)) {
                    _resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(_result);
                }
                Toast.makeText(getActivity(), _resultDescr, Toast.LENGTH_LONG).show();
            }
        }
    };

    // Russian plural form of "ticket" for the given count
    private String getEnding(int number) {
        // Picks the Russian plural by the last one or two digits, e.g. 1 and 21 give БИЛЕТ, 3 and
        // 22 give БИЛЕТА, and 5, 11, 12, 112 and 0 give БИЛЕТОВ.
        String ending = "";
        // Because && binds tighter than ||, 11 fails here (11 % 100 is 11) and falls through to
        // the final else.
        if (number == 1 || number % 10 == 1 && number % 100 != 11) {
            ending = "БИЛЕТ" + "";
        } else if (number >= 2 && number <= 4 || number % 10 >= 2 && number % 10 <= 4) {
            // Catches the teens: 12 has last digit 2 but 12 % 100 is in 12..14, so it gets БИЛЕТОВ
            // rather than БИЛЕТА.
            if (number % 100 >= 12 && number % 100 <= 14) {
                ending = "БИЛЕТ" + "ОВ";
            } else {
                ending = "БИЛЕТ" + "А";
            }
        } else {
            ending = "БИЛЕТ" + "ОВ";
        }
        return ending;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.isMinorPageOpened = false;
    }

}
