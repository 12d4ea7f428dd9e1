/*
 * Horizontally scrolling row of text tabs, one per page of a ViewPager's adapter. Tapping a tab
 * switches to its page. setViewPager builds the tabs and registers a page listener, and mark
 * restyles every tab and scrolls the selected one to the centre.
 */
package view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * A HorizontalScrollView may hold only one direct child, so all tabs go into this row.
     */
    private final LinearLayout mTabStrip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the row to the full width when the tabs are narrower than the
        // view, so their weights can spread them out.
        setFillViewport(true);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setViewPager(final ViewPager viewPager) {
        // Removes tabs built by an earlier call before adding the new ones.
        mTabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 16dp in pixels, for example 32 px at density 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            // A separate final copy for each iteration, so each listener selects its own page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setTextSize(15);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // WRAP_CONTENT with weight 1: each tab takes its text width, then the tabs share any
            // leftover space equally.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mark(position);
            }
        });
        // Styles the current page at once, since the listener fires only on later page changes.
        mark(viewPager.getCurrentItem());
    }

    private void mark(int selected) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tab = (TextView) mTabStrip.getChildAt(i);
            boolean open = i == selected;
            // Unselected tabs get translucent white text; only the selected tab is bold and gets a
            // translucent dark background.
            tab.setTextColor(open ? Color.WHITE : 0xB3FFFFFF);
            tab.setTypeface(null, open ? Typeface.BOLD : Typeface.NORMAL);
            tab.setBackgroundColor(open ? 0x40000000 : Color.TRANSPARENT);
        }
        View tab = mTabStrip.getChildAt(selected);
        // getChildAt returns null for an index outside the row, for example when the adapter has
        // no pages.
        if (tab != null) {
            // Centres the tab in the view: a tab at left 400 and width 200 in a 600-wide view
            // scrolls to 400 - (600 - 200) / 2 = 200.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }
}
