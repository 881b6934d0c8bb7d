/*
 * Runs a pasted-text playlist import off the main thread and posts the outcome back to the dialog.
 * It parses the text into at most 500 title and artist entries. Each entry is matched by a
 * MatchCallable on the track searcher's executor, with a 30-second limit for the whole batch.
 * Every entry stays in the report in input order. Matched tracks are deduplicated by canonical id
 * and, when a DAO is present, stored as a new playlist with ordered track rows. Last, it resolves
 * a PlaylistEntity for the open button and hands everything to a mode 0 ImportDialogAction through
 * AppExecutors.postToMain.
 */
package app.library;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.HostActivity;
import app.concurrent.AppExecutors;
import app.playback.Content;
import app.playback.MusicRepository;
import app.playback.TrackSearcher;
import app.result.LoadResult;
import app.search.MatchCallable;
import app.ui.UiBuilder;

import com.zalveria.data.MusicDao;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.data.PlaylistTrackEntity;
import com.zalveria.source.MusicModels;
import com.zalveria.source.MusicSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class PlaylistImportTask implements Runnable {
    /**
     * Stored as Content, but run casts it back to MusicRepository, which is the type the
     * constructor takes.
     */
    public final Content host;
    public final String text;
    public final String playlistName;
    /**
     * These UI references are not touched here; they are only carried through to the
     * ImportDialogAction posted at the end.
     */
    public final boolean[] busy; public final TextView[] buttons; public final LinearLayout resultContainer;
    public final UiBuilder ui; public final Runnable onDone; public final HostActivity listener; public final Dialog[] dialogs;

    public PlaylistImportTask(MusicRepository controller, String text, String playlistName,
                       boolean[] busy, TextView[] buttons, LinearLayout resultContainer,
                       UiBuilder ui, Runnable onDone, HostActivity listener, Dialog[] dialogs) {
        this.host = controller;
        this.text = text;
        this.playlistName = playlistName;
        this.busy = busy;
        this.buttons = buttons;
        this.resultContainer = resultContainer;
        this.ui = ui;
        this.onDone = onDone;
        this.listener = listener;
        this.dialogs = dialogs;
    }

    @Override
    public void run() {
        boolean[] busy = this.busy;
        TextView[] buttons = this.buttons;
        LinearLayout resultContainer = this.resultContainer;
        UiBuilder ui = this.ui;
        Runnable onDone = this.onDone;
        HostActivity listener = this.listener;
        Dialog[] dialogs = this.dialogs;
        MusicRepository host = (MusicRepository) this.host;
        // Parse the lines here, then match them in parallel on the searcher's executor.
        TrackSearcher disc = host.discoverService;
        List<TrackSearcher.ParsedTitle> parsed;
        String text = this.text;
        // Null or blank text gives an empty list, which becomes failure code 5 below.
        if (text == null || text.trim().isEmpty()) {
            parsed = Collections.emptyList();
        } else {
            List<TrackSearcher.ParsedTitle> out = new ArrayList<>();
            // Splits on both LF and CRLF line endings.
            for (String rawLine : text.split("\\r?\\n")) {
                String line = rawLine.trim();
                // Blank lines and lines beginning with "#" or "//" are skipped.
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) continue;
                // Removes the first match of LIST_PREFIX_PATTERN and then the first match of
                // DURATION_SUFFIX_PATTERN; a line left empty after that is skipped.
                String cleaned = TrackSearcher.LIST_PREFIX_PATTERN.matcher(line).replaceFirst("").trim();
                cleaned = TrackSearcher.DURATION_SUFFIX_PATTERN.matcher(cleaned).replaceFirst("").trim();
                if (cleaned.isEmpty()) continue;
                String title, artist = "";
                // BOOK_TITLE_PATTERN is tried first, and its two groups give the title and the
                // artist. Otherwise DASH_SPLIT_PATTERN's first group is the title, and its second
                // group is cut at the first " - ", so "Artist - Live" yields the artist "Artist".
                // A line that matches neither becomes the whole title with an empty artist.
                java.util.regex.Matcher m = TrackSearcher.BOOK_TITLE_PATTERN.matcher(cleaned);
                if (m.matches()) { title = m.group(1).trim(); artist = m.group(2).trim(); }
                else {
                    m = TrackSearcher.DASH_SPLIT_PATTERN.matcher(cleaned);
                    if (m.matches()) {
                        title = m.group(1).trim();
                        String after = m.group(2).trim();
                        int dash = after.indexOf(" - ");
                        artist = dash > 0 ? after.substring(0, dash).trim() : after;
                    } else { title = cleaned; }
                }
                if (title.isEmpty()) continue;
                // The trimmed original line is kept as rawLine so that unmatched rows can show
                // what was typed.
                out.add(new TrackSearcher.ParsedTitle(line, title, artist));
                // Parsing stops after 500 entries; later lines are neither matched nor reported.
                if (out.size() >= 500) break;
            }
            parsed = out;
        }
        LoadResult<MusicModels.ImportPlaylistReport> result;
        if (parsed.isEmpty()) {
            result = LoadResult.failure(5);
        } else {
            // A null or blank name falls back to a fixed default name.
            String name = (playlistName != null && !playlistName.trim().isEmpty())
                    ? playlistName.trim() : "导入歌单";
            // Match every line in parallel, then collect the results in line order.
            List<MusicSource> importSources = disc.sourcesSupplier.get();
            List<Callable<MusicModels.ImportMatchItem>> importTasks = new ArrayList<>(parsed.size());
            for (TrackSearcher.ParsedTitle p : parsed) {
                importTasks.add(new MatchCallable(disc, p, importSources, 1));
            }
            List<MusicModels.ImportMatchItem> report = new ArrayList<>(parsed.size());
            try {
                // invokeAll returns the futures in task order, so futures.get(i) pairs with
                // parsed.get(i); tasks still running at the 30-second limit are cancelled.
                List<java.util.concurrent.Future<MusicModels.ImportMatchItem>> futures =
                        disc.executor.invokeAll(importTasks, 30, TimeUnit.SECONDS);
                for (int i = 0; i < parsed.size(); i++) {
                    java.util.concurrent.Future<MusicModels.ImportMatchItem> f = futures.get(i);
                    MusicModels.ImportMatchItem item;
                    // A cancelled (timed-out) or failed task becomes an unmatched item carrying
                    // the raw line, so a slow or failing lookup never drops its line from the
                    // report.
                    if (f.isDone() && !f.isCancelled()) {
                        try {
                            item = f.get();
                        } catch (Exception e) {
                            item = new MusicModels.ImportMatchItem(parsed.get(i).rawLine, false, null);
                        }
                    } else {
                        item = new MusicModels.ImportMatchItem(parsed.get(i).rawLine, false, null);
                    }
                    report.add(item);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                report = null;
            }
            if (report == null) {
                result = LoadResult.failure(6);
            } else {
                // Every parsed line stays in the report; matched tracks are counted
                // and deduplicated by canonical id before they go into the playlist.
                List<MusicModels.ImportMatchItem> items = report;
                // matchedCount counts every matched line, duplicates included, while matchedTracks
                // keeps only the first occurrence of each canonical id, in line order. For
                // example, three lines matching the same track give a matchedCount of 3 and one
                // playlist row.
                Set<String> seenCanonicalKeys = new LinkedHashSet<>();
                List<MusicModels.CanonicalTrack> matchedTracks = new ArrayList<>();
                int matchedCount = 0;
                for (MusicModels.ImportMatchItem item : items) {
                    if (item.matched && item.track != null) {
                        matchedCount++;
                        if (seenCanonicalKeys.add(item.track.canonicalId)) {
                            matchedTracks.add(item.track);
                        }
                    }
                }
                // playlistId stays 0 when there is no DAO. Nothing is written in that case, and
                // the fallback entity below is skipped because it needs an id above 0.
                long playlistId = 0L;
                MusicDao dao = disc.dao;
                if (dao != null) {
                    long now = System.currentTimeMillis();
                    // The cover comes from the first kept track, or is empty when nothing matched;
                    // the playlist is still created with zero matches.
                    String cover = matchedTracks.isEmpty()
                            ? "" : matchedTracks.get(0).coverUrl;
                    playlistId = dao.insertPlaylist(new PlaylistEntity(
                            name, "IMPORTED", cover, "", 10, now, now));
                    List<PlaylistTrackEntity> orderedRows =
                            new ArrayList<>(matchedTracks.size());
                    // Positions follow the deduplicated order, so rows are numbered 0, 1, 2 and so
                    // on, with no gaps for duplicates or unmatched lines.
                    for (int i = 0; i < matchedTracks.size(); i++) {
                        orderedRows.add(new PlaylistTrackEntity(
                                playlistId, matchedTracks.get(i).canonicalId, i, now));
                    }
                    if (!orderedRows.isEmpty()) {
                        dao.upsertPlaylistTracks(orderedRows);
                    }
                }
                // totalLines is the number of parsed entries, so skipped blank, comment and
                // over-limit lines are not counted.
                result = LoadResult.success(new MusicModels.ImportPlaylistReport(
                        playlistId, name, parsed.size(), matchedCount, items));
            }
        }
        PlaylistEntity successPlaylist = null;
        if (result.isSuccess() && result.value != null) {
            // Looks the new id up among the user's playlists so that the open button gets the
            // stored entity when one is found.
            List<PlaylistEntity> existing = host.getUserPlaylists();
            PlaylistEntity existingPlaylist = null;
            if (existing != null) {
                for (PlaylistEntity candidate : existing) {
                    if (candidate != null && candidate.id == result.value.playlistId) {
                        existingPlaylist = candidate;
                        break;
                    }
                }
            }
            PlaylistEntity playlist = existingPlaylist;
            // If no stored playlist matches and the id is positive, a minimal entity is built with
            // that id. It is named from the report, or from the requested name when the report
            // name is empty.
            if (playlist == null && result.value.playlistId > 0) {
                long now = System.currentTimeMillis();
                playlist = new PlaylistEntity(
                        result.value.playlistName.isEmpty() ? playlistName : result.value.playlistName,
                        "IMPORTED", null, "", 0, now, now);
                playlist.id = result.value.playlistId;
            }
            successPlaylist = playlist;
        }
        // Posted on both the success and the failure paths; this follow-up is what clears the busy
        // flag and restores the button.
        AppExecutors.postToMain(new ImportDialogAction(busy, buttons, resultContainer, result, ui, onDone, successPlaylist, listener, dialogs));
    }
}
