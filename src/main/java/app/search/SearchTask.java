/*
 * Runs the repository search for one tab page off the main thread. It then passes the result to a
 * SearchResultApplier posted to the main thread. That applier gets the tab page counter, query and
 * reset flag captured when this task was built.
 */
package app.search;

import app.concurrent.AppExecutors;
import app.playback.Content;
import app.playback.MusicRepository;

public final class SearchTask implements Runnable {
   public final SearchPanel.SearchTabState tab;
   public final Content repository;
   public final String query;
   public final SearchPanel panel;
   public final boolean reset;
   public final int requestPage;
   public final int tabPage;
   public final int tabIndex;

   public SearchTask(SearchPanel panel, MusicRepository repository, String query, SearchPanel.SearchTabState tab, int requestPage, int tabPage, boolean reset, int tabIndex) {
      this.panel = panel;
      this.repository = repository;
      this.query = query;
      this.tab = tab;
      this.requestPage = requestPage;
      this.tabPage = tabPage;
      this.reset = reset;
      this.tabIndex = tabIndex;
   }

   @Override
   public final void run() {
      SearchPanel panel = this.panel;
      int tabPage = this.tabPage;
      String query = this.query;
      boolean reset = this.reset;
      int tabIndex = this.tabIndex;
      SearchPanel.SearchTabState tab = this.tab;
      // The search runs synchronously on this thread with tab.tab as the tab type. The captured
      // tabPage lets the applier discard the result if the tab has moved on meanwhile.
      AppExecutors.postToMain(new SearchResultApplier(panel, tabPage, tab, query, ((MusicRepository)this.repository).search(query, this.requestPage, tab.tab), reset, tabIndex));
   }
}
