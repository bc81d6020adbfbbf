/*
 * Serves two caller-built fragments to a view pager: position 0 gives the actions page, position 1
 * the junk files page, and each title comes from TITLES at the same index.
 */
package tortatec.apps.utils;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import tortatec.apps.quickcleanfree.CacheCleanFragment;
import tortatec.apps.quickcleanfree.JunkListFragment;

/**
 * Pager adapter holding the actions page and the junk files page.
 *
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Order must match getItem, so index 0 titles the actions page and index 1 the junk files
     * page.
     */
    public static String[] TITLES = {"ACTIONS","JUNK FILES"};
    public CacheCleanFragment actionsFragment;
    public JunkListFragment junkFilesFragment;

    public MainPagerAdapter(FragmentManager fm,CacheCleanFragment actions,JunkListFragment junkFiles) {
        super(fm);
        actionsFragment=actions;
        junkFilesFragment=junkFiles;
    }

    @Override
    public Parcelable saveState() {
        // Returning null saves no adapter state, so pages come from the fields set in the
        // constructor.
        return null;
    }

    @Override
    public Fragment getItem(int position) {

            // Any position other than 0 yields the junk files fragment.
            if (position == 0)
                return actionsFragment;
            else return junkFilesFragment;
    }

    @Override
    public int getCount() {
       // Must stay equal to the length of TITLES, which getPageTitle indexes.
       return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position must be 0 or 1; for example, 1 gives "JUNK FILES".
        return TITLES[position];
    }

}
