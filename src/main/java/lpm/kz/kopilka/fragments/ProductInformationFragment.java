/*
 * Loads the shop's sellable categories from the backend and shows them as swipeable tabs, with an
 * "Все" tab first and then one tab per category. onCreateView finds the pager and tab strip and
 * sends getShopCategories with the stored session cookie. On a zero result, onResponse rebuilds
 * categoriesList from the XML, setUpViewPager fills a fresh ViewPagerAdapter with one
 * ShopCategoryFragment per tab, and only then is the TabLayout bound. Any other result shows a
 * toast, and a result of -20 also calls Utilities.logOut.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.objects.Categories;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProductInformationFragment extends KFragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Filled only by the request handler, which clears it first so that a repeated response does
     * not duplicate tabs.
     */
    private ArrayList<Categories> categoriesList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_product_information, container, false);

        // настраиваем адаптер фрагментов

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);

        // настраиваем список
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);

        // viewPager and tabLayout are assigned before the request starts because the response
        // handler uses both.
        HashMap<String, Object> param = new HashMap<>();
        param.put("sessionId", Preferences.getString("cookie", "", getActivity()));
        getShopCategories.execute(this, param, null);

        return view;
    }

    AbstractRequest getShopCategories = new AbstractRequest("/j/LS/site/shop/cli_GetSellableCategories") {
        @Override
        public void onError(Exception e) {
            super.onError(e);
            Log.d("EEE", String.valueOf(e));
        }

        @Override
        public void onResponse(Document response) {
            // An absent "result" attribute comes back from getAttribute as an empty string, and
            // parseInt then throws NumberFormatException.
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");
            if (result == 0) {
                NodeList categoryElements = response.getElementsByTagName("category");

                categoriesList.clear();
                for (int i = 0; i < categoryElements.getLength(); i++) {
                    Element categoryElement = (Element) categoryElements.item(i);

                    Categories cat = new Categories(categoryElement);
                    categoriesList.add(cat);
                }
                // The adapter has to be on the pager before setupWithViewPager, which builds the
                // tabs from the adapter's page titles.
                setUpViewPager(viewPager);

                tabLayout.setupWithViewPager(viewPager);

            } else {
                // A known code swaps the server's resultDescr for the local text in Errors; an
                // unknown code keeps the server's text.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) {
                    resultDescr = Errors.BACKEND_ERRORS_DESCRIPTOR.get(result);
                }
                Toast.makeText(getActivity(), resultDescr, Toast.LENGTH_LONG).show();
            }
            // Sits outside the else, but -20 is never 0, so it only runs on the failure path after
            // the toast.
            if (result == -20) {
                Utilities.logOut(getActivity());
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setUpViewPager(ViewPager viewPager) {
        // setting up adapter
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        // The first page gets no arguments; only category pages carry an id. With 3 categories
        // there are 4 pages: position 0 is "Все" and positions 1 to 3 follow categoriesList order.
        viewPagerAdapter.addFragment(new ShopCategoryFragment(), "Все");

        // configuring and setting up main fragments
        for (int i = 0; i < categoriesList.size(); i++) {
            Bundle bundle = new Bundle();
            // Each category page receives its id as a string under the key "cateroryId".
            bundle.putString("cateroryId", String.valueOf(categoriesList.get(i).getCategoriesId()));
            final Fragment shopCategoryFragment = new ShopCategoryFragment();
            shopCategoryFragment.setArguments(bundle);
            viewPagerAdapter.addFragment(shopCategoryFragment, categoriesList.get(i).getCategoriesName());
        }
        viewPager.setAdapter(viewPagerAdapter);
    }

    /**
     * Two parallel lists hold the pages and their titles, and addFragment appends to both
     * together, so index i in one matches index i in the other.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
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
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

}
