package app.search;

import app.widget.PageChangeAdapter;

public final class PageChangeListener extends PageChangeAdapter {
   public final SearchPanel panel;

   public PageChangeListener(SearchPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void onPageSelected(int position) {
      SearchPanel panel = this.panel;
      // The position is stored before rebuilding tabs so the rebuild and the load see the new
      // selection.
      panel.selectedTab = position;
      panel.buildTabs();
      panel.loadTabIfNeeded(position);
   }
}
