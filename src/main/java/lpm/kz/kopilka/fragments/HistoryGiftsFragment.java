/*
 * Lists the user's possession operations in a RecyclerView, loaded ten at a time by a backend XML
 * request that uses the stored session cookie. Scrolling to the last item asks for the next page.
 * nextPage sends the current pageNum. onResponse appends the parsed operations and advances
 * pageNum, and on error it resets preLastItem so the bottom position can trigger a retry. A result
 * of -20 also calls Utilities.logOut.
 */
package lpm.kz.kopilka.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.adapters.HistoryListViewAdapter;
import lpm.kz.kopilka.objects.HistoryList;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HistoryGiftsFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Kept as a field because the scroll listener reads the last visible position from it.
     */
    LinearLayoutManager linearLayoutManager;
    /**
     * Shared by reference with the adapter, so appends here show after notifyDataSetChanged.
     */
    private ArrayList<HistoryList> historyLists = new ArrayList<>();
    private ProgressBar progressBar;
    private HistoryListViewAdapter historyListViewAdapter;
    /**
     * 1-based number of the next page to request.
     */
    private int pageNum = 1;
    private boolean last = false;
    /**
     * Position of the last item when a page was last requested; 0 allows a new request.
     */
    private int preLastItem = 0;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_history_gifts, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecor);
        // The view is rebuilt on every call while historyLists lives with the fragment. Resetting
        // these here starts again at page 1 instead of appending duplicates.
        pageNum = 1;
        preLastItem = 0;
        historyLists.clear();

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        historyListViewAdapter = new HistoryListViewAdapter(getActivity(), historyLists, getActivity().getSupportFragmentManager());
        recyclerView.setAdapter(historyListViewAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The check runs on each change of scroll state, not on each scrolled pixel. For
                // example, with 10 items and the last visible at 9, 9 == 10 - 1 requests the next
                // page; preLastItem then holds 9, so no more requests are sent until 20 items move
                // the bottom to 19.
                super.onScrollStateChanged(recyclerView, newState);

                int lastItem = linearLayoutManager
                        .findLastVisibleItemPosition();

                if (lastItem == historyListViewAdapter.getItemCount() - 1 && !last) {

                    if (preLastItem != lastItem) //to avoid multiple calls for last item
                    {
                        progressBar.setVisibility(View.VISIBLE);
                        nextPage();
                        preLastItem = lastItem;

                    }
                }
            }
        });
        // The first page loads on each view creation, after the reset above.
        nextPage();
        return view;
    }

    private void nextPage() {

        HashMap<String, Object> variables1 = new HashMap<>();
        // The session id comes from the "cookie" preference and is an empty string when none is
        // stored.
        variables1.put("sessionId", Preferences.getString("cookie", "", getActivity()));
        variables1.put("pageNum", String.valueOf(pageNum));
        variables1.put("pageSize", "10");

        // No progress object is passed; this fragment handles progressBar itself.
        getOperationHistoryRequest.execute(getActivity(), variables1, null);
        // pageNum advances only when a page arrives, so a failed page can be asked for again.
        Log.d("eee", String.valueOf(pageNum));

    }

    /**
     * One request object serves every page of this fragment.
     */
    AbstractRequest getOperationHistoryRequest = new AbstractRequest("/j/LS/site/posessions/cli_GetPosessionOperations") {

        @Override
        public void onError(Exception e) {
            super.onError(e);
            progressBar.setVisibility(View.GONE);
            // Reset so the next scroll to the bottom can request the same page again.
            preLastItem = 0;

            Log.d("ERROR", String.valueOf(e));

        }

        @Override
        public void onResponse(Document doc) {
            // The spinner is hidden whatever the result.
            progressBar.setVisibility(View.GONE);

            //Check if successful or not
            int result = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String resultDescr = doc.getDocumentElement().getAttribute("resultDescr");

            if (result == 0) {
                // Successful case
                NodeList nodeListItems = doc.getElementsByTagName("operation");
                for (int i = 0; i < nodeListItems.getLength(); i++) {
                    Element elItem = (Element) nodeListItems.item(i);

                    HistoryList historyList = new HistoryList(elItem);
                    historyLists.add(historyList);
                }
                historyListViewAdapter.notifyDataSetChanged();
                // For example, after page 1 is appended pageNum becomes 2; an empty page still
                // advances it.
                pageNum++;
            } else {
                // Reset so a later scroll to the bottom can retry the failed page.
                preLastItem = 0;

                String errorDescr;

                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    errorDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                } else {
                    errorDescr = resultDescr;
                }

                Toast.makeText(getActivity(), errorDescr, Toast.LENGTH_LONG).show();
            }

            // Checked after the toast: result -20 also logs the user out through the activity.
            if (result == -20) {
                Utilities.logOut(getActivity());
            }

        }
    };
}
