/*
 * Shows the user's token balances by type above a history of token operations, with an FAQ link
 * and a way to share an invite. The root view is inflated once and kept in view, so later
 * onCreateView calls return it without sending new requests. On first creation it shows a progress
 * dialog and adds a header with three counters and two controls above a ListView. It then sends
 * two independent requests: getTokensRequest fills the counters, and getClientTransactionsRequest
 * fills the list in reverse order and closes the dialog. Both send the stored session cookie, and
 * result -20 logs the user out.
 */
package lpm.kz.kopilka.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.TokensListViewAdapter;
import lpm.kz.kopilka.objects.Profile;
import lpm.kz.kopilka.objects.Token;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TokensFragment extends KFragment {

    private ListView listView;
    /**
     * This is the cached root view. Once it is set, returning to the fragment reuses the same
     * views and data instead of rebuilding them.
     */
    private View view;

    private Button buttonGetTokens;

    private TextView textViewGoldToken;
    private TextView textViewSilverToken;
    private TextView textViewCasualToken;
    private TokensListViewAdapter adapter;
    private LinearLayout layoutFAQ;
    /**
     * Set from the stored cookie in onCreateView and again in each getBalance call.
     */
    private String session;

    /**
     * The adapter displays this list. Each operations response clears it and fills it again.
     */
    private ArrayList<Token> arrayListTokens;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            MainActivity.textViewTitle.setText("Токены");
            view = inflater.inflate(R.layout.fragment_listview, container, false);

            session = Preferences.getString("cookie", "", getActivity());

            // Only getClientTransactionsRequest closes this dialog, whatever its result, or in
            // onError. The balance request never closes it.
            Utilities.showProgressDialog(getContext(), "Загрузка токенов...");

            listView = (ListView) view.findViewById(R.id.listView);

            View emptyView = view.findViewById(R.id.emptyView);
            // The empty view is always hidden here. When there are no operations, the list is
            // emptied in the response handler instead.
            emptyView.setVisibility(View.GONE);

            // The header is inflated with listView as its parent for layout parameters but is not
            // attached to it. addHeaderView adds it as a row that scrolls with the list.
            ViewGroup headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_tokens, this.listView, false);

            textViewGoldToken = (TextView) headerView.findViewById(R.id.textViewGold);
            textViewSilverToken = (TextView) headerView.findViewById(R.id.textViewSilver);
            textViewCasualToken = (TextView) headerView.findViewById(R.id.textViewCasual);
            layoutFAQ = (LinearLayout) headerView.findViewById(R.id.layoutTokensInfo);
            buttonGetTokens = (Button) headerView.findViewById(R.id.buttonGetTokens);

            listView.addHeaderView(headerView);

            layoutFAQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ActivityNotFoundException is caught for the case where no app can open the
                    // link. The toast appears only while the fragment is still attached.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bonus-shop.example/faq.php"));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Ошибка при переходе на веб-сайт", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            buttonGetTokens.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Получить токены");
                    final ArrayList<String> options = new ArrayList<String>();
                    options.add("Пригласить друга");
                    final ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, options);
                    // The dialog has one option, at index 0. Choosing it shares the registration
                    // link with the invite code from the stored profile through a system chooser,
                    // then closes the dialog.
                    builder.setSingleChoiceItems(optionsAdapter, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:

                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://bonus-shop.example/registration.php?inviteCode=" + Preferences.getProfile(getActivity()).getInviteCode());
                                    startActivity(Intent.createChooser(sendIntent,"Отправить Invite-код"));

                                    dialog.cancel();
                                    break;

                                case 1:
                                    dialog.cancel();
                                    break;

                                default:
                                    dialog.cancel();
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });

            arrayListTokens = new ArrayList<>();
            adapter = new TokensListViewAdapter(getActivity(), arrayListTokens);
            listView.setAdapter(adapter);
            listView.setSelector(R.drawable.selector_list_view_layout);

            // Tracker
            MainActivity.mTracker.setScreenName("Tokens");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // The balance request and the operations request below are sent one after the other.
            // Neither response handler reads data from the other.
            getBalance();

            HashMap<String, Object> jsonParams = new HashMap<String, Object>();
            jsonParams.put("sessionId", Preferences.getString("cookie", "", getActivity()));
            // The operations request also sends the device id from Utilities, which the balance
            // request does not.
            jsonParams.put("deviceId", Utilities.getDeviceId(getActivity()));
            getClientTransactionsRequest.execute(this, jsonParams, null);
        }
        return view;
    }

    AbstractRequest getClientTransactionsRequest = new AbstractRequest("/j/LS/site/profile/cli_GetClientTokenOperations") {
        @Override
        public void onError(final Exception ex) {
            // Closing the dialog is posted to the UI thread. If the fragment is detached,
            // getActivity is null and nothing more is done.
            super.onError(ex);
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utilities.hideProgressDialog(getContext());
                }
            });
        }

        @Override
        public void onResponse(final Document response) {
            final int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");
            if (result == 0) {
                // On success, the stored profile's token count is set to 0 and saved. The drawer
                // adapter is then refreshed so the drawer shows the new value.
                Profile profile = Preferences.getProfile(getContext());
                profile.setTokensCount(0);

                Preferences.setProfile(getContext(), profile);
                MainActivity.drawerListViewAdapter.notifyDataSetChanged();

                Utilities.hideProgressDialog(getContext());
                NodeList nodeList = response.getElementsByTagName("tokenOperation");
                // The list is cleared before refilling, so a repeated response does not duplicate
                // rows.
                arrayListTokens.clear();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);
                    Token token = new Token(element);
                    arrayListTokens.add(token);
                }

                if (arrayListTokens.size() > 0) {
                    // The server's order is reversed, so the last operation in the response
                    // appears first.
                    Collections.reverse(arrayListTokens);
                    adapter.notifyDataSetChanged();
                } else {
                    // With no operations, the adapter is detached and the ListView has no rows to
                    // show.
                    listView.setAdapter(null);
                }
            } else {
                Utilities.hideProgressDialog(getContext());
                String errorMessage = Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescr;
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                // Code -20 logs the user out after the error toast.
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };


    public void getBalance() {
        // When offline, only a no-connection toast is shown, and the counters keep their current
        // text.
        if (Utilities.isOnline(getActivity())) {
            HashMap<String, Object> jsonParams = new HashMap<>();
            session = Preferences.getString("cookie", "", getActivity());
            jsonParams.put("sessionId", session);
            try {
                jsonParams.put("deviceManufacturer", Build.MANUFACTURER);
                jsonParams.put("deviceModel", Build.MODEL);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            getTokensRequest.resetAttempts();
            getTokensRequest.execute(this, jsonParams, null);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.common_error_no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    AbstractRequest getTokensRequest = new AbstractRequest("/j/LS/site/profile/cli_GetClientTokens") {
        @Override
        public void onResponse(Document response) {
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");
            if (result == 0) {
                // Each token element needs tokenType and tokenCount children. Types 1, 2 and 3 set
                // the casual, silver and gold counters; any other type is ignored. For example,
                // type 2 with count 5 sets the silver counter to "5".
                NodeList nodeListTokens = response.getElementsByTagName("token");
                for (int i = 0; i < nodeListTokens.getLength(); i++) {
                    Element elementToken = (Element) nodeListTokens.item(i);
                    switch (Integer.parseInt(elementToken.getElementsByTagName("tokenType").item(0).getTextContent())) {
                        case 1:
                            textViewCasualToken.setText(elementToken.getElementsByTagName("tokenCount").item(0).getTextContent());
                            break;
                        case 2:
                            textViewSilverToken.setText(elementToken.getElementsByTagName("tokenCount").item(0).getTextContent());
                            break;
                        case 3:
                            textViewGoldToken.setText(elementToken.getElementsByTagName("tokenCount").item(0).getTextContent());
                            break;
                    }
                }
            } else {
                String errorMessage = Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescr;
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                if (result == -20) {
                    Utilities.logOut(getActivity());
                }
            }
        }
    };

    private void showQuestionDialog(int operation) {
    }

    @Override
    public void onResume() {
        // MainActivity.textViewTitle is static and shared with other screens, so the title is set
        // again each time this screen resumes.
        MainActivity.textViewTitle.setText("Токены");
        super.onResume();
    }
}
