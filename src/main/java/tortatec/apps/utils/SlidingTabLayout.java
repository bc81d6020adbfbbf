/*
 * A horizontally scrolling strip holds one TextView per pager page, rebuilt on each setViewPager
 * call. A tab click sets the pager's current item, and a page-change listener calls selectTab,
 * which marks and colours the matching tab and scrolls the strip toward it. setViewPager ends by
 * selecting the pager's current item, so the first selection shows without any page change.
 * setDistributeEvenly takes effect only for tabs built by a later setViewPager call.
 */
package tortatec.apps.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page, titled by the adapter. Tapping a tab shows its
 * page, and the selected tab follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport lets the strip stretch to the scroll view's width when its tabs are
        // narrower, which the evenly shared weights need.
        setFillViewport(true);
        setBackgroundColor(Color.rgb(0x30, 0x3F, 0x9F));
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        tabStrip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 16 dp in pixels, e.g. 32 px at density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the strip equally among the tabs; otherwise each tab is
            // as wide as its title and padding.
            if (distributeEvenly)
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            else
                tabStrip.addView(tab);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        selectTab(pager.getCurrentItem());
    }

    // The selected tab's title is white, the others a lighter blue that stays readable.
    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? Color.WHITE : Color.rgb(0xC5, 0xCA, 0xE9));
        }
        // Brings the selected tab's left edge to the view's left, clamped by how far the strip can
        // scroll.
        smoothScrollTo(tabStrip.getChildAt(position).getLeft(), 0);
    }
}
