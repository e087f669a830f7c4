/*
 * Asks for the four-character code sent for a mobile payment and commits the transaction once it
 * is entered. The arguments must carry phone, reqChallenge and cyberSession. The phone is shown
 * with a +7 prefix; the other two are sent with the stored session cookie and the typed code in
 * the commit request. On success, the screen is replaced by BannersListFragment without a
 * back-stack entry; otherwise an error toast appears.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.City;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Progress;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MobilePayConfirmationFragment extends KFragment {

    private DB db;
    private ArrayList<City> arrayListCities;
    private Progress progressLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        db = DB.getInstance(getActivity());
        arrayListCities = db.getAllCities();

        View view = inflater.inflate(R.layout.fragment_mobile_pay_confirmation, container, false);
        progressLayout = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());

        final TextView textViewContacts = (TextView) view.findViewById(R.id.textViewContacts);
        final EditText editTextActivationCode = (EditText) view.findViewById(R.id.editTextActivationCode);
        // The phone argument is shown after a +7 prefix.
        textViewContacts.setText("+7" + getArguments().getString("phone"));

        editTextActivationCode.requestFocus();
        editTextActivationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires each time the text becomes exactly four characters, so deleting a
                // character and typing another sends a new commit; shorter or longer input sends
                // nothing.
                if(s.length() == 4) {
                    Utilities.hideKeyBoard(getActivity());
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // The session id is the stored cookie, or empty when none is stored.
                    params.put("sessionId", Preferences.getString("cookie", "", getActivity()));
                    params.put("reqChallenge", getArguments().getString("reqChallenge"));
                    params.put("authorizeCode", s.toString());
                    params.put("cyberSession", getArguments().getString("cyberSession"));
                    transactionCommit.execute(MobilePayConfirmationFragment.this, params, progressLayout);
                }
            }
        });



        return view;
    }

    AbstractRequest transactionCommit = new AbstractRequest("/j/LS/site/shop/cli_CyberplatTransactionCommit") {
        @Override
        public void onError(Exception ex) {
            super.onError(ex);
            // If the fragment is detached, no toast is shown.
            if(getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    Toast.makeText(getActivity(), R.string.common_something_went_wrong_toast, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onResponse(Document document) {
            Element element = document.getDocumentElement();
            int result = Integer.parseInt(element.getAttribute("result"));
            String resultDescription = element.getAttribute("resultDescr");
            if(result == 0) {
                FragmentManager fragmentManager = getFragmentManager();
                Fragment fragment = new BannersListFragment();
                // The fragment is replaced without addToBackStack, so Back does not return to this
                // code-entry screen.
                fragmentManager.beginTransaction().replace(R.id.frameLayout, fragment).commit();
            }
            else {
                // A known result code shows a local message instead of resultDescr.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    resultDescription = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                }
                Toast.makeText(getActivity(), resultDescription, Toast.LENGTH_LONG).show();
            }
        }
    };
}
