package tortatec.apps.utils;

import android.os.Parcelable;
import android.support.v4.app.l;
import android.support.v4.app.q;
import tortatec.apps.quickcleanfree.CacheCleanFragment;
import tortatec.apps.quickcleanfree.JunkListFragment;

/**
 * Pager adapter holding the actions page and the junk files page.
 *
 */
public class MainPagerAdapter extends q {
    public static String[] TITLES = {"ACTIONS","JUNK FILES"};
    public CacheCleanFragment actionsFragment;
    public JunkListFragment junkFilesFragment;

    public MainPagerAdapter(l fm,CacheCleanFragment actions,JunkListFragment j) {
        super(fm);
        actionsFragment=actions;
        junkFilesFragment=j;
    }

    @Override
    public android.os.Parcelable a() {
        return null;
    }

    @Override
    public android.support.v4.app.g a(int position) {

            // Any position other than 0, including negative or out-of-range values, returns the
            // junk files page.
            if (position == 0)
                return actionsFragment;
            else return junkFilesFragment;
    }

    @Override
    public int b() {
       // Must stay equal to the length of TITLES, which b(int) indexes.
       return 2;
    }

    @Override
    public CharSequence b(int position) {
        // Positions outside 0 to 1 throw ArrayIndexOutOfBoundsException.
        return TITLES[position];
    }

}
