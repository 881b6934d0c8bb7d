/*
 * Runs search history work on the repository off the main thread. Action 0 clears stored history
 * and posts a UiActionTask to empty the panel's list. Any other action asks for 20 recent searches
 * and posts them back via an ActionRunnable.
 */
package app.search;

import app.concurrent.AppExecutors;
import app.discover.ActionRunnable;
import app.playback.Content;
import app.playback.MusicRepository;

import com.zalveria.data.MusicDao;

import java.util.List;

public final class LoadHistoryTask implements Runnable {
   public final int action;
   public final Content repository;
   public final SearchPanel panel;

   public LoadHistoryTask(SearchPanel panel, MusicRepository repository, int action) {
      this.action = action;
      this.panel = panel;
      this.repository = repository;
   }

   @Override
   public final void run() {
      int action = this.action;
      Content repository = this.repository;
      SearchPanel panel = this.panel;
      switch(action) {
      case 0: {
         MusicRepository musicRepository = (MusicRepository)repository;
         MusicDao dao = musicRepository.dao;
         // With no DAO the clear is skipped, but the panel's list is still emptied because the
         // post below runs either way.
         if (dao != null) {
            dao.clearSearchHistory();
            musicRepository.interactionCounter.incrementAndGet();
         }
         AppExecutors.postToMain(new UiActionTask(panel, 3));
         return;
      }
      default: {
         List<String> recent = ((MusicRepository)repository).getRecentSearches(20);
         AppExecutors.postToMain(new ActionRunnable(panel, recent, 18));
      }
      }
   }
}
