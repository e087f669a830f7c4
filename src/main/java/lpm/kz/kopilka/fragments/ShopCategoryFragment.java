/*
 * Shows one category's sellable shop items as a vertical list that loads ten items per page from
 * the backend. onCreateView resets the paging state, binds the adapter to shopArrayList and
 * requests page one. A scroll listener asks for the next page when the bottom row becomes visible.
 * The response handler appends the visible, in-stock items, sets the last-page flag and switches
 * between the list and the empty view. getShopProducts sends the current pageNum and then
 * increments it, so each call asks for the following page.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.adapters.ShopRecyclerViewAdapter;
import lpm.kz.kopilka.objects.ShopList;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShopCategoryFragment extends Fragment {

    private ShopRecyclerViewAdapter shopRecyclerViewAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * This list belongs to the fragment and is handed to the adapter. Responses append to it, and
     * notifyDataSetChanged makes the adapter show the new rows.
     */
    private ArrayList<ShopList> shopArrayList = new ArrayList<ShopList>();
    /**
     * Becomes true once a page returns fewer than ten items. After that, scrolling to the bottom
     * requests nothing more.
     */
    private boolean last = false;
    /**
     * Holds the bottom position that last triggered a load. Repeated scroll-state changes at that
     * same row then do not request another page.
     */
    private int preLastItem = 0;
    /**
     * Holds the page number the next request will send.
     */
    private int pageNum = 0;

    View emptyView;
    ImageView emptyImageView;
    TextView emptyTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_category, container, false);

        this.emptyView = view.findViewById(R.id.emptyView);
        this.emptyImageView = (ImageView) emptyView.findViewById(R.id.emptyViewImage);
        this.emptyTextView = (TextView) emptyView.findViewById(R.id.emptyViewText);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // The fields outlive a recreated view, so the paging state and rows are reset here.
        // Otherwise the list would keep old rows and continue from the old page.
        pageNum = 1;
        last = false;
        preLastItem = 0;
        shopArrayList.clear();

        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        shopRecyclerViewAdapter = new ShopRecyclerViewAdapter(getContext(), getChildFragmentManager(), shopArrayList);
        recyclerView.setAdapter(shopRecyclerViewAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();

                Log.e("total", String.valueOf(linearLayoutManager.getItemCount()));

                // A page loads only when the bottom row is visible, more pages remain, and this
                // position has not loaded yet. For example, with 10 rows, seeing position 9
                // requests page 2 and sets preLastItem to 9. Later state changes at 9 do nothing
                // until new rows move the bottom.
                if (lastVisiblePosition == (shopRecyclerViewAdapter.getItemCount() - 1) && !last && (preLastItem != lastVisiblePosition)) {
                    getShopProducts();
                    preLastItem = lastVisiblePosition;
                }
            }
        });

        this.getShopProducts();
        return view;
    }

    private void getShopProducts() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sessionId", Preferences.getString("cookie", "", getActivity()));
        // This page size must match the "fewer than 10" last-page check in onResponse.
        params.put("pageSize", 10);
        params.put("pageNum", pageNum);
        if(getArguments() != null){
            params.put("categoryId", getArguments().getString("cateroryId"));
        }
        // pageNum goes up as soon as the request is sent, without waiting for the response. A
        // failed page is therefore skipped, not retried.
        getShopCategoryProducts.execute(this, params, null);
        pageNum++;
    }

    AbstractRequest getShopCategoryProducts = new AbstractRequest("/j/LS/site/shop/cli_GetSellableItems") {
        @Override
        public void onResponse(Document response) {
            // A result of 0 means success. Any other code shows an error message.
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescription = response.getDocumentElement().getAttribute("resultDescr");
            if (result == 0) {
                NodeList nodeList = response.getElementsByTagName("item");
                // A short page is the last one.
                last = nodeList.getLength() < 10;
                int sizeBefore = shopArrayList.size();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);
                    ShopList shopList = new ShopList(element);
                    // Only visible items with a quantity above zero are kept, so a full page of 10
                    // can add fewer rows, or none.
                    if (shopList.getIsVisible() && shopList.getItemQuantity() > 0) {
                        shopArrayList.add(shopList);
                    }
                }

                // A page that adds no rows cannot be followed by scrolling, so the next page is
                // requested directly.
                if (shopArrayList.size() == sizeBefore && !last) {
                    getShopProducts();
                }

                // The empty state is shown only when no item has been kept across all pages, once
                // the last page has loaded.
                if(shopArrayList.size() > 0 || !last){
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }else{
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyImageView.setImageResource(R.drawable.icon_notification_empty_list);
                    emptyTextView.setText("Категория товаров пуста");
                }
                shopRecyclerViewAdapter.notifyDataSetChanged();
            } else {
                // Known result codes use the local error text; any other code uses the server's
                // resultDescr.
                String errorMessage = Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescription;
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
            // Code -20 logs the user out after the toast has been shown.
            if (result == -20) {
                Utilities.logOut(getActivity());
            }
        }
    };
}
