/*
 * Starts playback of a captured track list from the first track through the search panel's
 * context; both type codes take the same path.
 */
package app.search;

import app.action.UiHelpers;

import java.util.List;

public final class ListUpdateTask implements Runnable {
   public final int type;
   public final SearchPanel.ResultListAdapter adapter;
   public final List tracks;

   public ListUpdateTask(SearchPanel.ResultListAdapter adapter, List tracks, int type) {
      this.type = type;
      this.adapter = adapter;
      this.tracks = tracks;
   }

   @Override
   public final void run() {
      int type = this.type;
      List tracks = this.tracks;
      SearchPanel.ResultListAdapter adapter = this.adapter;
      switch(type) {
      case 0:
         // Index 0 makes playback begin at the head of the list.
         UiHelpers.playTracks(adapter.getPanel().uiBuilder.context, tracks, 0);
         return;
      default:
         UiHelpers.playTracks(adapter.getPanel().uiBuilder.context, tracks, 0);
      }
   }
}
