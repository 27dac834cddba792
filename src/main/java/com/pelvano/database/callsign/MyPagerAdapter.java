/*
 * Supplies the three pages of a view pager, the call, compass and settings fragments, created on
 * demand by position.
 */
package com.pelvano.database.callsign;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MyPagerAdapter extends FragmentPagerAdapter {
    /**
     * Host activity reference, set by the constructor and replaceable through init.
     */
    private QRZAssistant main;

    public MyPagerAdapter(FragmentManager fm, QRZAssistant main) {
        super(fm);
        this.main = main;
    }

    public void init(QRZAssistant main) {
        this.main = main;
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 and 1 map directly; any other position, including 2, gives the settings
        // page. FragmentPagerAdapter calls this only when no fragment exists yet for that
        // position.
        switch (position) {
            case 0:
                return new CallFragment();
            case 1:
                return new CompassFragment();
            default:
                return new SettingsFragment();
        }
    }
}
