/*
 * Applies a finished search page to a tab's state on the main thread, then refreshes the panel.
 * The result is dropped if the panel is destroyed, the tab's page counter has moved on, or the
 * panel's query changed, so a late reply can't overwrite newer state. On success it appends the
 * bundle's lists and decides whether more pages remain. On failure it stores the error as either a
 * whole-tab error or a load-more error.
 */
package app.search;

import app.result.LoadResult;

import com.zalveria.source.MusicModels;

public final class SearchResultApplier implements Runnable {
   public final SearchPanel.SearchTabState tab;
   public final LoadResult result;
   public final String query;
   public final SearchPanel panel;
   public final boolean reset;
   public final int tabPage;
   public final int tabIndex;

   public SearchResultApplier(SearchPanel panel, int tabPage, SearchPanel.SearchTabState tab, String query, LoadResult result, boolean reset, int tabIndex) {
      this.panel = panel;
      this.tabPage = tabPage;
      this.tab = tab;
      this.query = query;
      this.result = result;
      this.reset = reset;
      this.tabIndex = tabIndex;
   }

   @Override
   public final void run() {
      SearchPanel panel = this.panel;
      if (!panel.destroyed) {
         SearchPanel.SearchTabState tab = this.tab;
         // tabPage is the tab.page value captured when the request was made; a mismatch means the
         // tab has changed since then.
         if (this.tabPage == tab.page && this.query.equals(panel.query)) {
            tab.loading = false;
            tab.loadingMore = false;
            tab.query = this.query;
            LoadResult result = this.result;
            boolean reset = this.reset;
            boolean hasMore = false;
            LoadResult failure;
            if (result != null && result.isSuccess() && result.value != null) {
               tab.loadError = null;
               tab.loadMore = null;
               // With reset, earlier results are cleared first, so a fresh search replaces the
               // list while a load-more appends.
               if (reset) {
                  tab.clearResults();
               }

               MusicModels.SearchBundle bundle = (MusicModels.SearchBundle)result.value;
               tab.tracks.addAll(bundle.songs);
               tab.playlists.addAll(bundle.playlists);
               tab.artists.addAll(bundle.artists);
               tab.albums.addAll(bundle.albums);
               tab.nextPage = bundle.page;
               // Example: a "song" tab with hasMore true but an empty songs list leaves hasMore
               // false, stopping paging even if other lists came back filled.
               if (bundle.hasMore) {
                  // The tab type decides which result list must be non-empty for more pages to count.
                  int kind;
                  switch(tab.tab) {
                  case "artist":
                     kind = 0;
                     break;
                  case "song":
                     kind = 1;
                     break;
                  case "album":
                     kind = 2;
                     break;
                  case "playlist":
                     kind = 3;
                     break;
                  default:
                     kind = -1;
                  }

                  boolean empty;
                  switch(kind) {
                  case 0:
                     empty = bundle.artists.isEmpty();
                     break;
                  case 1:
                     empty = bundle.songs.isEmpty();
                     break;
                  case 2:
                     empty = bundle.albums.isEmpty();
                     break;
                  case 3:
                     empty = bundle.playlists.isEmpty();
                     break;
                  default:
                     // Unknown tab names stop paging only when every list is empty.
                     empty = bundle.songs.isEmpty() && bundle.playlists.isEmpty() && bundle.artists.isEmpty() && bundle.albums.isEmpty();
                  }

                  if (!empty) {
                     hasMore = true;
                  }
               }

               tab.hasMore = hasMore;
            } else {
               if (result == null) {
                  // A null result becomes a failure with code 3, so the branch below always has a
                  // value to store.
                  failure = LoadResult.failure(3);
               } else {
                  failure = result;
               }

               // Example: a failed reset load with nothing shown sets loadError, while a failed
               // load-more over existing items sets loadMore and keeps the items.
               if (reset && tab.isEmpty2()) {
                  tab.loadError = failure;
               } else {
                  tab.loadMore = failure;
               }
            }

            panel.refreshPage(this.tabIndex);
            panel.refreshPlayerState();
         }

      }
   }
}
