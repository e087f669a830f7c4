/*
 * Shows a swipeable set of pages supplied by QiwiViewPagerAdapter inside a ViewPager. While
 * resumed it sets MainActivity's static minor-page flag and the toolbar title, and onDestroy
 * resets the flag and restores the default title.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.QiwiViewPagerAdapter;

public class QiwiPaymentFragment extends KFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_qiwi_payment, container, false);

        QiwiViewPagerAdapter qiwiViewPagerAdapter = new QiwiViewPagerAdapter(getActivity());
        ViewPager qiwiViewPager = (ViewPager) v.findViewById(R.id.viewPager);
        qiwiViewPager.setAdapter(qiwiViewPagerAdapter);
        // ViewPager keeps up to 7 pages on each side of the current one alive, so swiping back and
        // forth does not rebuild them.
        qiwiViewPager.setOffscreenPageLimit(7);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.isMinorPageOpened = true;
        MainActivity.textViewTitle.setText("Как пополнить Kopilka");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.isMinorPageOpened = false;
        MainActivity.textViewTitle.setText("Smart Shopping");
    }
}
