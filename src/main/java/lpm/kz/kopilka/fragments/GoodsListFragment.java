/*
 * Shows a merchant's goods, loaded by a backend XML request, and opens web pages in an outside app
 * when the user taps an item or the footer button. onCreateView builds the view only once and
 * keeps it in view. It links arrayList to the list through the adapter and sends
 * getMerchantItemsRequest with the merchant id from the fragment arguments. The request's
 * callbacks either fill arrayList with parsed Goods and refresh the adapter, or show an error in
 * the empty view or a toast. The arguments must hold MERCHANT_ID and MERCHANT_URL.
 */
package lpm.kz.kopilka.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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
import lpm.kz.kopilka.adapters.GoodsListViewAdapter;
import lpm.kz.kopilka.objects.Goods;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Common;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Progress;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GoodsListFragment extends KFragment {

    /**
     * Cached root view, so later onCreateView calls return it as it is, with no new inflation or
     * request.
     */
    private View view;
    /**
     * Backing list shared with the adapter; the response handler changes it in place and never
     * replaces it, so the adapter always sees the same object.
     */
    private ArrayList<Goods> arrayList;
    private GoodsListViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the page and starts loading; later calls reuse the already
        // loaded view.
        if (view == null) {
            MainActivity.textViewTitle.setText("Предложения");
            view = inflater.inflate(R.layout.fragment_goods_list, container, false);
            Progress progress = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());

            // Inflated with no parent because addFooterView attaches it to the list.
            View footer = inflater.inflate(R.layout.layout_goods_listview_footer, null);

            View buttonOtherGoods = footer.findViewById(R.id.buttonOtherGoods);
            buttonOtherGoods.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Only the case where no app can handle the VIEW intent is caught and
                        // reported with a toast.
                        String url = getArguments().getString("MERCHANT_URL");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Ошибка при переходе на веб-сайт", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            arrayList = new ArrayList<>();
            adapter = new GoodsListViewAdapter(getActivity(), arrayList);

            ListView listView = (ListView) view.findViewById(R.id.listView);
            // The footer is added before setAdapter, the order older ListView versions require.
            listView.addFooterView(footer);
            listView.setEmptyView(view.findViewById(R.id.emptyView));
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                     // The footer counts as a list row, so tapping it outside its button gives a
                     // position equal to arrayList.size(); get then throws, and the outer catch
                     // only logs it.
                     try{
                         try {
                             // Positions map straight onto arrayList because the list has no
                             // header views.
                             Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arrayList.get(position).getLink().toString()));
                             startActivity(intent);
                         } catch (ActivityNotFoundException e) {
                             if (getActivity() != null) {
                                 Toast.makeText(getActivity(), "Ошибка при переходе на веб-сайт", Toast.LENGTH_SHORT).show();
                             }
                         }
                     }catch (Exception e){
                         e.printStackTrace();
                     }
                }
            });
            listView.setSelector(R.drawable.selector_list_view_layout);

            HashMap<String, Object> variables = new HashMap<>();
            variables.put("merchantId", String.valueOf(getArguments().getInt("MERCHANT_ID")));
            variables.put("shortVersion", "false");

            getMerchantItemsRequest.execute(this, variables, progress);
        }

        return view;
    }

    /**
     * Built with the fragment, so its callbacks reach this fragment's view, arrayList and adapter;
     * the path is the backend endpoint it calls.
     */
    AbstractRequest getMerchantItemsRequest = new AbstractRequest("/j/LS/site/common/cli_GetMerchantItems") {

        @Override
        public void onError(final Exception e) {
            super.onError(e);

            // The reply may come after the fragment is detached, and then there is nothing to
            // update.
            if (getActivity() == null) {
                return;
            }

            // The empty view's icon and text are switched to the failure message, so an empty list
            // shows an error instead of its default content.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView imageViewEmptyList = (ImageView) view.findViewById(R.id.emptyViewImage);
                    imageViewEmptyList.setImageResource(R.drawable.icon_something_went_wrong);
                    TextView textViewEmptyList = (TextView) view.findViewById(R.id.emptyViewText);
                    textViewEmptyList.setText(R.string.common_something_went_wrong_list);
                }
            });
        }

        @Override
        public void onResponse(Document doc) {
            //Check if successful or not
            int result = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String resultDescr = doc.getDocumentElement().getAttribute("resultDescr");

            // The result attribute parsed above must be numeric, or Integer.parseInt throws before
            // this check; 0 is success and any other value ends in the error toast.
            if (result == 0) {
                // Successful case
                ArrayList<Goods> goodsArrayList = new ArrayList<>();

                // getElementsByTagName searches the whole document at any depth and returns
                // elements in document order, so each item element becomes one Goods.
                NodeList nodeListItems = doc.getElementsByTagName("item");
                for (int i = 0; i < nodeListItems.getLength(); i++) {
                    Element elItem = (Element) nodeListItems.item(i);

                    Goods goods = new Goods(elItem);
                    goodsArrayList.add(goods);
                }
                Common.initCache();

                // Content is replaced rather than appended, so a repeated response leaves no
                // duplicates.
                arrayList.clear();
                arrayList.addAll(goodsArrayList);
                adapter.notifyDataSetChanged();

                // The snackbar needs a view to attach to; when the fragment's view is gone it is
                // skipped. The empty action listener only gives the indefinite snackbar an OK
                // button, which dismisses it.
                if (getView() != null) {
                Snackbar snack = Snackbar.make(getView(), "Подробнее о стоимости предложений смотрите на сайте партнёра", Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
                // snackbar_text is the design library's message view, reached here to recolour the
                // text.
                final TextView snackText = (TextView) snack.getView().findViewById(R.id.snackbar_text);
                snackText.setTextColor(Color.YELLOW);
                snack.show();
                }

                // Size 0 means the reply had no item elements, so the empty view shows the
                // empty-list icon and text instead of the error ones.
                if (arrayList != null && arrayList.size() == 0) {
                    ImageView imageViewEmptyList = (ImageView) view.findViewById(R.id.emptyViewImage);
                    imageViewEmptyList.setImageResource(R.drawable.icon_notification_empty_list);
                    TextView textViewEmptyList = (TextView) view.findViewById(R.id.emptyViewText);
                    textViewEmptyList.setText("Список товаров пуст");
                }

            } else {
                // Some error occurred
                String errorDescr;

                // Codes known to Errors get their local message; any other code shows the server's
                // own resultDescr.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    errorDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                } else {
                    errorDescr = resultDescr;
                }

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), errorDescr, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

}
