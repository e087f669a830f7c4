/*
 * Lists campaigns, building its view only once and keeping it in a field. Later `onCreateView`
 * calls, such as returning from a campaign via Back, reuse that view without reloading. On first
 * build it shows the campaigns cached in the local database, then fetches the whole list from the
 * server. The server list replaces the adapter's contents in place and rewrites the cached table.
 * Tapping a row opens either the standard or the custom campaign screen, chosen by the campaign's
 * custom class field.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.CampaignsListViewAdapter;
import lpm.kz.kopilka.objects.Campaign;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Progress;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CampaignsListFragment extends KFragment {

    private CampaignsListViewAdapter adapter;
    private DB db;
    /**
     * Non-null means the screen is already built; the callbacks also look up the empty-state views
     * through it.
     */
    private View view;

    AbstractRequest getCampaignsRequest = new AbstractRequest("/j/LS/site/common/cli_GetCampaigns") {
        @Override
        public void onResponse(Document response) {

            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");
            if (result == 0) {
                // Campaigns are parsed into a temporary list first, so the shown list changes only
                // after the whole reply has been read.
                ArrayList<Campaign> tempArrayList = new ArrayList<>();
                NodeList nodesCampaigns = response.getElementsByTagName("campaign");
                for (int i = 0; i < nodesCampaigns.getLength(); i++) {
                    Element eNewsItem = (Element) nodesCampaigns.item(i);
                    Campaign campaign = new Campaign(eNewsItem);
                    tempArrayList.add(campaign);
                }

                // The list is cleared and refilled rather than reassigned, because the adapter
                // holds this same instance and `notifyDataSetChanged` must see the new contents.
                arrayList.clear();
                arrayList.addAll(tempArrayList);
                adapter.notifyDataSetChanged();

                // The table is cleared before refilling, so the cache mirrors the last successful
                // reply and drops campaigns the server no longer returns.
                db.clearTable("TABLE_CAMPAIGNS");
                for (Campaign campaign : tempArrayList) {
                    db.addCampaign(campaign);
                }

                // Only the empty-state picture and text are changed here. The `ListView` shows
                // that empty view by itself whenever the adapter is empty.
                if (arrayList != null && arrayList.size() == 0) {
                    ((ImageView) view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_notification_empty_list);
                    ((TextView) view.findViewById(R.id.emptyViewText)).setText(R.string.common_empty_campaigns_list);
                }
            } else {
                String errorMsg = Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescr;
                // Skips the toast when the fragment is detached.
                if(getActivity() == null){return;}
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(Exception e) {
            super.onError(e);
            if(getActivity() == null){return;}
            // Runs on the main thread. It replaces the empty-state content with an error message,
            // which the user sees only while the list has no items.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ImageView) view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_something_went_wrong);
                    ((TextView) view.findViewById(R.id.emptyViewText)).setText(R.string.common_something_went_wrong_list);
                }
            });
        }
    };
    /**
     * The same instance that is passed to the adapter. Both the server callback and the click
     * listener read it.
     */
    private ArrayList<Campaign> arrayList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity.textViewTitle.setText("Акции");

        // Everything below, including the network request, runs only on the first call for this
        // fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_campaigns_list, container, false);
            Progress progress = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());
            db = DB.getInstance(getActivity());
            arrayList = db.getAllCampaigns();
            adapter = new CampaignsListViewAdapter(getActivity(), arrayList);
            ListView listView = (ListView) view.findViewById(R.id.listView);
            listView.setEmptyView(view.findViewById(R.id.emptyView));
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    try {

                        Fragment currentFragment;
                        // An empty custom class selects the standard screen; any other value
                        // selects the custom one. Any exception thrown while building the target
                        // is printed and the click is ignored.
                        if (arrayList.get(position).getCustomCampaignClass().equals("")){
                            currentFragment= new CampaignFragment();
                        }
                        else{
                            currentFragment= new CustomCampaignFragment();
                        }

                        Bundle bundle = new Bundle();
                        bundle.putInt("CAMPAIGN_ID", arrayList.get(position).getId());
                        currentFragment.setArguments(bundle);
                        // Added to the back stack so that Back returns here, where the kept view
                        // is reused.
                        getFragmentManager()
                                .beginTransaction()
                                .addToBackStack(null)
                                .replace(R.id.frameLayout, currentFragment)
                                .commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            listView.setSelector(R.drawable.selector_list_view_layout);

            HashMap b = new HashMap();
            // Requests a single page of up to 9999 items, in effect the whole list, with the
            // "customCampaigns" flag sent as "true".
            b.put("pageSize", "9999");
            b.put("pageNum", "1");
            b.put("customCampaigns", "true");
            getCampaignsRequest.execute(this, b, progress);

        }

        return view;
    }
}
