/*
 * Plays a search result list from the tapped position after first marking that track on the panel;
 * both type codes do the same.
 */
package app.search;

import app.action.UiHelpers;

import com.zalveria.source.MusicModels;

import java.util.List;

public final class TrackPlaybackTask implements Runnable {
   public final int type;
   public final SearchPanel.ResultListAdapter adapter;
   public final MusicModels.CanonicalTrack track;
   public final List tracks;
   public final int index;

   public TrackPlaybackTask(SearchPanel.ResultListAdapter adapter, MusicModels.CanonicalTrack track, List tracks, int index, int type) {
      this.type = type;
      this.adapter = adapter;
      this.track = track;
      this.tracks = tracks;
      this.index = index;
   }

   @Override
   public final void run() {
      int type = this.type;
      int index = this.index;
      List tracks = this.tracks;
      MusicModels.CanonicalTrack track = this.track;
      SearchPanel.ResultListAdapter adapter = this.adapter;
      SearchPanel panel;
      switch(type) {
      case 0:
         panel = adapter.getPanel();
         // The track is marked before playTracks is called.
         SearchPanel.markTrack(panel, track);
         // index counts from 0 into tracks, so tapping the third result passes 2 and playback
         // begins there.
         UiHelpers.playTracks(panel.uiBuilder.context, tracks, index);
         return;
      default:
         panel = adapter.getPanel();
         SearchPanel.markTrack(panel, track);
         UiHelpers.playTracks(panel.uiBuilder.context, tracks, index);
      }
   }
}
