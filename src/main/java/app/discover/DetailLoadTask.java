/*
 * Runs a detail page's work off the main thread and returns the outcome through
 * AppExecutors.postToMain. The loading branch chooses a loader by the page's kind and falls back
 * to a song search for albums and artists. It starts from the page's current header texts and lets
 * any non-empty loaded value replace them. A LoadResult travels with the lists and is non-null
 * only when nothing usable was loaded.
 */
package app.discover;

import com.zalveria.data.MusicDao;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.source.MusicModels;

import java.util.Collections;
import java.util.List;

import app.concurrent.AppExecutors;
import errors.ErrorCodes;
import app.playback.Content;
import app.playback.MusicRepository;
import app.result.LoadResult;

/**
 * Background work for a DetailPage. Mode 0 deletes the section's playlist. Any other mode
 * loads the detail for owner.kind and posts a mode-0 ViewUpdateTask with the outcome.
 */
public final class DetailLoadTask implements Runnable {
        public final int mode;
        public final DetailPage section;
        /**
         * Typed as Content but cast to MusicRepository in both branches of run; the constructor
         * only accepts a MusicRepository, so the cast holds.
         */
        public final Content content;
public DetailLoadTask(DetailPage owner, MusicRepository service, int mode) { this.mode = mode;
        section = owner;
        content = service; }

