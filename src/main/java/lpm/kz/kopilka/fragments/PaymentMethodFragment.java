/*
 * Lets the user pay for a shop item from a card's bonus balance, or open a separate payment
 * screen. onCreateView shows a loading overlay and requests the cards. The response fills
 * arrayCardsList with visible, unblocked cards whose default-type, unblocked account holds at
 * least the "totalSum" argument. It also shows the largest such account balance and arms the
 * payment row's click handler. A tap buys at once when one card qualifies, opens a picker when
 * several do, and shows a message when none do. buyProduct sends the "itemId" and "itemQuantity"
 * arguments with the chosen card id and, on success, replaces the screen with
 * PurchaseIssuedFragment.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.CardsSpinnerAdapter;
import lpm.kz.kopilka.objects.Card;
import lpm.kz.kopilka.objects.CardAccount;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;


/**
 * Фрагмент со способами оплаты
 */

public class PaymentMethodFragment extends Fragment {
    /**
     * Payment row; it gets its click handler only after a successful cards response and is
     * disabled while a tap is handled.
     */
    private LinearLayout linearLayout;
    private TextView kopilkaPaymentTextView;
    private TextView cardsBonusTextView;
    /**
     * Shown while the cards load and while a purchase runs; the purchase error branches and
     * onDestroy hide it again.
     */
    private LinearLayout loadingOverlay;
    private TextView loadingTextView;
    private TextView justTextView;
    /**
     * Created in onCreateView and cleared before each cards response refills it; the click handler
     * reads it at tap time.
     */
    private ArrayList<Card> arrayCardsList;

    public PaymentMethodFragment() {
    }

