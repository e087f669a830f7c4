/*
 * Shows four tabs in a ViewPager linked to a TabLayout: purchases, gifts, archive and gift
 * history. setupViewPager builds three GiftsFragment instances that differ only in their "page"
 * argument, plus one HistoryGiftsFragment. It registers them with their titles in ViewPagerAdapter
 * and selects the tab given by the optional "selectedTab" argument.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;

public class PurchasesAndGiftsFragment extends KFragment {
    private ViewPager purchasesAndGiftsViewPager;
    private TabLayout purchasesAndGiftsTabLayout;
    private ViewPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_purchases_and_gifts, container, false);
        purchasesAndGiftsViewPager = (ViewPager) view.findViewById(R.id.purchasesAndGiftsViewPager);
        purchasesAndGiftsTabLayout = (TabLayout) view.findViewById(R.id.purchasesAndGiftsTabLayout);

        // The adapter must be set before setupWithViewPager, so the TabLayout builds its tabs from
        // the adapter's four titles.
        setupViewPager(purchasesAndGiftsViewPager);

        purchasesAndGiftsTabLayout.setupWithViewPager(purchasesAndGiftsViewPager);

        return view;
    }

    private void setupViewPager(ViewPager viewPager) {

        Bundle args = new Bundle();
        args.putString("page", "purchases");
        GiftsFragment purchasesFragment = new GiftsFragment();
        purchasesFragment.setArguments(args);

        args = new Bundle();
        args.putString("page", "gifts");
        GiftsFragment giftsFragment = new GiftsFragment();
        giftsFragment.setArguments(args);

        args = new Bundle();
        args.putString("page", "archive");
        GiftsFragment archiveFragment = new GiftsFragment();
        archiveFragment.setArguments(args);

        // The child fragment manager is used because the pages live inside this fragment.
        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(purchasesFragment, "Покупки");
        pagerAdapter.addFragment(giftsFragment, "Подарки");
        pagerAdapter.addFragment(archiveFragment, "Архив");
        pagerAdapter.addFragment(new HistoryGiftsFragment(), "История");
        viewPager.setAdapter(pagerAdapter);

        // Missing arguments or no "selectedTab" key give tab 0; for example, selectedTab=3 opens
        // the history tab.
        int tab = 0;
        if (getArguments() != null && getArguments().containsKey("selectedTab"))
            tab = getArguments().getInt("selectedTab", 0);

        viewPager.setCurrentItem(tab);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume rather than once, so the shared activity title comes back whenever
        // this screen becomes active again.
        MainActivity.textViewTitle.setText("Покупки и Подарки");
    }

    /**
     * Keeps fragments and titles in two parallel lists filled together by addFragment, so index i
     * of each list is the same page; getItem returns the stored instance instead of creating a new
     * one.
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
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