    @Override
    public final void run() {
            switch (mode) {
                case 0: {
                    {
                        DetailPage owner = section;
                        MusicRepository service = (MusicRepository) content;
                        // Reads owner.playlist.id, so a mode-0 task expects the page to carry a
                        // playlist; the success flag is posted together with the page to the main
                        // thread.
                        boolean ok = service.deletePlaylist(owner.playlist.id);
                        AppExecutors.postToMain(new androidx.media3.exoplayer.audio.e_2(1, owner, ok));
                        return;
                    }
                }
                default: {
                    DetailPage owner = section;
                    MusicRepository service = (MusicRepository) content;
                    List<MusicModels.CanonicalTrack> tracks = Collections.emptyList();
                    List<MusicModels.AlbumSummary> albums = Collections.emptyList();
                    // Seeded from the page so that any field the loaded detail leaves empty keeps
                    // its current value; e.g. a playlist summary with an empty creator leaves
                    // subtitle as owner.subtitle.
                    String title = owner.title; String subtitle = owner.subtitle; String description = owner.description; String coverUrl = owner.coverUrl;

                    String sourceId = owner.sourceId;
                    String itemId = owner.itemId;
                    // Stays null unless a fetch fails or returns no value; every successful branch
                    // resets it to null, and ViewUpdateTask treats it as the empty state only when
                    // both lists arrive empty.
                    LoadResult result = null;
                    // Kinds outside the listed cases fall to default and post the page's own texts
                    // with empty lists and a null result.
                    switch (ErrorCodes.ordinalOf(owner.kind)) {
                        case 1:
                            // 本地歌单
                            PlaylistEntity playlist = owner.playlist;
                            if (playlist != null) {
                                long pid = playlist.id;
                                MusicDao dao = service.dao;
                                // Without a dao the list stays empty; this case never sets result,
                                // so an empty local playlist shows no error state.
                                tracks = dao == null ? Collections.emptyList() : service.toCanonicalTracks(dao.getTracksInPlaylist(pid));
                                // A page with no cover of its own borrows the first track's cover.
                                if (coverUrl.isEmpty() && !tracks.isEmpty()) coverUrl = tracks.get(0).coverUrl;
                            }
                            break;
                        case 0: {
                            // 在线歌单：先查缓存，未命中或已过期时依次向支持歌单的来源拉取
                            result = service.detail(itemId, sourceId, MusicModels.Capability.PLAYLISTS, 1);
                            if (result.isSuccess() && result.value != null) {
                                MusicModels.PlaylistDetail d2 = (MusicModels.PlaylistDetail) result.value;
                                if (d2.summary != null) {
                                    if (!d2.summary.title.isEmpty()) title = d2.summary.title;
                                    if (!d2.summary.creator.isEmpty()) subtitle = d2.summary.creator;
                                    if (!d2.summary.description.isEmpty()) description = d2.summary.description;
                                    if (!d2.summary.coverUrl.isEmpty()) coverUrl = d2.summary.coverUrl;
                                }
                                // On success the tracks come from the detail even when empty; a
                                // null list is replaced by the guard before posting.
                                tracks = d2.tracks; result = null;
                            }
                            break;
                        }
                        case 2:
                            // 排行榜
                            result = service.chartDetail(itemId, sourceId);
                            if (result.isSuccess() && result.value != null) {
                                MusicModels.ChartDetail d2 = (MusicModels.ChartDetail) result.value;
                                if (d2.summary != null) {
                                    if (!d2.summary.title.isEmpty()) title = d2.summary.title;
                                    if (!d2.summary.coverUrl.isEmpty()) coverUrl = d2.summary.coverUrl;
                                }
                                // A chart shows its update label as subtitle, where a playlist
                                // uses its creator.
                                if (!d2.updatedAtLabel.isEmpty()) subtitle = d2.updatedAtLabel;
                                if (!d2.description.isEmpty()) description = d2.description;
                                tracks = d2.tracks; result = null;
                            }
                            break;
                        case 3:
                            // 在线专辑详情：itemId 是专辑 ID
                            if (!itemId.isEmpty()) {
                                result = service.detail(itemId, sourceId, MusicModels.Capability.ALBUM, 2);
                                if (result.isSuccess() && result.value != null) {
                                    MusicModels.AlbumDetail d2 = (MusicModels.AlbumDetail) result.value;
                                    if (!d2.title.isEmpty()) title = d2.title;
                                    // Subtitle is replaced on every success, even by an empty
                                    // artist; e.g. artist "X" with release date "Y" gives "X · Y",
                                    // and with no date just "X".
                                    subtitle = d2.artist + (d2.releaseDate.isEmpty() ? "" : " \u00B7 " + d2.releaseDate);
                                    if (!d2.description.isEmpty()) description = d2.description;
                                    if (!d2.coverUrl.isEmpty()) coverUrl = d2.coverUrl;
                                    tracks = d2.tracks; result = null;
                                }
                            }
                            // 保底：按标题（及副标题）搜歌
                            if (tracks.isEmpty() && !owner.title.isEmpty()) {
                                // The keyword joins the page's original title and subtitle with a
                                // space, e.g. "T" and "S" give "T S"; loaded texts are not used.
                                String kw = owner.subtitle.isEmpty() ? owner.title : owner.title + " " + owner.subtitle;
                                LoadResult ar = service.search(kw, 1, "song");
                                if (ar.isSuccess() && ar.value != null) {
                                    MusicModels.SearchBundle ba = (MusicModels.SearchBundle) ar.value;
                                    // Only a non-empty hit clears result; otherwise an earlier
                                    // detail failure survives, and with an empty itemId result
                                    // stays null.
                                    if (!ba.songs.isEmpty()) { tracks = ba.songs; result = null; }
                                }
                            }
                            break;
                        case 4:
                            // 在线歌手详情：itemId 是歌手 ID
                            if (!itemId.isEmpty()) {
                                result = service.detail(itemId, sourceId, MusicModels.Capability.ARTIST, 3);
                                if (result.isSuccess() && result.value != null) {
                                    MusicModels.ArtistDetail d2 = (MusicModels.ArtistDetail) result.value;
                                    if (!d2.name.isEmpty()) title = d2.name;
                                    if (!d2.alias.isEmpty()) subtitle = d2.alias;
                                    if (!d2.bio.isEmpty()) description = d2.bio;
                                    if (!d2.avatarUrl.isEmpty()) coverUrl = d2.avatarUrl;
                                    // Artists are the only kind that also fill albums; albums
                                    // stays empty for every other kind.
                                    tracks = d2.hotTracks; albums = d2.albums;
                                    result = null;
                                }
                            }
                            // 保底：按歌手名搜歌
                            if (tracks.isEmpty() && !owner.title.isEmpty()) {
                                // The artist fallback searches by title alone and ignores the
                                // subtitle.
                                String kw = owner.title;
                                LoadResult ar2 = service.search(kw, 1, "song");
                                if (ar2.isSuccess() && ar2.value != null) {
                                    MusicModels.SearchBundle ba2 = (MusicModels.SearchBundle) ar2.value;
                                    if (!ba2.songs.isEmpty()) { tracks = ba2.songs; result = null; }
                                }
                            }
                            break;
                        default:
                            break;
                    }


                    // Detail objects may hold null lists; replacing them with empty lists keeps
                    // the isEmpty checks in ViewUpdateTask from failing.
                    final List<MusicModels.CanonicalTrack> fTracks = tracks != null ? tracks : java.util.Collections.emptyList();
                    final List<MusicModels.AlbumSummary> fAlbums = albums != null ? albums : java.util.Collections.emptyList();
                    AppExecutors.postToMain(new ViewUpdateTask(owner, title, subtitle, description, coverUrl, result, fTracks, fAlbums, 0));
                } break;
            }
    }
}
