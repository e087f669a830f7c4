/*
 * Shows a paged list of the client's operations for one card and refreshes the bonus balance shown
 * in the main activity's header and drawer. The view is built only on the first onCreateView call.
 * That call reads the session cookie and the optional "cardId" argument, requests the balance and
 * loads the first page. A scroll listener then asks for further pages when the list end becomes
 * visible. Each transactions response reverses its operations and appends them to the list that
 * backs the adapter, so pages pile up in request order. pageNum advances on every request, and
 * preLastItem stops repeated requests for the same end position.
 */
package lpm.kz.kopilka.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.OperationsListViewAdapter;
import lpm.kz.kopilka.objects.Operation;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Progress;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Фрагмент со списком операций
 */
public class OperationsListFragment extends KFragment {

    /**
     * Inflated once and kept, so a later onCreateView returns this same view and does not reload
     * any data.
     */
    private View view;

    /**
     * Both requests are built in the constructor; their callbacks write into the fields below and
     * into the main activity's static views.
     */
    AbstractRequest getClientTransactionsRequest, getBalanceRequest;
    /**
     * Shared with the adapter, so appending here and notifying the adapter is all the list needs;
     * it is created in onCreateView before the first request is sent.
     */
    private ArrayList<Operation> arrayListOperations;
    private OperationsListViewAdapter adapter;
    private Progress progress;

    /**
     * Stays 0 unless the "cardId" argument is given; every page request sends it as a string.
     */
    private int cardId = 0;
    /**
     * Page number for the next request; it starts at 1 and goes up as soon as each request is
     * sent, not when its response arrives.
     */
    private int pageNum = 1;
    /**
     * Checked before another page is loaded; while it is false, reaching the list end allows a
     * request whenever the end position is new.
     */
    private boolean last = false;
    /**
     * End position at which the last page was requested. With 10 items loaded, pos 10 requests
     * once, and nothing more is sent until the list grows and a new end such as 20 is reached.
     */
    private int preLastItem;


    /**
     * Re-read in getBalance; the balance is written to the header only when this is non-empty.
     */
    private String session;

