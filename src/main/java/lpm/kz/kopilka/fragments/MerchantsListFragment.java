/*
 * Shows partner merchants in a three-column grid, first from the local database cache and then
 * from a server list request that replaces it. The inflated view is kept in a field, so setup and
 * the request happen only the first time onCreateView runs for an instance. The response handler
 * filters merchants by the signed-in profile's city, refills the same list the adapter was built
 * with, and rewrites the merchants table so the next start shows the new data at once. Tapping a
 * cell opens MerchantFragment for that merchant on the back stack.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.MerchantsListViewAdapter;
import lpm.kz.kopilka.adapters.RecyclerItemClickListener;
import lpm.kz.kopilka.objects.Merchant;
import lpm.kz.kopilka.objects.Profile;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Progress;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MerchantsListFragment extends KFragment {

    /**
     * Inflated root kept across onCreateView calls; when it is non-null, setup already ran, so
     * returning from the back stack reuses it without sending another request.
     */
    private View view;
    private DB db;
    /**
     * Backing list for the grid: filled from the cache, then cleared and refilled in place by the
     * response handler, and indexed by adapter position in the click handler.
     */
    private ArrayList<Merchant> arrayList;
    private MerchantsListViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            MainActivity.textViewTitle.setText("Партнеры");
            view = inflater.inflate(R.layout.fragment_merchants_list, container, false);
            final Progress progressLayout = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

            db = DB.getInstance(getActivity());
            // Cached merchants are shown immediately while the network request is still running.
            arrayList = db.getAllMerchants();

            adapter = new MerchantsListViewAdapter(getActivity(), arrayList);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnItemTouchListener(
                    new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                        @Override public void onItemClick(View view, int position) {
                            try {
                                Fragment fragment = new MerchantFragment();
                                Bundle bundle = new Bundle();
                                // The tapped position indexes arrayList, so it must stay in step
                                // with what the adapter shows; MerchantFragment receives only the
                                // merchant id, under MERCHANT_ID.
                                bundle.putInt("MERCHANT_ID", arrayList.get(position).getId());
                                fragment.setArguments(bundle);
                                // addToBackStack lets Back return here, where the retained view is
                                // reused.
                                getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragment).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
            );
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("noparams", "noparams");
            getMerchantListRequest.execute(this, params, progressLayout);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView skips setting the title when the view is reused, so it is set again on
        // every resume.
        MainActivity.textViewTitle.setText("Партнеры");
    }

    AbstractRequest getMerchantListRequest = new AbstractRequest("/j/LS/site/profile/cli_GetMerchantList") {
        @Override public void onResponse(Document document) {
            // A result of 0 is handled as success; any other code goes to the error branch.
            int result = Integer.parseInt(document.getDocumentElement().getAttribute("result"));
            String resultDescription = document.getDocumentElement().getAttribute("resultDescr");
            if(result == 0) {
                Profile profile = Preferences.getProfile(getActivity());
                String cookie = Preferences.getString("cookie", "", getActivity());
                ArrayList<Merchant> filteredMerchants = new ArrayList<Merchant>();
                NodeList nodeListMerchants = document.getElementsByTagName("Merchant");
                for(int i = 0; i < nodeListMerchants.getLength(); i++) {
                    Element merchantElement = (Element) nodeListMerchants.item(i);
                    Merchant merchant = new Merchant(merchantElement);
                    // With no stored cookie (the empty default), every merchant is kept; otherwise
                    // only merchants for which findCityById returns true for the profile's city id
                    // are kept. For example, a city id of "5" keeps the merchants where
                    // findCityById(5) is true.
                    if(cookie.equals("") || merchant.findCityById(Integer.parseInt(profile.getCityId()))) {
                        // Order is the index in the full server list, so after filtering the kept
                        // values can have gaps, for example 0, 2, 5.
                        merchant.setOrder(i);
                        filteredMerchants.add(merchant);
                    }
                }
                // The list is refilled in place rather than replaced, so the list the adapter and
                // the click handler use is the one that gets updated.
                arrayList.clear();
                arrayList.addAll(filteredMerchants);
                adapter.notifyDataSetChanged();

                // The cache table is replaced wholesale with the filtered list, so merchants
                // dropped by the city filter are not stored.
                db.clearTable("TABLE_MERCHANTS");
                for(Merchant merchant : arrayList) {
                    db.addMerchant(merchant);
                }
            }
            else {
                // A known code's local message replaces the server's resultDescr; unknown codes
                // show the server text unchanged.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    resultDescription = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                }
                Toast.makeText(getActivity(), resultDescription, Toast.LENGTH_LONG).show();
            }
        }
    };
}
