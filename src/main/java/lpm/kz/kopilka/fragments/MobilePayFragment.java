/*
 * Lets a signed-in user pay a mobile phone number from a card's bonuses. On first view creation it
 * loads the visible operators and the usable cards into two spinners, and it keeps a commission
 * estimate in step with the chosen operator and the typed sum. The Next button checks the phone
 * length, the minimum sum and that sum plus commission fits the card's bonuses, then sends a
 * transaction request. That request's reply supplies a challenge and a payment session, which feed
 * a commit request carrying the same request time. A successful commit swaps in the banners list
 * and refreshes the balance shown by the main activity.
 */
package lpm.kz.kopilka.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.CardsSpinnerAdapter;
import lpm.kz.kopilka.adapters.OperatorsSpinnerAdapter;
import lpm.kz.kopilka.objects.Card;
import lpm.kz.kopilka.objects.Operator;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Server calls are held as AbstractRequest fields, each created with an endpoint path and
 * overriding onResponse, and some onError, to update this fragment's views.
 */
public class MobilePayFragment extends KFragment {
    /**
     * The inflated layout, kept so that later calls to onCreateView return it as is instead of
     * inflating again.
     */
    private View view;

    private DB db;

    private EditText editTextPhone;
    private EditText editTextSum;
    private Spinner spinnerOperators;
    private Spinner spinnerCards;
    private ImageView imageViewOperators;
    private Button buttonNext;
    private TextView textViewComission;

    /**
     * Progress indicator built around the layout's progress area and handed to every request this
     * fragment runs.
     */
    private lpm.kz.kopilka.utilities.Progress progressLayout;

    /**
     * Filled from the operators response with visible operators only; it backs the operator
     * spinner, and its size gates commission updates while typing.
     */
    ArrayList<Operator> operatorsList;
    /**
     * Filled from the cards response with cards that are neither hidden nor blocked; it backs the
     * card spinner.
     */
    ArrayList<Card> cardsList;
    /**
     * Session cookie read from preferences and sent as sessionId; getBalance reads it again before
     * each balance request.
     */
    private String session;
    /**
     * Request time built when Next is pressed and reused by the commit request, so both payment
     * steps carry the same string.
     */
    private String formattedDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Setup runs only on the first call. When the fragment's view is requested again, the
        // cached view comes back with its listeners already attached and no new requests are sent.
        if (view == null) {
            db = DB.getInstance(getActivity());
            view = inflater.inflate(R.layout.fragment_mobile_pay, container, false);
            progressLayout = new lpm.kz.kopilka.utilities.Progress(
                    view.findViewById(R.id.linearLayoutProgress), getActivity());

            session = Preferences.getString("cookie", "", getActivity());
            // Records an analytics event once per setup to mark that a new payment was opened.
            MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("MobilePay")
                    .setAction("NewPayment")
                    .build());
            spinnerOperators = (Spinner) view.findViewById(R.id.spinnerOperators);
            spinnerCards = (Spinner) view.findViewById(R.id.spinnerCards);
            imageViewOperators = (ImageView) view.findViewById(R.id.imageViewOperator);
            editTextPhone = (EditText) view.findViewById(R.id.editTextPhone);
            editTextSum = (EditText) view.findViewById(R.id.editTextSum);
            textViewComission = (TextView) view.findViewById(R.id.textViewComission);
            buttonNext = (Button) view.findViewById(R.id.buttonNext);