    public OperationsListFragment() {

        // Loads one page of operations; the root element's "result" attribute picks the success or
        // error branch.
        getClientTransactionsRequest = new AbstractRequest("/j/LS/site/profile/cli_GetClientTransactions") {

            @Override
            public void onResponse(Document dom) {

                int result = Integer.parseInt(dom.getDocumentElement().getAttribute("result"));
                String resultDescr = dom.getDocumentElement().getAttribute("resultDescr");

                // Each ClientOperation element becomes an Operation. The page is reversed before
                // it is appended, so a response ordered A, B, C lands after earlier pages as C, B,
                // A.
                if (result == 0) {
                    ArrayList<Operation> arrayOperations = new ArrayList<>();

                    NodeList operationNodes = dom.getElementsByTagName("ClientOperation");

                    for (int i = 0; i < operationNodes.getLength(); i++) {
                        Element operationNodes_i = (Element) operationNodes.item(i);
                        Operation operation = new Operation(operationNodes_i);
                        arrayOperations.add(operation);
                    }

                    if (arrayOperations.size() > 0) {
                        Collections.reverse(arrayOperations);
                    }
                    arrayListOperations.addAll(arrayOperations);
                    // Tells the ListView to redraw with the rows just appended.
                    adapter.notifyDataSetChanged();

                    if(arrayListOperations != null) {
                        // Only when nothing at all has been loaded, not just an empty page, does
                        // the empty view switch to the empty-list icon and message.
                        if (arrayListOperations.size() == 0)
                        {
                            ((ImageView) view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_notification_empty_list);
                            ((TextView) view.findViewById(R.id.emptyViewText)).setText(R.string.common_empty_operations_list);
                        }
                    }

                } else {
                    // Known backend codes swap the server's resultDescr for the local text from
                    // Errors; unknown codes show the server text unchanged.
                    if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                        resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                    }
                    Toast.makeText(getActivity(), resultDescr, Toast.LENGTH_LONG).show();

                    // Если сессия невалидная - разлогиниваем пользователя
                    if(result == -20) {
                        Utilities.logOut(getActivity());
                    }
                }

            }

            @Override
            public void onError(Exception exc) {

                // After the base handling, a detached fragment (getActivity() null) stops here
                // because there is no activity to post the UI update to.
                super.onError(exc);

                if(getActivity() == null) {
                    return;
                }

                // Switches the empty view to an error icon and message; the user sees this only
                // while the list has no items.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ((ImageView) view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_something_went_wrong);
                        ((TextView) view.findViewById(R.id.emptyViewText)).setText(R.string.common_something_went_wrong_list);
                    }
                });
            }

        };


        // Fetches the client's cards to set the token count and the summed bonus balance in the
        // main activity.
        getBalanceRequest = new AbstractRequest("/j/LS/site/profile/cli_GetCards") {
            @Override
            public void onResponse(Document dom) {

                int result = Integer.parseInt(dom.getDocumentElement().getAttribute("result"));
                String resultDescr = dom.getDocumentElement().getAttribute("resultDescr");

                if (result == 0) {
                    // Each token with tokenType 1 writes its tokenCount to the drawer, so if
                    // several match, the last one in the response wins.
                    NodeList tokenNodes = dom.getElementsByTagName("token");

                    for (int i = 0; i < tokenNodes.getLength(); i++) {
                        Element tokenElement = (Element) tokenNodes.item(i);
                        String tokeType = tokenElement.getElementsByTagName("tokenType").item(0).getTextContent();
                        if (Integer.parseInt(tokeType) == 1) {
                            String tokenCount = tokenElement.getElementsByTagName("tokenCount").item(0).getTextContent();
                            MainActivity.textViewDrawerTokens.setText(tokenCount);
                        }
                    }


                    // Keyed by account id, so an id that appears twice is counted once, with its
                    // last bonuses value.
                    Map<String, String> cardAccountsMap = new HashMap<>();
                    double summ = 0;

                    NodeList nodesList = dom.getElementsByTagName("card");

                    for (int i = 0; i < nodesList.getLength(); i++) {
                        Element nodeList_i = (Element) nodesList.item(i);
                        String cardBlocked = nodeList_i.getElementsByTagName("blocked").item(0).getTextContent();

                        // Only unblocked cards count, and within them only accounts with
                        // cardaccounttypeid "1" whose blocked text is exactly "false".
                        if (!Boolean.parseBoolean(cardBlocked)) {
                            NodeList cardAccountsList = nodeList_i.getElementsByTagName("cardAccount");

                            for (int i2 = 0; i2 < cardAccountsList.getLength(); i2++) {
                                Element cardAccountsList_i2 = (Element) cardAccountsList.item(i2);
                                String cardAccountTypeId = cardAccountsList_i2.getElementsByTagName("cardaccounttypeid").item(0).getTextContent();
                                String cardAccountBlocked = cardAccountsList_i2.getElementsByTagName("blocked").item(0).getTextContent();

                                if(cardAccountTypeId.equals("1")) {
                                    if(cardAccountBlocked.equals("false")) {
                                        cardAccountsMap.put(cardAccountsList_i2.getElementsByTagName("id").item(0).getTextContent(),
                                                cardAccountsList_i2.getElementsByTagName("bonuses").item(0).getTextContent());
                                    }
                                }

                            }
                        }
                    }

                    //Sum all cardAccount balances
                    for (Map.Entry entry : cardAccountsMap.entrySet()) {
                        // Each stored bonus string is converted and added; accounts holding
                        // "120.5" and "30" give summ 150.5.
                        Double value = Utilities.getDouble(entry.getValue().toString());
                        summ += value;
                    }

                    //if response cards list is not 0 in length
                    //setting balances to textView if some card exist added
                    if (nodesList.getLength() > 0 && !session.equals("")) {
                        // Written only when the response had at least one card and a session
                        // cookie was present; otherwise the previous text and enabled state stay.
                        MainActivity.textViewBalance.setText(Utilities.getUIBonuses(summ));
                        MainActivity.linearLayoutBalance.setEnabled(true);
                        MainActivity.textViewDrawerBalance.setText(Utilities.getUIBonuses(summ));
                    }
                    // Made visible even when no balance was written; onDestroy hides it again.
                    MainActivity.linearLayoutBalance.setVisibility(View.VISIBLE);
                } else {
                    if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                        resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                    }
                    Toast.makeText(getActivity(), resultDescr, Toast.LENGTH_LONG).show();

                    // Если сессия невалидная - разлогиниваем пользователя
                    if(result == -20) {
                        Utilities.logOut(getActivity());
                    }
                }

            }

        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // All setup below runs only on the first call, so the list, the scroll listener and the
        // page counter survive view re-creation.
        if (view == null) {

            MainActivity.textViewTitle.setText("Операции");
            view = inflater.inflate(R.layout.fragment_operations_list, container, false);

            session = Preferences.getString("cookie", "", getActivity());

            progress = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());

            ListView lvTrns = (ListView) view.findViewById(R.id.listView);
            // The empty view is shown while the adapter has no rows; the callbacks change its icon
            // and text.
            lvTrns.setEmptyView(view.findViewById(R.id.emptyView));

            arrayListOperations = new ArrayList<>();
            adapter = new OperationsListViewAdapter(getActivity(), arrayListOperations);
            lvTrns.setAdapter(adapter);

            lvTrns.setSelector(R.drawable.selector_list_view_layout);

            Bundle extras = getArguments();
            if(extras != null) {
                // Read before the first getNextPage call, so the very first page already uses this
                // card id.
                cardId = extras.getInt("cardId");
            }

            MainActivity.mTracker.setScreenName("OperationsList");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            arrayListOperations.clear();
            // The balance is requested before the first page; both requests use the same progress
            // indicator.
            getBalance();

            lvTrns.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // pos counts the items down to the bottom of the screen. With first 3, visible
                    // 7 and total 10, pos is 10, which equals the total, so the last row is on
                    // screen.
                    int pos = firstVisibleItem + visibleItemCount;
                    if (pos == totalItemCount) {

                        // onScroll fires again and again while the list sits at its end; comparing
                        // with preLastItem allows one request per new end position.
                        if (!last && preLastItem != pos) {
                            getNextPage();
                            //to avoid multiple calls for last item
                            preLastItem = pos;
                        }
                    }
                }
            });

            // Loads the first page directly. The listener would not, because an empty list gives
            // pos 0, which equals preLastItem's initial 0.
            getNextPage();

        }


        return view;
    }

    /**
     * Sends the session, card id, current pageNum and a page size and count limit of 10. It then
     * moves pageNum on at once, so a second call before the response asks for the next page.
     */
    public void getNextPage() {

        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionId", Preferences.getString("cookie", "", getActivity()));
        params.put("cardId", String.valueOf(cardId));
        params.put("pageSize", 10);
        params.put("pageNum", pageNum);
        params.put("countLimit", 10);

        getClientTransactionsRequest.execute(this, params, progress);

        pageNum++;
    }


    /**
     * Метод для получения баланса карт
     */
    public void getBalance() {
        // When offline, only a toast is shown and no request is sent.
        if (Utilities.isOnline(getActivity())) {
            HashMap<String, Object> params = new HashMap<>();
            session = Preferences.getString("cookie", "", getActivity());
            params.put("sessionId", session);

            try {
                // Device fields are added inside a try; if reading them throws, the trace is
                // printed and the request still goes out.
                params.put("deviceManufacturer", Build.MANUFACTURER);
                params.put("deviceModel", Build.MODEL);
            } catch (Exception e) {
                e.printStackTrace();
            }

            getBalanceRequest.resetAttempts();
            getBalanceRequest.execute(this, params, progress);
        } else {
            // The no-connection toast is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.common_error_no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the balance layout that the balance response made visible.
        MainActivity.linearLayoutBalance.setVisibility(View.GONE);
    }
}
