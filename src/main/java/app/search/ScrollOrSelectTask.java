/*
 * Acts on one search tab. Type 0 moves the pager to the tab only when it isn't already selected.
 * Any other type calls loadTab for that tab with the arguments 1 and true.
 */
package app.search;

public final class ScrollOrSelectTask implements Runnable {
   public final int type;
   public final SearchPanel panel;
   public final int tabIndex;

   public ScrollOrSelectTask(SearchPanel panel, int tabIndex, int type) {
      this.type = type;
      this.panel = panel;
      this.tabIndex = tabIndex;
   }

   @Override
   public final void run() {
      int type = this.type;
      int tabIndex = this.tabIndex;
      SearchPanel panel = this.panel;
      switch(type) {
      case 0:
         if (panel.selectedTab != tabIndex) {
            panel.pager.setCurrentItem(tabIndex);
            return;
         }

         return;
      default:
         panel.loadTab(tabIndex, 1, true);
      }
   }
}
