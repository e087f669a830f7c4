/*
 * Pages a ViewPager through seven views that already exist inside the pager's layout, mapping each
 * position to a fixed view id. Pages are only looked up, never created or removed, so destroyItem
 * does nothing and the views stay attached.
 */
package lpm.kz.kopilka.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import lpm.kz.kopilka.R;

public class QiwiViewPagerAdapter extends PagerAdapter {

    Activity activity;

    public QiwiViewPagerAdapter(Activity activity){
        this.activity = activity;
    }

    @Override
    public Object instantiateItem (ViewGroup container, int position) {
        // Positions 0 to 6 map to view1 to view7; this case list must stay in step with the count
        // returned by getCount.
        int view = 0;

        switch(position) {

            case 0:
                view = R.id.view1;
                break;
            case 1:
                view = R.id.view2;
                break;
            case 2:
                view = R.id.view3;
                break;
            case 3:
                view = R.id.view4;
                break;
            case 4:
                view = R.id.view5;
                break;
            case 5:
                view = R.id.view6;
                break;
            case 6:
                view = R.id.view7;
                break;
        }

        // The pages are the pager's own children in the layout, so nothing is added to the
        // container.
        return container.findViewById(view);
    }

    @Override
    public void destroyItem(ViewGroup viewPager, int position, Object view) {
    }

    @Override
    public int getCount() {
        return 7; // количество страниц
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity comparison matches a page
        // to its key.
        return view == object;
    }
}
