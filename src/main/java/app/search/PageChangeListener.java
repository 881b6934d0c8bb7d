/*
 * When the pager settles on a page, it stores that position as the selected tab, rebuilds the tab
 * headers and asks the panel to load that tab if needed.
 */
package app.search;

import androidx.viewpager2.widget.ViewPager2;

public final class PageChangeListener extends ViewPager2.OnPageChangeCallback {
   public final SearchPanel panel;

   public PageChangeListener(SearchPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void onPageSelected(int position) {
      SearchPanel panel = this.panel;
      panel.selectedTab = position;
      panel.buildTabs();
      panel.loadTabIfNeeded(position);
   }
}
