package app.action;

import app.result.LoadResult;
import app.ui.SheetContent;

import com.zalveria.source.MusicModels;

import java.util.List;
import java.util.function.Consumer;

/** What pages ask of the activity that hosts them (MainActivity). */
public interface HostActivity {
    void pushPage(SheetContent page);

    void popPage();

    void onBackPressed();

    void downloadTracks(List<MusicModels.CanonicalTrack> tracks);

    /** op 2 deletes the playlist, op 3 removes trackId from it; done runs on the main thread. */
    void collectionAction(Consumer<LoadResult<Boolean>> done, long playlistId, int op, String trackId);

    void startHeartMode(List<MusicModels.CanonicalTrack> tracks);
}
