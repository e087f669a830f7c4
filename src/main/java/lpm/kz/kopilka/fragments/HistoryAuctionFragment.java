/*
 * Shows the auction winners in a list fetched as JSON ten entries at a time, with swipe-to-refresh
 * and more pages loaded when the user scrolls to the bottom. Paging uses a time cursor: once
 * entries exist, each request adds a time parameter taken from the entry at lastItemIndex.
 * onResume and swipe-refresh clear the list and cursor and load again, and the scroll listener
 * loads the next page. The listeners and the network callbacks share time, preLastItem,
 * lastItemIndex and refreshSwiped, which decide when another page may be requested.
 */
package lpm.kz.kopilka.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.AuctionHistoryListViewAdapter;
import lpm.kz.kopilka.objects.AuctionHistory;
import lpm.kz.kopilka.utilities.Utilities;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryAuctionFragment extends KFragment {

    private View view;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private TextView emptyViewText;
    private ArrayList<AuctionHistory> histories;
    private AuctionHistoryListViewAdapter adapter;
    /**
     * Log tag used when a history entry fails to parse.
     */
    final String HISTORY_CHECK = "History check:";
    private boolean last = false;
    /**
     * Value of lastItem when the last page was requested; onScroll fires many times at the same
     * bottom, and this stops repeat requests until the count changes. It goes back to 0 on each
     * reload.
     */
    private int preLastItem;
    /**
     * Adapter position of the last visible row when paging was triggered; getNextList reads the
     * cursor from that entry.
     */
    private int lastItemIndex;
    /**
     * Query suffix added to the request URL: empty for the first page, otherwise "&time=" plus the
     * cursor value.
     */
    private String time = "";
    private AbsListView.OnScrollListener listener;
    /**
     * True while a full reload is in progress; it blocks scroll paging until the response or error
     * callback clears it.
     */
    private boolean refreshSwiped = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set on every call, even when the cached view is reused.
        MainActivity.isMinorPageOpened = true;

        // The layout, adapter and list are built once; later calls keep the existing list and its
        // entries.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_listview_history, container, false);
            listView = (ListView) view.findViewById(R.id.listView);
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_list);
            refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);


            listView.setBackgroundColor(Color.WHITE);
            emptyViewText = (TextView) view.findViewById(R.id.emptyViewText);
            listView.setEmptyView(view.findViewById(R.id.emptyView));

            histories = new ArrayList<>();
            adapter = new AuctionHistoryListViewAdapter(getActivity(), histories);
            listView.setAdapter(adapter);
            listView.setSelector(R.drawable.selector_list_view_layout);
            listView.setDividerHeight(0);
            LinearLayout footer = new LinearLayout(getActivity());
            footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            footer.setOrientation(LinearLayout.HORIZONTAL);

        }

        // The scroll and refresh listeners are created and attached on every onCreateView call,
        // replacing the earlier ones on the same views.
        listener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // lastItem is one past the last visible position, so it equals totalItemCount only
                // when the final row is on screen; for example, first 5, visible 5, total 10 gives
                // 10 == 10 and starts a load.
                int lastItem = firstVisibleItem + visibleItemCount;

                if (lastItem == totalItemCount && !last && !refreshSwiped) {
                    if (preLastItem != lastItem) //to avoid multiple calls for last item
                    {
                        // For example, with 10 rows loaded and position 9 last visible, entry 9's
                        // time becomes the cursor for the next page.
                        lastItemIndex = listView.getLastVisiblePosition();
                        progressBar.setVisibility(View.VISIBLE);
                        getNextList();
                        preLastItem = lastItem;

                    }
                }

            }

        };
        listView.setOnScrollListener(listener);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh clears the cursor and the list so the request starts from the first
                // page again.
                time = "";
                histories.clear();
                preLastItem = 0;
                // Stops the scroll listener from requesting a page while the list is being
                // refilled.
                refreshSwiped = true;
                getNextList();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // Each resume reloads from scratch behind a progress dialog, which the response or error
        // callback hides.
        Utilities.showProgressDialog(getActivity(), "Загрузга торгов...");
        time = "";
        histories.clear();
        preLastItem = 0;
        getNextList();
        // Also set here, so the scroll listener stays idle until a callback clears the flag.
        refreshSwiped = true;
        super.onResume();
    }

    private void getNextList() {

        // With an empty list, time keeps the value its caller reset. Otherwise lastItemIndex must
        // be below histories.size() for the cursor lookup.
        if (histories.size() != 0) {

            time = "&time=" + histories.get(lastItemIndex)
                    .getAuctionHistoryTime();
        }
        retrieve();

    }

    private void retrieve() {
        // The library is initialised before every request with the app context and the shared
        // OkHttp client.
        AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
        // For example, the first page asks for ".../auction/history?pageSize=10" and later pages
        // append "&time=" plus the cursor entry's time.
        AndroidNetworking.get(Utilities.CURRENT_SERVICES + "/auction/history?pageSize=10" + time)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray array) {

                        try {
                            // Failures while hiding the dialog are ignored so the list update
                            // below still runs.
                            try {
                                Utilities.hideProgressDialog(getActivity());
                            } catch (Exception e) {
                            }
                            try {
                                progressBar.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.e("Progress problem:", e.getLocalizedMessage());
                            }

                            AuctionHistory history;

                            // Each page is appended and nothing removes duplicates; the list only
                            // grows until a refresh or resume clears it.
                            for (int i = 0; i < array.length(); i++) {


                                history = new AuctionHistory(array.getJSONObject(i));

                                histories.add(history);
                            }

                            adapter.notifyDataSetChanged();
                            // Runs only when nothing at all has loaded; an empty later page leaves
                            // the existing entries shown.
                            if (histories.size() == 0) {
                                ImageView imageViewEmptyList = (ImageView) view.findViewById(R.id.emptyViewImage);
                                imageViewEmptyList.setImageResource(R.drawable.icon_something_went_wrong);
                                TextView textViewEmptyList = (TextView) view.findViewById(R.id.emptyViewText);
                                textViewEmptyList.setText("На данный еще нет победителей...");
                            }

                        } catch (final JSONException e) {
                            // A bad entry stops parsing the rest of the page, but the flags below
                            // are still cleared.
                            Log.e(HISTORY_CHECK, e.getLocalizedMessage(), e);
                        }

                        // Cleared after every response, parse failures included, so scroll paging
                        // works again and the refresh spinner stops.
                        refreshSwiped = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(ANError anError) {

                        if (getActivity() == null) {
                            return;
                        }

                        // View changes are posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Utilities.hideProgressDialog(getContext());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ImageView imageViewEmptyList = (ImageView) view.findViewById(R.id.emptyViewImage);
                                imageViewEmptyList.setImageResource(R.drawable.icon_something_went_wrong);
                                TextView textViewEmptyList = (TextView) view.findViewById(R.id.emptyViewText);
                                textViewEmptyList.setText(R.string.common_something_went_wrong_list);
                                progressBar.setVisibility(View.GONE);
                                // Cleared so scrolling can ask again; preLastItem is kept, so the
                                // same bottom position does not re-request until the row count
                                // changes.
                                refreshSwiped = false;
                                refreshLayout.setRefreshing(false);
                            }
                        });

                    }
                });

    }

}