            // Shows the operator's logo and recomputes the commission when another operator is
            // picked; the sum watcher below runs the same formula.
            spinnerOperators.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final Operator operator = (Operator) spinnerOperators.getItemAtPosition(position);
                    // The logo address is built from the services base, a fixed path, the operator
                    // id and a .png suffix.
                    Utilities.displayImage(getActivity(), Utilities.CURRENT_SERVICES + "/images/mobile_payment/" + operator.getId() + ".png", imageViewOperators);
                    if (editTextSum.length() > 0) {
                        try {
                            // Commission is sum / 100 * percent, and the cap from getMaxComission
                            // is compared against 100 * commission. For a sum of 500 at 2% the
                            // commission is 10, compared as 1000; with a cap of 500 the label
                            // shows 500 / 100, that is 5 тг.
                            float comission = (Float.parseFloat(editTextSum.getText().toString()) / (float) 100) * operator.getComissionPercent();
                            if (100 * comission <= operator.getMaxComission()) {
                                // The "##.#" pattern keeps at most one decimal place, so 12.34 is
                                // shown as 12.3 тг.
                                textViewComission.setText(new DecimalFormat("##.#").format(comission) + " тг");
                            } else {
                                textViewComission.setText(operator.getMaxComission() / 100 + " тг");
                            }
                        } catch (Exception e) {
                            textViewComission.setText(operator.getComissionPercent() + "%");
                        }
                    } else {
                        // With no sum entered, the label shows the rate instead of an amount.
                        textViewComission.setText(operator.getComissionPercent() + "%");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            operatorsList = new ArrayList<>();
            HashMap<String, Object> params = new HashMap<String, Object>();

            // Operators are fetched with no parameters; the response fills operatorsList and sets
            // the spinner adapter.
            getOperatorsRequest.execute(this, params, progressLayout);

            cardsList = new ArrayList<>();
            // The same map is emptied and given only the session id for the cards request.
            params.clear();
            params.put("sessionId", session);

            getCardsRequest.execute(this, params, progressLayout);

            editTextSum.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Before the operators response arrives, or when it held no visible operator,
                    // there is no selected operator to read, so typing only changes the sum.
                    if (operatorsList.size() > 0) {
                        Operator operator = (Operator) spinnerOperators.getSelectedItem();
                        try {
                            // Same calculation, cap and fallback as in the operator listener
                            // above.
                            float comission = (Float.parseFloat(editTextSum.getText().toString()) / (float) 100) * operator.getComissionPercent();
                            if (100 * comission <= operator.getMaxComission()) {
                                textViewComission.setText(new DecimalFormat("##.#").format(comission) + " тг");
                            } else {
                                textViewComission.setText(operator.getMaxComission() / 100 + " тг");
                            }
                        } catch (Exception e) {
                            textViewComission.setText(operator.getComissionPercent() + "%");
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception here ends in the generic error toast. Examples are a sum that
                    // is empty, non-numeric or too large for an int, or a missing card selection
                    // once the phone and sum checks pass.
                    try {
                        Card card = (Card) spinnerCards.getSelectedItem();
                        Operator operator = (Operator) spinnerOperators.getSelectedItem();
                        // The sum must be a whole number; a decimal sum makes parseInt throw and
                        // lands in the outer catch.
                        int sum = Integer.parseInt(editTextSum.getText().toString());

                        double sum1F = (double) sum;
                        // The commission is capped at the operator's maximum
                        double commission = (double) sum1F / (double) 100 * operator.getComissionPercent();
                        // For example, a sum of 1000 at 3% gives 30, which is compared as 3000
                        // against the cap; if it is above the cap, the cap divided by 100 replaces
                        // the commission.
                        if (100 * commission > operator.getMaxComission()) {
                            commission = operator.getMaxComission() / 100;
                        }

                        // The phone must be exactly ten characters; any other length shakes the
                        // field and shows the wrong-number toast.
                        if (editTextPhone.getText().length() != 10) {
                            YoYo.with(Techniques.Shake)
                                    .duration(800)
                                    .delay(200)
                                    .playOn(editTextPhone);
                            Toast.makeText(getActivity(), getResources().getString(R.string.registration_wrong_phone_number), Toast.LENGTH_LONG).show();
                        } else if (Integer.parseInt(editTextSum.getText().toString()) < 100) {
                            YoYo.with(Techniques.Shake)
                                    .duration(800)
                                    .delay(200)
                                    .playOn(editTextSum);
                            Toast.makeText(getActivity(), getResources().getString(R.string.registration_wrong_sum_number), Toast.LENGTH_LONG).show();
                        } else if ((sum1F + commission) > card.getBonuses()) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.fragment_mobile_pay_need_more_bonuses), Toast.LENGTH_LONG).show();

                        } else {
                            try {
                                // This dialog stays up until the transaction request answers or
                                // fails, and both paths hide it.
                                Utilities.showProgressDialog(getContext(), "Запрос на списание...");
                                int cardId = card.getId();
                                int operatorId = operator.getId();

                                // The request time is built from the device clock's local fields
                                // as year-month-day hour:minute:second.
                                Calendar cal = Calendar.getInstance();

                                formattedDate = "";
                                formattedDate += cal.get(Calendar.YEAR) + "-";
                                // Calendar.MONTH is zero-based, hence the + 1; no field is
                                // zero-padded, so minute 3 appears as "3".
                                formattedDate += (cal.get(Calendar.MONTH) + 1) + "-";
                                formattedDate += cal.get(Calendar.DAY_OF_MONTH) + " ";

                                formattedDate += cal.get(Calendar.HOUR_OF_DAY) + ":";
                                formattedDate += cal.get(Calendar.MINUTE) + ":";
                                formattedDate += cal.get(Calendar.SECOND);

                                // Blocks a second payment request while this one is in flight; a
                                // response or an error re-enables it.
                                buttonNext.setEnabled(false);
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("sessionId", session);
                                params.put("operatorId", String.valueOf(operatorId));
                                // The amount goes out as sum * 100, so 500 entered is sent as
                                // "50000".
                                params.put("amount", String.valueOf(sum * 100));
                                params.put("cellPhone", editTextPhone.getText().toString());
                                params.put("cardId", String.valueOf(cardId));
                                params.put("deviceId", Utilities.getDeviceId(getActivity()));
                                params.put("requestTime", formattedDate);

                                // Unlike the other requests, this one is given the activity rather
                                // than the fragment.
                                cyberplatTransactionRequest.execute(getActivity(), params, progressLayout);

                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.common_something_went_wrong_toast), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.common_something_went_wrong_toast), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        return view;
    }

