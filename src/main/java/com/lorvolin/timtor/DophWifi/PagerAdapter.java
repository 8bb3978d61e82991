/*
 * Builds a new fragment each time the state pager asks for a page; getCount reports whatever tab
 * count the caller passed to the constructor.
 */
package com.lorvolin.timtor.DophWifi;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

/**
 * The pages behind MainActivity's tabs: page 0 is Scan, page 1 is Setting.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {
    private int numOfTabs;

    public PagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new Scan_fragment();
            case 1:
                return new Setting_fragment();
        }
        // Any position other than 0 or 1 gets null, so the tab count given to the constructor must
        // stay at 2 or below.
        return null;
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }
}
