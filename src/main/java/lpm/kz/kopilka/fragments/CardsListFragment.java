/*
 * Shows the signed-in client's cards in a list, lets them filter out blocked cards, register a new
 * card by its 16 digits, and open the operations of an unblocked card. A view is inflated once and
 * kept in a field, and then getCards sends the session to the card request. On success the request
 * rebuilds the full card list, sorts it, updates the balance and token widgets held in static
 * MainActivity fields, and calls showCards, which copies that list into the list the adapter
 * holds. Three floating buttons open and close a small menu through manageFABs. The add-card
 * dialog calls the bind request, which re-runs getCards when it succeeds.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.CardsListViewAdapter;
import lpm.kz.kopilka.objects.Card;
import lpm.kz.kopilka.objects.CardAccount;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Progress;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CardsListFragment extends KFragment {
    private CardsListViewAdapter adapter;
    /**
     * Every non-hidden card from the last successful response, blocked cards included; showCards
     * filters it into adapterList.
     */
    private ArrayList<Card> arrayList;
    /**
     * The exact list instance passed to the adapter, so it is only ever cleared and refilled,
     * never reassigned.
     */
    private ArrayList<Card> adapterList;
    private Progress progress;
    /**
     * Session cookie read once when the view is created; getCards sends this cached value.
     */
    private String session;
    /**
     * Inflated view kept across onCreateView calls so listeners and lists are set up only once.
     */
    private View view;
    private FloatingActionButton fab1;
    private FloatingActionButton fab2;

    /**
     * Loads the card list; the root element's result attribute is 0 on success, and any other code
     * is reported as an error.
     */
    AbstractRequest getCardsRequest = new AbstractRequest("/j/LS/site/profile/cli_GetCards") {
        @Override
        public void onError(Exception e) {
            // onError may run off the main thread, so view changes are posted to the UI thread,
            // and they are skipped once the fragment has no activity.
            super.onError(e);
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ImageView) view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_something_went_wrong);
                    ((TextView) view.findViewById(R.id.emptyViewText)).setText(R.string.common_something_went_wrong_list);
                }
            });
        }

        @Override
        public void onResponse(Document doc) {
            int result = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String resultDescr = doc.getDocumentElement().getAttribute("resultDescr");
            String errorString;
            if (result == 0) {
                // Only tokens whose tokenType is 1 are shown; if several match, the last one's
                // count stays in the drawer.
                final NodeList tokenNode = doc.getElementsByTagName("token");
                for (int i = 0; i < tokenNode.getLength(); i++) {
                    Element node = (Element) tokenNode.item(i);
                    int type = Integer.parseInt(node.getElementsByTagName("tokenType").item(0).getTextContent());
                    if (type == 1) {
                        MainActivity.textViewDrawerTokens.setText(node.getElementsByTagName("tokenCount").item(0).getTextContent());
                    }
                }
                // Cleared before parsing so that a repeat response replaces the list instead of
                // appending to it.
                arrayList.clear();
                Map<String, String> bonusesMap = new HashMap<>();
                NodeList nodeList = doc.getElementsByTagName("card");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element node = (Element) nodeList.item(i);

                    Card data = new Card(node);
                    // Hidden cards are kept out of the list, but they still add to the bonus total
                    // below when they are not blocked.
                    if(!data.isHidden()) {
                        arrayList.add(data);
                    }

                    // Only non-blocked default-type accounts on non-blocked cards count toward the
                    // total. They are keyed by account id, so an id that appears twice is counted
                    // once, with its last value.
                    if (!data.isBlocked()) {
                        for (CardAccount a : data.getCardAccountList()) {
                            if (a.getCardAccountTypeId() == CardAccount.DEFAULT_CARD_ACCOUNT_TYPE && !a.isBlocked()) {
                                bonusesMap.put(String.valueOf(a.getId()), String.valueOf(a.getBonuses()));
                            }
                        }
                    }

                }

                // Collections.sort is stable, so blocked cards move to the end while each group
                // keeps the server order: [A blocked, B, C blocked, D] becomes [B, D, A, C].
                Collections.sort(arrayList, new Comparator<Card>() {
                    @Override
                    public int compare(Card card, Card t1) {
                        if (card.isBlocked() && !t1.isBlocked()) {
                            return 1;
                        } else if (!card.isBlocked() && t1.isBlocked()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });

                showCards();

                // Bonuses are stored as strings and summed back as doubles: accounts with "150.5"
                // and "20" give 170.5.
                double totalBonuses = 0;
                for (Map.Entry<String, String> pair : bonusesMap.entrySet()) {
                    totalBonuses += Utilities.getDouble(pair.getValue());
                }
                // The balance is written only when the response had at least one card element,
                // counting hidden ones, and a session exists; the layout is made visible either
                // way.
                if (nodeList.getLength() > 0 && !session.equals("")) {
                    MainActivity.textViewBalance.setText(Utilities.getUIBonuses(totalBonuses));
                    MainActivity.linearLayoutBalance.setEnabled(true);
                    MainActivity.textViewDrawerBalance.setText(Utilities.getUIBonuses(totalBonuses));
                }
                MainActivity.linearLayoutBalance.setVisibility(View.VISIBLE);
                // Checks the unfiltered list, so the empty message changes only when the client
                // has no visible cards at all, not when the blocked-card filter empties the
                // adapter.
                if (arrayList != null && arrayList.size() == 0){
                    ((ImageView) view.findViewById(R.id.emptyViewImage)).setImageResource(R.drawable.icon_notification_empty_list);
                    ((TextView) view.findViewById(R.id.emptyViewText)).setText(R.string.common_empty_cards_list);
                }
            } else {
                // A locally known message for the result code takes precedence over the server's
                // resultDescr.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    errorString = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                } else {
                    errorString = resultDescr;
                }
                Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
                // Code -20 logs the user out after the message is shown.
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };

    /**
     * Binds a typed card number to the client; on success the card list is fetched again so that
     * the new card appears.
     */
    AbstractRequest bindCardToClient = new AbstractRequest("/j/LS/site/profile/cli_BindCardToClient") {
        @Override
        public void onError(Exception e) {
            super.onError(e);
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.fragment_cards_list_register_new_card_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onResponse(Document doc) {
            Element node = doc.getDocumentElement();
            int result = Integer.parseInt(node.getAttribute("result"));
            String resultDescr = node.getAttribute("resultDescr");

            if (result == 0) {
                getCards();
                Toast.makeText(getActivity(), R.string.fragment_cards_list_register_new_card_success, Toast.LENGTH_LONG).show();
            } else {
                String errorString;
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    errorString = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                } else {
                    errorString = resultDescr;
                }

                Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title and balance visibility are reset on every call, even when the cached view is
        // returned unchanged.
        MainActivity.textViewTitle.setText("Карты");
        MainActivity.linearLayoutBalance.setVisibility(View.GONE);
        // Setup below runs only on the first call; later calls reuse the same view, lists and
        // listeners.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_cards_list, container, false);
            progress = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());
            ListView listView = (ListView) view.findViewById(R.id.listView);
            listView.setEmptyView(view.findViewById(R.id.emptyView));

            arrayList = new ArrayList<>();
            adapterList = new ArrayList<>();
            adapter = new CardsListViewAdapter(getActivity(), adapterList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps on blocked cards do nothing. Otherwise the card id goes to
                    // OperationsListFragment as "cardId", and the fragment is replaced without a
                    // back stack entry.
                    if (!adapterList.get(position).isBlocked()) {
                        Fragment fragment = new OperationsListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("cardId", adapterList.get(position).getId());
                        fragment.setArguments(bundle);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.frameLayout, fragment)
                                .commit();
                    }
                }
            });
            listView.setAdapter(adapter);
            listView.setSelector(R.drawable.selector_list_view_layout);

            // An empty session is sent as is; the balance code above checks for it.
            session = Preferences.getString("cookie", "", getActivity());
            getCards();

            Tracker t = MainActivity.mTracker;
            t.setScreenName("MyCards");
            t.send(new HitBuilders.ScreenViewBuilder().build());

            fab1 = (FloatingActionButton) view.findViewById(R.id.fab_1);
            fab2 = (FloatingActionButton) view.findViewById(R.id.fab_2);
            fab1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the menu, since it is open when this button is tappable, and then
                    // opens the dialog.
                    manageFABs(fab1.getVisibility() == View.VISIBLE);
                    showAddNewCardDialog();
                }
            });

            // The icon shows the action a tap will take: eye when blocked cards are hidden,
            // eye_off when all cards are shown.
            if (Preferences.getBoolean("isCardsHidden", false, getActivity())) {
                fab2.setImageResource(R.drawable.eye);
            } else {
                fab2.setImageResource(R.drawable.eye_off);
            }

            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    manageFABs(fab1.getVisibility() == View.VISIBLE);
                    // Flips the stored filter flag and re-filters the cards already loaded,
                    // without a new request.
                    if (Preferences.getBoolean("isCardsHidden", false, getActivity())) {
                        Preferences.setBoolean("isCardsHidden", false, getActivity());
                        fab2.setImageResource(R.drawable.eye_off);
                        Toast.makeText(getContext(), "Отображены все карты", Toast.LENGTH_LONG).show();
                    } else {
                        Preferences.setBoolean("isCardsHidden", true, getActivity());
                        fab2.setImageResource(R.drawable.eye);
                        Toast.makeText(getContext(), "Неактивные карты скрыты", Toast.LENGTH_LONG).show();
                    }

                    showCards();
                }
            });

            view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    manageFABs(fab1.getVisibility() == View.VISIBLE);
                }
            });
        }
        return view;
    }

    /**
     * Each call starts a new request with the progress indicator; the response handler rebuilds
     * the list.
     */
    private void getCards() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionId", session);
        getCardsRequest.execute(this, params, progress);
    }

    /**
     * The argument is whether the two menu buttons are currently shown: false opens them, true
     * closes them.
     */
    public void manageFABs(boolean buttonsAreVisible) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        if (!buttonsAreVisible) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fab1.getLayoutParams();
            // Right margin is 16 dp plus 17% of the button width, which lines the smaller buttons
            // up under the main one.
            params.rightMargin = (int) (16 * scale) + (int) (fab1.getWidth() * 0.17);
            // Margins grow by height × 0.6 × density for fab1 and × 1.05 for fab2, so fab2 sits
            // above fab1. With height 112 px and density 2, fab1 rises 134 px and fab2 rises 235
            // px.
            params.bottomMargin += (int) (fab1.getHeight() * 0.6 * scale);
            // Starts below its new place and slides up to it over 300 ms.
            TranslateAnimation animation = new TranslateAnimation(0, 0, params.bottomMargin - 30 * scale, 0);
            animation.setDuration(300);
            fab1.setLayoutParams(params);
            fab1.setVisibility(View.VISIBLE);
            // Clears any closing animation still running before this one starts.
            fab1.clearAnimation();
            fab1.startAnimation(animation);
            fab1.setClickable(true);

            params = (FrameLayout.LayoutParams) fab2.getLayoutParams();
            params.rightMargin = (int) (16 * scale) + (int) (fab2.getWidth() * 0.17);
            params.bottomMargin += (int) (fab2.getHeight() * 1.05 * scale);
            animation = new TranslateAnimation(0, 0, params.bottomMargin - 30 * scale, 0);
            animation.setDuration(300);
            fab2.setLayoutParams(params);
            fab2.setVisibility(View.VISIBLE);
            fab2.clearAnimation();
            fab2.startAnimation(animation);
            fab2.setClickable(true);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fab1.getLayoutParams();
            // Subtracts the same truncated amounts that were added when opening, so the margins
            // return to their start values if the button heights have not changed.
            params.bottomMargin -= (int) (fab1.getHeight() * 0.6 * scale);
            final TranslateAnimation animation = new TranslateAnimation(0, 0, -(int) (fab1.getHeight() * 0.6 * scale), params.bottomMargin - 30 * scale);
            animation.setDuration(300);
            fab1.setLayoutParams(params);
            fab1.startAnimation(animation);
            // Made unclickable at once so the buttons can't be tapped while they slide away.
            fab1.setClickable(false);
            // Visibility is changed only after the animation's duration; hiding at once would cut
            // the slide short.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    fab1.setVisibility(View.INVISIBLE);
                }
            }, animation.getDuration());

            params = (FrameLayout.LayoutParams) fab2.getLayoutParams();
            params.bottomMargin -= (int) (fab2.getHeight() * 1.05 * scale);
            final TranslateAnimation animation2 = new TranslateAnimation(0, 0, -(int) (fab2.getHeight() * 1.05 * scale), params.bottomMargin - 30 * scale);
            animation2.setDuration(300);
            fab2.setLayoutParams(params);
            fab2.startAnimation(animation2);
            fab2.setClickable(false);
            h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    fab2.setVisibility(View.INVISIBLE);
                }
            }, animation2.getDuration());
        }

    }

    /**
     * Rebuilds the adapter's own list from arrayList. With the filter on, blocked cards are
     * dropped; hidden cards were already excluded during parsing.
     */
    private void showCards() {
        Boolean hideNotActiveCards = Preferences.getBoolean("isCardsHidden", false, getActivity());
        adapterList.clear();
        if (hideNotActiveCards) {
            for (Card c : arrayList) if (!c.isBlocked()) adapterList.add(c);
        } else {
            adapterList.addAll(arrayList);
        }
        adapter.notifyDataSetChanged();
    }

    private static boolean isValid(EditText editText) {
        // Accepts exactly four characters after trimming, so "123" and " 12 " both fail.
        return editText.getText().toString().trim().length() == 4;
    }


    private void showAddNewCardDialog() {
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_new_card, null);

        final List<EditText> editTextList = new ArrayList<>();
        final EditText editTextPart0 = (EditText) customView.findViewById(R.id.editTextPart0);
        final EditText editTextPart1 = (EditText) customView.findViewById(R.id.editTextPart1);
        final EditText editTextPart2 = (EditText) customView.findViewById(R.id.editTextPart2);
        final EditText editTextPart3 = (EditText) customView.findViewById(R.id.editTextPart3);
        editTextList.add(editTextPart0);
        editTextList.add(editTextPart1);
        editTextList.add(editTextPart2);
        editTextList.add(editTextPart3);
        // Links each field to its neighbours for automatic focus moves. The last field has no next
        // field, and the first field's previous field is itself.
        for (int k = 0; k < editTextList.size(); k++) {
            final EditText nextView = editTextList.size() > k + 1 ? editTextList.get(k + 1) : null;
            final EditText previousView = k > 0 ? editTextList.get(k - 1) : editTextList.get(k);
            editTextList.get(k).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // A full group of four moves focus forward, and clearing a field moves focus
                    // back, so the number can be typed or erased in one pass.
                    if (editable.length() == 4 && nextView != null) {
                        nextView.requestFocus();
                    } else if (editable.length() == 0 && previousView != null) {
                        previousView.requestFocus();
                    }
                }
            });
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.fragment_cards_list_register_new_card)
                .customView(customView, false)
                .positiveText(R.string.dialog_positive)
                .negativeText(R.string.dialog_negative)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // All four groups must pass, otherwise the dialog stays open with a short
                        // message. For example, groups 1234 5678 9012 3456 are sent as
                        // "1234567890123456".
                        if (isValid(editTextPart0) && isValid(editTextPart1) && isValid(editTextPart2) && isValid(editTextPart3)) {
                            String cardNumber = editTextPart0.getText().toString()
                                    + editTextPart1.getText().toString()
                                    + editTextPart2.getText().toString()
                                    + editTextPart3.getText().toString();
                            HashMap<String, Object> params = new HashMap<>();
                            // Unlike getCards, this reads the session from preferences at the time
                            // of the tap.
                            params.put("sessionId", Preferences.getString("cookie", "", getActivity()));
                            params.put("cardNum", cardNumber);
                            params.put("clientRegType", "1");
                            bindCardToClient.execute(getActivity(), params, progress);
                            dialog.dismiss();
                        } else {
                            Toast.makeText(getActivity(), R.string.wrong_card, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .autoDismiss(false)
                .show();
        // Puts the cursor in the first group as soon as the dialog opens.
        editTextPart0.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the balance until the refreshed response shows it again. The cards are
        // re-requested each time the fragment resumes.
        MainActivity.linearLayoutBalance.setVisibility(View.GONE);
        getCards();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The balance layout belongs to the activity, so it is hidden when this fragment leaves
        // the screen.
        MainActivity.linearLayoutBalance.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.linearLayoutBalance.setVisibility(View.GONE);
    }

}
