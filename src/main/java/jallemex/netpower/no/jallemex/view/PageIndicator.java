/*
 * Contract for a view that follows a ViewPager's pages: it binds to a pager, gets its page-change
 * callbacks, and can pass them on to another listener.
 */
package jallemex.netpower.no.jallemex.view;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    public void setViewPager(ViewPager view);
    public void setViewPager(ViewPager view, int initialPosition);
    public void notifyDataSetChanged();
    public void setCurrentItem(int item);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
