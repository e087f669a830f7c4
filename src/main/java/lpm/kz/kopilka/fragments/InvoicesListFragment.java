/*
 * Shows the invoices fetched from the backend as a list and loads ten more each time the user
 * scrolls to the bottom. onCreateView builds the list and adapter once and asks for the first
 * page, and the scroll listener asks for later pages through getNextPage. The request callback
 * turns each trnRequest element into an Invoice, appends it to the list the adapter shares, and
 * advances pageNum. On failure it resets preLastItem so a later scroll to the bottom can ask
 * again. When a response leaves the list empty, the empty view gets its image and text.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.adapters.InvoicesListViewAdapter;
import lpm.kz.kopilka.objects.Invoice;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InvoicesListFragment extends KFragment {

    /**
     * Inflated once and then returned again by later onCreateView calls, so the same list, adapter
     * and loaded pages are reused.
     */
    private View view;
    private InvoicesListViewAdapter adapter;
    /**
     * The same instance is handed to the adapter, so appending here and then calling
     * notifyDataSetChanged updates the screen. It is null until onCreateView runs.
     */
    private ArrayList<Invoice> arrayListInvoices;
    private int pageNum = 1;
    private boolean last = false;
    /**
     * The bottom position that has already started a load. onScroll fires many times while the
     * bottom stays in view, and this value stops repeat requests for the same position.
     */
    private int preLastItem = 0;
    AbstractRequest getInvoicessRequest = new AbstractRequest("/j/LS/site/profile/cli_GetCommitableTrnRequests") {
        @Override
        public void onError(Exception e) {
            super.onError(e);
            Log.d("ERROR", String.valueOf(e));
            preLastItem = 0;
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.hideProgressDialog(getActivity());
                    }
                });
        }

        @Override
        public void onResponse(Document document) {
            Utilities.hideProgressDialog(getContext());
            int result = Integer.parseInt(document.getDocumentElement().getAttribute("result"));
            String result_descr = document.getDocumentElement().getAttribute("resultDescr");
            // A result of 0 means success; any other value is an error code, shown from the Errors
            // table when the code is known there and from the server's resultDescr otherwise.
            if (result == 0) {
                NodeList nodeList = document.getElementsByTagName("trnRequest");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);
                    Invoice invoice = new Invoice(element);
                    arrayListInvoices.add(invoice);
                }
                pageNum++;
                adapter.notifyDataSetChanged();
            } else if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                preLastItem = 0;
                Toast.makeText(getActivity(), Errors.BACKEND_ERRORS_DESCRIPTOR.get(result), Toast.LENGTH_LONG).show();
            } else {
                preLastItem = 0;
                Toast.makeText(getActivity(), result_descr, Toast.LENGTH_LONG).show();
            }
            // Runs after the toast, so the user still sees the message before Utilities.logOut is
            // called for result -20.
            if (result == -20)
                Utilities.logOut(getActivity());

            // The empty view set in onCreateView gets its content only after a response, whether a
            // successful one with no items or a failed one.
            if (arrayListInvoices != null && arrayListInvoices.size() == 0) {
                ImageView emptyViewImage = (ImageView) view.findViewById(R.id.emptyViewImage);
                emptyViewImage.setImageResource(R.drawable.icon_notification_empty_list);
                TextView tv = (TextView) view.findViewById(R.id.emptyViewText);
                tv.setText(R.string.common_empty_operations_list);
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call builds the list and sends the first request; later calls keep the
        // pages already loaded and send nothing.
        if (view == null) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_listview, container, false);
            ListView listView = (ListView) (view.findViewById(R.id.listView));
            listView.setEmptyView(view.findViewById(R.id.emptyView));
            LinearLayout footer = new LinearLayout(getActivity());
            footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            footer.setOrientation(LinearLayout.HORIZONTAL);
            arrayListInvoices = new ArrayList<>();
            adapter = new InvoicesListViewAdapter(getActivity(), arrayListInvoices, getActivity().getSupportFragmentManager());
            listView.setAdapter(adapter);
            listView.setSelector(R.drawable.selector_list_view_layout);
            listView.setDividerHeight(0);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Example: firstVisibleItem 5 and visibleItemCount 5 give lastItem 10. With
                    // totalItemCount 10 the bottom is reached, a load starts and preLastItem
                    // becomes 10. Once ten more rows arrive, the total is 20 and the next load
                    // starts at lastItem 20.
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if ((lastItem == totalItemCount)&&(!last)&&(preLastItem != lastItem)){
                        getNextPage();
                        preLastItem = lastItem;
                    }
                }
            });
            getNextPage();
        }
        return view;
    }
    /**
     * pageNum goes up only when a page arrives, so after a failure the next call asks for the
     * same page again.
     */
    private void getNextPage() {
        // Each request shows the dialog; both callbacks and onPause hide it.
        Utilities.showProgressDialog(getContext(), "Загрузка счетов...");
        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionId", Preferences.getString("cookie", "", getActivity()));
        params.put("deviceId", Utilities.getDeviceId(getActivity()));
        params.put("pageNum", String.valueOf(pageNum));
        params.put("pageSize", "10");
        getInvoicessRequest.execute(this, params, null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Hides the dialog so it does not outlive the screen; any exception from doing so is only
        // printed.
        try {
            if(this.getActivity()!=null) {
                Utilities.hideProgressDialog(getContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

}