    /**
     * Requests the client's cards; the root "result" attribute picks success or error handling.
     */
    AbstractRequest getCardsList = new AbstractRequest("/j/LS/site/profile/cli_GetCards") {

        @Override
        public void onResponse(Document dom) {

            int result = Integer.parseInt(dom.getDocumentElement().getAttribute("result"));
            String resultDescr = dom.getDocumentElement().getAttribute("resultDescr");

                    if (result == 0) {

                        loadingOverlay.setVisibility(View.GONE);

                        arrayCardsList.clear();
                        Map<String, String> cardAccountsMap = new HashMap<>();
                        double usable = 0;

                        NodeList nodesList = dom.getElementsByTagName("card");

                        for (int i = 0; i < nodesList.getLength(); i++) {

                            Element nodeList_i = (Element) nodesList.item(i);
                            Card card = new Card(nodeList_i);

                            // Hidden and blocked cards are skipped; only default-type, unblocked
                            // accounts are looked at.
                            if(!card.isHidden() && !card.isBlocked()) {
                                for (CardAccount cardAccount : card.getCardAccountList()) {
                                    if (cardAccount.getCardAccountTypeId() == CardAccount.DEFAULT_CARD_ACCOUNT_TYPE && !cardAccount.isBlocked()) {
                                        cardAccountsMap.put(String.valueOf(cardAccount.getId()), String.valueOf(cardAccount.getBonuses()));
                                        // usable becomes the largest qualifying balance, whether
                                        // or not it covers the price. With accounts of 500 and 80
                                        // and a totalSum of 100, the label shows 500 and only the
                                        // first card is listed.
                                        if(usable < cardAccount.getBonuses()) {
                                            usable = cardAccount.getBonuses();
                                        }

                                        // Bundle.getDouble returns 0.0 when "totalSum" is absent,
                                        // so then every qualifying account passes.
                                        if(cardAccount.getBonuses() >= getArguments().getDouble("totalSum")) {
                                            arrayCardsList.add(card);
                                        }
                                    }
                                }
                            }
                        }

                        kopilkaPaymentTextView.setText("Kopilka:");
                        cardsBonusTextView.setText(Utilities.getUIBonuses(usable));




                        // Puts unblocked cards before blocked ones; Collections.sort is stable, so
                        // cards that compare equal keep their response order.
                        Collections.sort(arrayCardsList, new Comparator<Card>() {
                            @Override
                            public int compare(Card card1, Card card2) {
                                if (card1.isBlocked() && !card2.isBlocked()) {
                                    return 1;
                                }
                                if (!card1.isBlocked() && card2.isBlocked()) {
                                    return -1;
                                }
                                return 0;
                            }
                        });

                        linearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Disabling the row blocks repeat taps; it is enabled again only
                                // when no card qualifies or when the picker is cancelled.
                                linearLayout.setEnabled(false);
                                if(arrayCardsList.size() < 1)
                                {
                                    linearLayout.setEnabled(true);
                                    Toast.makeText(getContext(), "На данный момент у Вас еще нет карты Копилка, либо на карте недостаточно средств", Toast.LENGTH_LONG).show();
                                }
                                else if(arrayCardsList.size() > 1)
                                {
                                    createCardChoiseDialog(arrayCardsList);
                                }
                                else
                                {
                                    // With exactly one qualifying card the purchase starts without
                                    // a dialog.
                                    int cardId = arrayCardsList.get(0).getId();
                                    buyProduct(cardId);
                                }
                            }
                        });



                    } else {

                        // Если сессия невалидная - разлогиниваем пользователя
                        if (result == -20) {
                            // An invalid session logs out without a toast; any other code shows
                            // the Errors text if known, else the server's resultDescr.
                            Utilities.logOut(getActivity());
                        } else {
                            if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                                resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                            }
                            Toast.makeText(getActivity(), resultDescr, Toast.LENGTH_LONG).show();
                        }
                    }

        }

        @Override
        public void onError(Exception exc) {

            super.onError(exc);
        }
    };

    /**
     * Sends the purchase; each non-zero result hides the overlay, clears its text and then tells
     * the user or logs out.
     */
    AbstractRequest getBuyProduct = new AbstractRequest("/j/LS/site/shop/cli_BuyPosession") {

        @Override
        public void onResponse(Document dom) {

            int result = Integer.parseInt(dom.getDocumentElement().getAttribute("result"));
            String resultDescr = dom.getDocumentElement().getAttribute("resultDescr");

                    if (result == 0) {

                        // Added to the back stack. commitAllowingStateLoss lets the switch go
                        // through even after the activity state has been saved, at the risk of
                        // losing it on restore.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .addToBackStack(null)
                                .replace(R.id.frameLayout, new PurchaseIssuedFragment())
                                .commitAllowingStateLoss();

                    }
                    else if(result == -19) {
                        // -19, -50 and -17 get fixed messages for a blocked card, a blocked card
                        // account and too few funds.
                        loadingOverlay.setVisibility(View.GONE);
                        loadingTextView.setText("");
                        Toast.makeText(getActivity(), "Карта заблокирована", Toast.LENGTH_LONG).show();
                    }
                    else if(result == -50) {
                        loadingOverlay.setVisibility(View.GONE);
                        loadingTextView.setText("");
                        Toast.makeText(getActivity(), "Карточный счет заблокирован", Toast.LENGTH_LONG).show();
                    }
                    else if(result == -17) {
                        loadingOverlay.setVisibility(View.GONE);
                        loadingTextView.setText("");
                        Toast.makeText(getActivity(), "Не хватает средств на карте", Toast.LENGTH_LONG).show();
                    }
                    else {

                        // Если сессия невалидная - разлогиниваем пользователя
                        if (result == -20) {
                            loadingOverlay.setVisibility(View.GONE);
                            loadingTextView.setText("");
                            Utilities.logOut(getActivity());
                        } else {
                            loadingOverlay.setVisibility(View.GONE);
                            loadingTextView.setText("");
                            if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                                resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                            }
                            Toast.makeText(getActivity(), resultDescr, Toast.LENGTH_LONG).show();
                        }
                    }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fresh list is made on every view creation, before the request whose response fills it.
        arrayCardsList = new ArrayList<>();
        View view = inflater.inflate(R.layout.fragment_payment_method, container, false);
        linearLayout = (LinearLayout) view.findViewById(R.id.linear);
        kopilkaPaymentTextView = (TextView) view.findViewById(R.id.kopilkaPaymentTextView);
        cardsBonusTextView = (TextView) view.findViewById(R.id.cardBonuses);
        loadingOverlay = (LinearLayout) view.findViewById(R.id.loadingOverlay);
        loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
        justTextView = (TextView) view.findViewById(R.id.justTextView);

        justTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens QiwiPaymentFragment in the same frame; adding it to the back stack lets
                // Back return here.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.frameLayout, new QiwiPaymentFragment())
                        .commit();
            }
        });

        // This overlay is the only loading indicator here, since null is passed where a Progress
        // would go.
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingTextView.setText("Загрузка способов оплаты...");

        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionId", Preferences.getString("cookie", "", getActivity()));

        // The response callback fills the list and arms the payment row.
        getCardsList.execute(this, params, null);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume; onDestroy clears the flag and restores the title.
        MainActivity.isMinorPageOpened = true;
        MainActivity.textViewTitle.setText("Оплата");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check covers a destroy that comes before any view was created.
        if(loadingOverlay != null) {
            loadingOverlay.setVisibility(View.GONE);
        }
        MainActivity.isMinorPageOpened = false;
        MainActivity.textViewTitle.setText("Smart Shopping");
    }

    /**
     * Диалог выбора карты для оплаты
     */
    private void createCardChoiseDialog(final ArrayList<Card> cards) {
        // Builds a borderless list of the qualifying cards, shown as the dialog's custom view.
        ListView listView = new ListView(getActivity());
        listView.setId(R.id.listView);
        listView.setDividerHeight(0);
        CardsSpinnerAdapter adapter = new CardsSpinnerAdapter(getActivity(), cards);
        listView.setClickable(true);
        listView.setAdapter(adapter);

        // autoDismiss(false) keeps buttons from closing the dialog, so the negative callback
        // dismisses it itself and re-enables the payment row.
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("Выберите карту")
                .customView(listView, false)
                .negativeText(R.string.dialog_negative)
                .autoDismiss(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                        linearLayout.setEnabled(true);
                        materialDialog.dismiss();
                    }
                })
                .build();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Buys with the card at the tapped position; the row stays disabled while the
                // purchase runs.
                buyProduct(cards.get(position).getId());
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void buyProduct(int cardId) {
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingTextView.setText("Выполняется покупка...");

        HashMap<String, Object> itemList = new HashMap<>();
        // itemList maps the item id to its quantity, for example {"42": 2}; cardId is sent as an
        // int.
        itemList.put(getArguments().getString("itemId"), getArguments().getInt("itemQuantity"));

        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionId", Preferences.getString("cookie", "", getActivity()));
        params.put("cardId", cardId);
        params.put("itemList", itemList);

        getBuyProduct.execute(this, params, null);
    }

}
