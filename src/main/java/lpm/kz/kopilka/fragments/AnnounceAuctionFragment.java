/*
 * Lists auction announcements fetched from the server and supports pull-to-refresh. onCreateView
 * builds the list, the adapter and the backing ArrayList once and caches the view. onResume shows
 * a progress dialog, empties the list and calls retrieve, and a swipe also clears the list and
 * calls retrieve. retrieve sends a GET for a JSON array and turns each element into an
 * AuctionAnnounce. It reverses their order, appends them to the list the adapter reads, and sets
 * the empty view to a no-announcements or an error state. The progress dialog is hidden on
 * response, on error and on pause.
 */
package lpm.kz.kopilka.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.adapters.AuctionAnnounceListViewAdapter;
import lpm.kz.kopilka.objects.AuctionAnnounce;
import lpm.kz.kopilka.utilities.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnounceAuctionFragment extends KFragment {
    private ListView listView;
    /**
     * Log tag for JSON parsing errors in retrieve.
     */
    private static final String ANNOUNCE_CHECK = "Announce:";
    /**
     * Backing list shared with the adapter. It must change in place, through clear and addAll
     * followed by notifyDataSetChanged, because the adapter holds this very instance.
     */
    private ArrayList<AuctionAnnounce> auctionAnnounces;
    private AuctionAnnounceListViewAdapter adapter;
    private TextView emptyViewText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Cached root view, reused across onCreateView calls and read by the request callbacks to
     * update the empty view.
     */
    private View view;

    public AnnounceAuctionFragment() {
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (view == null) {
            view =
                    inflater.inflate(R.layout.fragment_listview_auction, container, false);
            listView = (ListView) view.findViewById(R.id.listView);
            emptyViewText = (TextView) view.findViewById(R.id.emptyViewText);
            // The empty view shows on its own whenever the adapter has no items. retrieve sets its
            // image and text later.
            listView.setEmptyView(view.findViewById(R.id.emptyView));
            listView.setBackgroundColor(Color.WHITE);

            refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh_list);

            refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);

            auctionAnnounces = new ArrayList<>();
            adapter = new AuctionAnnounceListViewAdapter(getActivity(), auctionAnnounces);
            listView.setAdapter(adapter);
            listView.setSelector(R.drawable.selector_list_view_layout);
            listView.setDividerHeight(0);
            LinearLayout parentLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams c = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            parentLayout.setLayoutParams(c);
            parentLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Set on every onCreateView call, replacing the previous listener. It clears the list
        // before fetching again so results are not appended twice.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                auctionAnnounces.clear();
                retrieve();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // Order matters: show the dialog, clear the list and notify the adapter so old rows
        // vanish, then start the request.
        Utilities.showProgressDialog(getContext(),"Загрузка торгов...");
        auctionAnnounces.clear();
        adapter.notifyDataSetChanged();
        retrieve();
        super.onResume();
    }

    private void retrieve() {
        // Initializes the networking library before each request with the OkHttp client from
        // Utilities.
        AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
        AndroidNetworking.get(Utilities.CURRENT_SERVICES + "/auction/anounce")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Parsed items are collected in a local list first. If a JSONException
                        // stops the loop midway, addAll is never reached and the shared list stays
                        // unchanged.
                        List<AuctionAnnounce> announceList = new ArrayList<>();
                        try {
                            // Any exception while hiding the dialog is only printed, so the list
                            // is still filled.
                            Utilities.hideProgressDialog(getContext());
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jsonObject = response.getJSONObject(i);
                                AuctionAnnounce announce = new AuctionAnnounce(jsonObject);
                                announceList.add(announce);
                            }
                            if(announceList.size() > 0) {
                                // Reverses the server's order. For example, a response of A, B, C
                                // is shown as C, B, A.
                                Collections.reverse(announceList);
                            }
                            auctionAnnounces.addAll(announceList);
                            adapter.notifyDataSetChanged();

                            // The empty view switches to the no-announcements image and message
                            // only when nothing was added.
                            if(auctionAnnounces.size() == 0) {
                                ((ImageView)view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_notification_empty_list);
                                ((TextView)view.findViewById(R.id.emptyViewText)).setText("На данный момент нет анонсов для торгов...");
                            }

                        } catch (JSONException e2) {
                            Log.e(ANNOUNCE_CHECK, e2.getLocalizedMessage(), e2);
                        }
                        // Runs after both a successful parse and a JSON failure, and stops the
                        // swipe spinner.
                        refreshLayout.setRefreshing(false);
                    }
                    @Override
                    public void onError(ANError anError) {
                        // Returns early when the fragment is detached. Otherwise the UI changes
                        // are posted to the UI thread.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list was cleared before the request, so the empty view is
                                // showing and now gets the error image and message.
                                try {
                                    Utilities.hideProgressDialog(getContext());
                                } catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                                ((ImageView)view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_something_went_wrong);
                                ((TextView)view.findViewById(R.id.emptyViewText)).setText(R.string.common_something_went_wrong_list);
                                refreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
    }

    @Override
    public void onPause() {
        // Hides the dialog when the screen is left so it does not outlive it. Any exception is
        // only printed.
        try {
            Utilities.hideProgressDialog(getContext());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }
}
