/*
 * Opens the track menu for one search result, using the panel's UI builder and host; both type
 * codes make the same call.
 */
package app.search;

import app.discover.TrackMenu;

import com.zalveria.source.MusicModels;

public final class TrackActionTask implements Runnable {
   public final int type;
   public final SearchPanel.ResultListAdapter adapter;
   public final MusicModels.CanonicalTrack track;

   public TrackActionTask(SearchPanel.ResultListAdapter adapter, MusicModels.CanonicalTrack track, int type) {
      this.type = type;
      this.adapter = adapter;
      this.track = track;
   }

   @Override
   public final void run() {
      int type = this.type;
      MusicModels.CanonicalTrack track = this.track;
      SearchPanel.ResultListAdapter adapter = this.adapter;
      SearchPanel panel;
      switch(type) {
      case 0:
         // The panel is fetched through the adapter when the task runs, not captured at
         // construction.
         panel = adapter.getPanel();
         TrackMenu.showTrackMenu(panel.uiBuilder, panel.appHost, track, null, null);
         return;
      default:
         panel = adapter.getPanel();
         TrackMenu.showTrackMenu(panel.uiBuilder, panel.appHost, track, null, null);
      }
   }
}
