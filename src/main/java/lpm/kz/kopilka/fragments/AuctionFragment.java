/*
 * Hosts three auction tabs in a ViewPager and keeps an auction participant session in shared
 * preferences. onCreateView builds the pager adapter with the announcement, trade and winner
 * fragments and opens the tab given by the optional "selectedTab" argument. Each onResume asks the
 * backend for its current time through an XML request. On success the parsed time is stored in
 * millisFromServer, and getParticipantSession compares it with the stored session's expiry. When a
 * new session is needed, it posts to the participate endpoint for a new SessionId and
 * ExpirationDate. HTTP status 412 or 500 from that call, and request errors, are shown as toasts.
 */
package lpm.kz.kopilka.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import okhttp3.Response;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuctionFragment extends KFragment {
    private ViewPagerAdapter pagerAdapter;
    private ViewPager auctionViewPager;
    private TabLayout auctionTabLayout;
    /**
     * Server time in epoch milliseconds. It is set only by getCurrentTime and read by
     * getParticipantSession as "now" for the expiry check, so the session check depends on the
     * time request succeeding first.
     */
    private long millisFromServer;
    private Date dateFromServer;
    private final String participantId = "";
    private RelativeLayout blockLayout;
    private LinearLayout mainLayout;
    private String resultDescription = "Ошибка: ";

    /**
     * Created once per fragment instance and executed again on every onResume.
     */
    AbstractRequest getCurrentTime = new AbstractRequest("/j/LS/site/common/cli_GetCurrentTime") {
        @Override
        public void onResponse(Document xml)
        {
            Element root = xml.getDocumentElement();
            // A result of 0 means success. The root's result attribute has to parse as an integer.
            int result = Integer.parseInt(root.getAttribute("result"));
            String resultDescr = root.getAttribute("resultDescr");
            if(result == 0) {
                // Takes the first response element and reads the text of its first time child. It
                // is parsed with the pattern below in the device's time zone.
                Element response = (Element) xml.getElementsByTagName("response").item(0);
                String resultTime =  response.getElementsByTagName("time").item(0).getTextContent();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                try {
                    dateFromServer = format.parse(resultTime);
                    millisFromServer = dateFromServer.getTime();
                    // The session check runs only after a successful parse. A ParseException is
                    // only printed, and no session request is made.
                    getParticipantSession();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if(Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                // For nonzero codes found in Errors.BACKEND_ERRORS_DESCRIPTOR, the description
                // comes from that map instead of the server's attribute.
                resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
            }
        }

        @Override
        public void onError(Exception ex)
        {
            // Leaves error handling to the default behavior of AbstractRequest.
            super.onError(ex);
        }
    };

    public AuctionFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_auction, container, false);

        auctionViewPager = (ViewPager) view.findViewById(R.id.auctionViewPager);
        auctionTabLayout = (TabLayout) view.findViewById(R.id.auctionTabLayout);

        // The adapter is set first so that setupWithViewPager can build one tab per page, with
        // titles from getPageTitle.
        setupViewPager(auctionViewPager);
        auctionTabLayout.setupWithViewPager(auctionViewPager);

        return view;
    }

    private void setupViewPager(ViewPager viewPager) {
        // Uses the child fragment manager, so the tab fragments are owned by this fragment rather
        // than the activity.
        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        // Each tab fragment gets a "type" argument naming its tab.
        Bundle bundleAnnounce = new Bundle();
        bundleAnnounce.putString("type","announce");
        Fragment announceFragment = new AnnounceAuctionFragment();
        announceFragment.setArguments(bundleAnnounce);

        Bundle bundleTrade = new Bundle();
        bundleTrade.putString("type","trade");
        Fragment tradeFragment = new TradeAuctionFragment();
        tradeFragment.setArguments(bundleTrade);

        Bundle bundleHistory = new Bundle();
        bundleHistory.putString("type","history");
        Fragment historyFragment = new HistoryAuctionFragment();
        historyFragment.setArguments(bundleHistory);

        // The order of these calls fixes the tab positions: 0 for announcements, 1 for trades and
        // 2 for winners. The "selectedTab" argument indexes this order.
        pagerAdapter.addFragment(announceFragment, "Анонс");
        pagerAdapter.addFragment(tradeFragment, "Торги");
        pagerAdapter.addFragment(historyFragment, "Победители");

        viewPager.setAdapter(pagerAdapter);

        // Defaults to the first tab. For example, passing selectedTab 2 opens the winners tab.
        int selectedTab = 0;
        if(getArguments() != null) {
            if(getArguments().containsKey("selectedTab")) {
                selectedTab = getArguments().getInt("selectedTab", 0);
            }
        }
        viewPager.setCurrentItem(selectedTab);
    }


    @Override
    public void onResume() {
        // Runs on every resume, so the time fetch and the session check are repeated each time the
        // screen comes back.
        getCurrentTime.execute(getActivity(), null, null);
        super.onResume();
        // Sets the screen title on MainActivity's static title view.
        MainActivity.textViewTitle.setText("Аукцион");
    }

    private void getParticipantSession() {

        // The existence of this fixed preferences-file path is part of the check below, alongside
        // the "participant_Id" preferences values.
        File filePathNew = new File("/data/data/lpm.kz.kopilka/shared_prefs/participant_Id.xml");

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("participant_Id",0);
        // Defaults of 0 and "" make absent values count as expired or missing.
        long expDate = sharedPreferences.getLong("idExpDate", 0);
        String sessionId = sharedPreferences.getString("auctionParticipantId","");

        // request a new participant session when the stored one has expired or is missing
        if(expDate <= millisFromServer || sessionId.isEmpty() || !filePathNew.exists()) {
            // Reached, for example, with a stored expiry of 1,000 ms and a server time of 1,500
            // ms. Equal values also count as expired, because the comparison is <=.
            HashMap<String, String> params = new HashMap<>();

            // The request body is JSON with one key, sessionId, holding the stored cookie
            // preference, or an empty string if there is none.
            params.put("sessionId", Preferences.getString("cookie", "", getActivity()));

            AndroidNetworking.initialize(getActivity().getApplicationContext(), Utilities.getOkHttpClient());
            AndroidNetworking.post(Utilities.CURRENT_SERVICES + "/auction/participate")
                    .addJSONObjectBody(new JSONObject(params))
                    .build()
                    .getAsOkHttpResponse(new OkHttpResponseListener() {
                        @Override
                        public void onResponse(Response response) {
                            // On 200, SessionId and ExpirationDate are read from the body and
                            // stored with apply. Any failure is only printed, so the old values
                            // stay.
                            if (response.code() == 200) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    String sessionId = jsonObject.getString("SessionId");
                                    long expDate = jsonObject.getLong("ExpirationDate");
                                    SharedPreferences sharedPreferences = getContext().getSharedPreferences("participant_Id",0);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("auctionParticipantId", sessionId);
                                    editor.putLong("idExpDate", expDate);
                                    editor.apply();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // Skips the messages once the fragment is detached from its activity.
                            if (getContext() == null) return;
                            // Only 412 and 500 show a message. Any other status besides 200 passes
                            // silently.
                            if(response.code() == 412) {
                                Toast.makeText(getContext(), "Вы выигрывали предыдущий аукцион, поэтому не cможете участвовать!",Toast.LENGTH_LONG).show();
                            }
                            if(response.code() == 500) {
                                Toast.makeText(getContext(), "Неизвестная ошибка!",Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                            // Returns when the fragment is detached. Otherwise, on the UI thread,
                            // it hides the progress dialog and shows the generic error toast.
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Utilities.hideProgressDialog(getContext());
                                    } catch(Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    Toast.makeText(getContext(), "Неизвестная ошибка!",Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by tab position. addFragment
     * appends to both, which keeps them aligned.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built beforehand for that position instead of creating a new
            // one.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