    /**
     * Loads payment operators. The response's root element carries a numeric result and a
     * description, and 0 means success.
     */
    AbstractRequest getOperatorsRequest = new AbstractRequest("/j/LS/site/shop/cli_GetCyberplatOperators") {

        @Override
        public void onResponse(Document response) {
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");

            if (result == 0) {
                // Cleared first so that a repeated response replaces the list instead of appending
                // to it.
                operatorsList.clear();
                NodeList operators = response.getElementsByTagName("Operator");
                for (int i = 0; i < operators.getLength(); i++) {
                    Element element = (Element) (operators.item(i));
                    Operator operator = new Operator(element);

                    // Every Operator element is parsed, but only visible ones enter the list and
                    // the spinner.
                    if (operator.getIsVisible()) {
                        operatorsList.add(operator);
                    }

                }
                OperatorsSpinnerAdapter adapter = new OperatorsSpinnerAdapter(getActivity(), operatorsList);
                spinnerOperators.setAdapter(adapter);

            } else {
                String toastText;

                // Known result codes map to local messages; any other code shows the server's own
                // description.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    toastText = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                } else {
                    toastText = resultDescr;
                }
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
                // Result -20 also logs the user out after the toast.
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };

    /**
     * Loads the user's cards for the card spinner, using the stored session id.
     */
    AbstractRequest getCardsRequest = new AbstractRequest("/j/LS/site/profile/cli_GetCards") {

        @Override
        public void onResponse(Document response) {
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");

            if (result == 0) {
                cardsList.clear();
                NodeList cards = response.getElementsByTagName("card");
                for (int i = 0; i < cards.getLength(); i++) {
                    Element element = (Element) (cards.item(i));
                    Card card = new Card(element);

                    // Hidden cards and blocked cards are both left out.
                    if (!card.isHidden()) {
                        if (!card.isBlocked()) {
                            cardsList.add(card);
                        }
                    }

                }
                // With no usable card no adapter is set, so the card spinner has no selection, and
                // pressing Next reaches the catch in onClick once the phone and sum checks pass.
                if (cardsList.size() != 0) {
                    CardsSpinnerAdapter adapter = new CardsSpinnerAdapter(getActivity(), cardsList);
                    spinnerCards.setAdapter(adapter);
                }

            } else {
                String toastText;

                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    toastText = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                } else {
                    toastText = resultDescr;
                }
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };

    /**
     * First payment step: asks the server to prepare the transaction and returns the data the
     * commit needs.
     */
    AbstractRequest cyberplatTransactionRequest = new AbstractRequest("/j/LS/site/shop/cli_CyberplatTransactionRequest") {


        @Override
        public void onError(final Exception error) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonNext.setEnabled(true);
                    Utilities.hideProgressDialog(getContext());
                    Toast.makeText(getActivity(), R.string.common_something_went_wrong_toast, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onResponse(Document response) {
            // Next is re-enabled and the dialog hidden before the result is checked, so the button
            // is usable again whether this step succeeded or not; a new dialog is shown below for
            // the commit.
            buttonNext.setEnabled(true);
            Utilities.hideProgressDialog(getContext());

            Element rootNode = response.getDocumentElement();
            int result = Integer.parseInt(rootNode.getAttribute("result"));
            String resultDescr = rootNode.getAttribute("resultDescr");

            if (result == 0) {
                // Reads reqChallenge and cyberSession from the first response element; both are
                // passed unchanged to the commit.
                Element contentElement = (Element) response.getElementsByTagName("response").item(0);

                String reqChallange = contentElement.getElementsByTagName("reqChallenge").item(0).getTextContent();
                String cyberSession = contentElement.getElementsByTagName("cyberSession").item(0).getTextContent();

                Utilities.showProgressDialog(getContext(), "Завершение операции...");
                Utilities.hideKeyBoard(getActivity());
                HashMap<String, Object> params = new HashMap<>();

                // The session id is read again from preferences here rather than taken from the
                // session field.
                params.put("sessionId", Preferences.getString("cookie", "", getActivity()));
                params.put("reqChallenge", reqChallange);
                params.put("cyberSession", cyberSession);
                params.put("deviceId", Utilities.getDeviceId(getActivity()));
                // Same time string that was built when Next was pressed.
                params.put("requestTime", formattedDate);

                transactionCommit.execute(MobilePayFragment.this, params, progressLayout);

            } else {
                // Unlike the other handlers, a failure here shows the server's description
                // directly, without the local error-code lookup.
                Toast.makeText(getActivity(), resultDescr, Toast.LENGTH_LONG).show();
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };

    /**
     * Second payment step: confirms the transaction prepared by the request above.
     */
    AbstractRequest transactionCommit = new AbstractRequest("/j/LS/site/shop/cli_CyberplatTransactionCommit") {

        @Override
        public void onError(Exception e) {
            // The base handler runs first; then, if the fragment is still attached, the dialog is
            // hidden and the error toast is shown on the UI thread.
            super.onError(e);
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utilities.hideProgressDialog(getContext());
                    Toast.makeText(getActivity(), R.string.common_something_went_wrong_toast, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onResponse(Document response) {
            Utilities.hideProgressDialog(getContext());

            Element rootNode = response.getDocumentElement();
            int result = Integer.parseInt(rootNode.getAttribute("result"));
            String resultDescr = rootNode.getAttribute("resultDescr");

            if (result == 0) {
                // On success the screen is replaced by the banners list, then the balance is
                // refreshed and an analytics success event is sent.
                getFragmentManager().beginTransaction().replace(R.id.frameLayout, new BannersListFragment()).commit();
                Toast.makeText(getActivity(), "Оплата прошла успешно!", Toast.LENGTH_LONG).show();
                getBalance();
                MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("MobilePay")
                        .setAction("Success")
                        .build());
            } else {
                // A failure shows the mapped or server message; unlike the other handlers, no
                // result code triggers a logout here.
                String toastText;

                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    toastText = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                } else {
                    toastText = resultDescr;
                }
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Refreshes the balance shown by the main activity when the device is online; otherwise it
     * posts a no-connection toast to the UI thread.
     */
    public void getBalance() {
        if (Utilities.isOnline(getActivity())) {
            HashMap<String, Object> params = new HashMap<>();
            // The session is re-read from preferences, which also updates the field checked in the
            // balance response.
            session = Preferences.getString("cookie", "", getActivity());
            params.put("sessionId", session);

            try {
                // The device manufacturer and model go along with the session id.
                params.put("deviceManufacturer", Build.MANUFACTURER);
                params.put("deviceModel", Build.MODEL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getBalanceRequest.resetAttempts();
            getBalanceRequest.execute(this, params, progressLayout);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.common_error_no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Calls the same cards endpoint as getCardsRequest, but reads the XML directly to total the
     * bonuses.
     */
    AbstractRequest getBalanceRequest = new AbstractRequest("/j/LS/site/profile/cli_GetCards") {

        @Override
        public void onResponse(Document response) {
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");
            if (result == 0) {
                Map<String, String> balances = new HashMap<>();
                NodeList cards = response.getElementsByTagName("card");
                for (int i = 0; i < cards.getLength(); i++) {
                    Element element = (Element) (cards.item(i));
                    // getElementsByTagName searches all descendants, so this takes the first
                    // blocked element in document order under the card; the card is skipped only
                    // when that text is "true" in any letter case.
                    String blocked = element.getElementsByTagName("blocked").item(0).getTextContent();
                    if (Boolean.parseBoolean(blocked) == false) {
                        NodeList cardAccounts = element.getElementsByTagName("cardAccount");
                        for (int j = 0; j < cardAccounts.getLength(); j++) {
                            // The element variable is reused for each account; the account list
                            // was already taken from the card, so the loop still walks every
                            // account.
                            element = (Element) (cardAccounts.item(j));
                            String accountId = element.getElementsByTagName("cardaccounttypeid").item(0).getTextContent();
                            blocked = element.getElementsByTagName("blocked").item(0).getTextContent();
                            // Only accounts of type "1" whose blocked text is exactly "false"
                            // count. Their bonuses are stored under the account id, so a repeated
                            // id is counted once, with its last value.
                            if (accountId.equals("1") && blocked.equals("false")) {
                                balances.put(element.getElementsByTagName("id").item(0).getTextContent(), element.getElementsByTagName("bonuses").item(0).getTextContent());
                            }
                        }
                    }
                }
                // The stored bonus strings are converted with Utilities.getDouble and added up
                // across the map.
                double bonuses = 0;
                for (Map.Entry<String, String> bonusesSet : balances.entrySet()) {
                    bonuses += Utilities.getDouble(bonusesSet.getValue());
                }
                // The main activity's balance label is updated and enabled only when the response
                // listed at least one card and a session is present; otherwise the shown balance
                // stays as it was.
                if (cards.getLength() > 0 && !session.equals("")) {
                    MainActivity.textViewBalance.setText(Utilities.getUIBonuses(bonuses));
                    MainActivity.linearLayoutBalance.setEnabled(true);
                }
            } else {
                // Error handling matches the other handlers, including the logout on -20.
                String toastText;

                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    toastText = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                } else {
                    toastText = resultDescr;
                }
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };
}
