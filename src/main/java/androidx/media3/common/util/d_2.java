/*
 * Runs one of many small background or UI actions as a single Runnable: the int kind given at
 * construction picks a branch of run(), and the three Object fields carry that branch's arguments,
 * cast back to the types it expects. Many branches call a repository, DAO, downloader or bitmap
 * loader and then hand their result to AppExecutors.postToMain. Kind 12 posts a kind-10 instance
 * of this same class to finish on the main thread. Branches that edit the player queue read and
 * write controller state only inside the controller's lock, then persist or load from a snapshot
 * outside it. The two artwork branches complete a SettableFuture instead of posting.
 */
package androidx.media3.common.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.h_2;

import app.playback.PlaybackController;
import app.playback.ResolveResult;
import app.playback.MusicRepository;
import app.playback.DownloadObserver;
import app.playback.Content;
import app.playback.PlayMode;

import com.google.common.util.concurrent.SettableFuture;
import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.data.AppSettings;
import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.MusicDao;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.data.TrackCanonicalEntity;
import com.zalveria.player.CoverArt;
import com.zalveria.player.MusicPlaybackService;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.player.PlayerActivity;
import com.zalveria.source.MusicModels;

import app.concurrent.AppExecutors;
import app.download.DownloadManager;
import app.download.DeleteTaskRunnable;
import app.discover.DetailPage;
import app.discover.CollectionActionTask;
import app.action.HostActivity;
import app.action.UiHelpers;
import app.library.ImportActionTask;
import app.library.MinePage;
import app.offline.OfflinePage;
import app.offline.CacheClearAction;
import app.offline.OfflineRefreshTask;
import app.roam.ResultConsumer;
import app.roam.RoamPanel;
import app.ui.UiBuilder;
import app.ui.settings.AboutPage;
import app.ui.settings.SettingsPage2;
import app.diag.DiagnosticsPanel;
import app.player.ui.EqualizerController;
import app.player.ui.EqualizerDialogs;
import app.player.ui.BitmapCallback;
import app.player.ui.PlayerMenuAction;
import app.player.ui.StreamResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import app.result.LoadResult;

public final class d_2 implements Runnable {
    /**
     * Selects the branch in run(): kinds 7 through 28 each have their own case, and any other
     * value falls into the default dialog-options branch.
     */
    public final int c;
    /**
     * Second argument from the generic constructor, but the artwork loader when built through the
     * artwork constructor.
     */
    public final Object e;
    /**
     * First argument from the generic constructor; the SettableFuture when built through the
     * artwork constructor, which is where kinds 22 and 23 read it.
     */
    public final Object d;
    /**
     * Third argument; with the artwork constructor this is the artwork source, which kind 23 reads
     * as a Uri and kind 22 as a byte array.
     */
    public final Object f;

    /**
     * Artwork constructor: puts the future in d and the source in f, the same slots that kinds 22
     * and 23 read, so kind 22 or 23 here lets run() complete that future.
     */
    public d_2(final MusicPlaybackService.ArtworkBitmapLoader loader, final Object source, final SettableFuture future, final int kind) {
        this.c = kind;
        this.e = loader;
        this.f = source;
        this.d = future;
    }

    /**
     * Generic constructor: arguments land in d, e and f in order, and each branch casts them back,
     * so a kind paired with the wrong argument types fails with ClassCastException only when run()
     * executes.
     */
    public d_2(final Object first, final Object second, final Object third, final int kind) {
        this.c = kind;
        this.d = first;
        this.e = second;
        this.f = third;
    }

    @Override
    public final void run() {
        final int kind = this.c;
        switch (kind) {
            // Fallback branch: does nothing for a null result, and otherwise passes the options to
            // the consumer only while the dialog in the one-element array is unset or still
            // showing, so a dismissed dialog suppresses the callback.
            default: {
                final ResolveResult resolveResult = (ResolveResult) this.d;
                final Dialog[] dialogRef = (Dialog[]) this.e;
                final java.util.function.Consumer consumer = (java.util.function.Consumer) this.f;
                if (resolveResult != null) {
                    final Dialog dialog = dialogRef[0];
                    if (dialog == null || dialog.isShowing()) {
                        consumer.accept(resolveResult.options);
                    }
                }
                return;
            }
            // The Content argument must be a MusicRepository; the playlist read happens here, and
            // the list goes with the repository and track to an h_2 of kind 14 posted to the main
            // thread.
            case 28: {
                final PlayerActivity playerActivity = (PlayerActivity) this.d;
                final Content content = (Content) this.e;
                final MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) this.f;
                final MusicRepository repository = (MusicRepository) content;
                final List<PlaylistEntity> playlists = repository.getUserPlaylists();
                AppExecutors.postToMain(new h_2(playerActivity, playlists, repository, track, 14));
                return;
            }
            case 27: {
                final PlayerActivity playerActivity = (PlayerActivity) this.d;
                final ResolveResult resolveResult = (ResolveResult) this.e;
                final MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) this.f;
                // App.instance may be null, in which case there is neither a downloader nor
                // settings and the branch ends by posting kind 22.
                final App instance = App.instance;
                DownloadManager downloader = null;
                if (instance != null) {
                    downloader = instance.downloader;
                }
                AppSettings settings = null;
                if (instance != null) {
                    settings = instance.settings;
                }
                // Quality comes from the download_quality setting, with HIGH_320's code as the
                // fallback passed to settings.text; the resolve result's quality is used only when
                // settings are missing.
                MusicModels.Quality quality;
                if (settings != null) {
                    quality = MusicModels.Quality.fromCode(settings.text("download_quality", MusicModels.Quality.HIGH_320.code));
                }
                else {
                    quality = resolveResult.quality;
                }
                // With a downloader the track is queued and PlayerMenuAction kind 21 is posted;
                // without one nothing is queued and kind 22 is posted instead.
                if (downloader != null) {
                    downloader.enqueue(track, quality);
                    AppExecutors.postToMain(new PlayerMenuAction(playerActivity, 21));
                    return;
                }
                AppExecutors.postToMain(new PlayerMenuAction(playerActivity, 22));
                return;
            }
            case 26: {
                final MusicPlayerController musicPlayerController = (MusicPlayerController) this.d;
                final MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) this.e;
                final String source = (String) this.f;
                final StreamResolver playbackStore = musicPlayerController.playbackStore;
                // Both the per-track entry and the per-source entry are dropped before the router
                // records the source's failure for this track.
                playbackStore.invalidateTrack(track);
                playbackStore.invalidateSource(source);
                // The router can be null, and then the cache entries are still dropped but no
                // failure is recorded.
                final MusicRepository sourceRouter = StreamResolver.getSourceRouter();
                if (sourceRouter != null) {
                    sourceRouter.recordSourceFailure(track, source);
                }
                return;
            }
            case 25: {
                final MusicPlayerController musicPlayerController = (MusicPlayerController) this.d;
                final Content content = (Content) this.e;
                final String scene = (String) this.f;
                // The Content argument must be a MusicRepository; the repository call runs before
                // the lock is taken.
                final LoadResult sceneTracks = ((MusicRepository) content).recommendForScene(12, scene);
                // A failed, null or empty result returns without touching the queue or taking the
                // lock.
                if (!sceneTracks.isSuccess() || sceneTracks.value == null || ((List) sceneTracks.value).isEmpty()) {
                    return;
                }
                boolean added;
                final ArrayList<MusicModels.CanonicalTrack> queueSnapshot;
                final int currentIndex;
                synchronized (musicPlayerController.lock) {
                    added = false;
                    for (final MusicModels.CanonicalTrack track : (List<MusicModels.CanonicalTrack>) sceneTracks.value) {
                        // Null entries are skipped, and so is any track whose canonicalId
                        // indexOfTrack reports at a non-negative index; other tracks are appended
                        // to the end of the queue.
                        if (track != null && musicPlayerController.indexOfTrack(track.canonicalId) < 0) {
                            musicPlayerController.tracks.add(track);
                            added = true;
                        }
                    }
                    // The queue copy and currentIndex are taken together inside the lock, so
                    // saveQueue gets a matching pair even if the queue changes once the lock is
                    // released.
                    queueSnapshot = new ArrayList<MusicModels.CanonicalTrack>(musicPlayerController.tracks);
                    currentIndex = musicPlayerController.currentIndex;
                }
                // Persisting and the state notification happen outside the lock and only when at
                // least one track was appended.
                if (added) {
                    StreamResolver.saveQueue(currentIndex, -1L, queueSnapshot);
                    musicPlayerController.notifyStateChanged();
                }
                return;
            }
            // Binds the controller to a service and its ExoPlayer. The listener moves from the old
            // player to the new one only when the instance differs. A new non-null player gets the
            // stored playback speed and, when its audio session id is positive, recreated effects.
            case 24: {
                final MusicPlayerController musicPlayerController = (MusicPlayerController) this.d;
                final MusicPlaybackService service = (MusicPlaybackService) this.e;
                final ExoPlayer player = (ExoPlayer) this.f;
                musicPlayerController.service = service;
                final Player previousPlayer = musicPlayerController.player;
                if (previousPlayer != player) {
                    if (previousPlayer != null) {
                        previousPlayer.removeListener(musicPlayerController.playerListener);
                    }
                    musicPlayerController.player = player;
                    if (player != null) {
                        player.addListener(musicPlayerController.playerListener);
                        final EqualizerController volumeController = musicPlayerController.volumeController;
                        final float playbackSpeed;
                        // The speed is read under the EqualizerController's own monitor, not under
                        // the controller lock.
                        synchronized (volumeController) {
                            playbackSpeed = volumeController.playbackSpeed;
                        }
                        musicPlayerController.player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
                        final int audioSessionId = musicPlayerController.player.getAudioSessionId();
                        if (audioSessionId > 0) {
                            musicPlayerController.volumeController.recreateEffects(audioSessionId);
                        }
                    }
                }
                // Resume the pending track, or the current one if playback was meant to continue.
                MusicModels.CanonicalTrack track;
                int index;
                long positionMs;
                boolean playWhenReady;
                synchronized (musicPlayerController.lock) {
                    // Example with 5 tracks: pendingIndex 2 resumes track 2 at pendingPositionMs,
                    // plays according to pendingAutoPlay, and resets pendingIndex to -1. With
                    // pendingIndex -1, currentIndex 1 and pendingAutoPlay true, track 1 resumes
                    // from positionMs and plays. In any other case nothing is loaded.
                    if (musicPlayerController.pendingIndex >= 0 && musicPlayerController.pendingIndex < musicPlayerController.tracks.size()) {
                        index = musicPlayerController.pendingIndex;
                        positionMs = musicPlayerController.pendingPositionMs;
                        playWhenReady = musicPlayerController.pendingAutoPlay;
                        track = musicPlayerController.tracks.get(index);
                        musicPlayerController.pendingIndex = -1;
                    }
                    else if (musicPlayerController.currentIndex >= 0 && musicPlayerController.currentIndex < musicPlayerController.tracks.size() && musicPlayerController.pendingAutoPlay) {
                        index = musicPlayerController.currentIndex;
                        positionMs = musicPlayerController.positionMs;
                        playWhenReady = true;
                        track = musicPlayerController.tracks.get(index);
                    }
                    else {
                        index = -1;
                        positionMs = 0L;
                        playWhenReady = false;
                        track = null;
                    }
                    // Cleared on every path, so a later bind does not resume playback again unless
                    // the flag is set anew.
                    musicPlayerController.pendingAutoPlay = false;
                }
                // loadTrack runs outside the lock and is skipped when no player is bound, for
                // example after this branch received a null ExoPlayer.
                if (track != null && musicPlayerController.player != null) {
                    musicPlayerController.loadTrack(track, index, positionMs, playWhenReady);
                }
                return;
            }
            // Loads artwork from the Uri on the thread running this task. A null bitmap becomes an
            // IOException, and any Throwable, errors included, goes into the future, so each path
            // completes it.
            case 23: {
                final MusicPlaybackService.ArtworkBitmapLoader artworkBitmapLoader = (MusicPlaybackService.ArtworkBitmapLoader) this.e;
                final Uri uri = (Uri) this.f;
                final SettableFuture future = (SettableFuture) this.d;
                try {
                    final Bitmap loadBitmapFromUri = artworkBitmapLoader.loadBitmapFromUri(uri);
                    if (loadBitmapFromUri != null) {
                        future.set(loadBitmapFromUri);
                    }
                    else {
                        future.setException(new IOException("ARTWORK_UNAVAILABLE"));
                    }
                }
                catch (final Throwable throwable) {
                    future.setException(throwable);
                }
                return;
            }
            // Same completion rules as kind 23, but the bytes are decoded through the static
            // decodeSampled, so the loader stored in e is not used.
            case 22: {
                final byte[] artworkData = (byte[]) this.f;
                final SettableFuture future = (SettableFuture) this.d;
                try {
                    final Bitmap decodeSampled = MusicPlaybackService.ArtworkBitmapLoader.decodeSampled(artworkData);
                    if (decodeSampled != null) {
                        future.set(decodeSampled);
                    }
                    else {
                        future.setException(new IOException("DECODE_FAILED"));
                    }
                }
                catch (final Throwable throwable) {
                    future.setException(throwable);
                }
                return;
            }
            // Load failures are swallowed, and the BitmapCallback carrying the consumer is posted
            // to the main thread even then, with a null bitmap. Only a non-null bitmap enters the
            // shared cover cache under its URL.
            case 21: {
                final Context context = (Context) this.d;
                final String coverUrl = (String) this.e;
                final java.util.function.Consumer consumer = (java.util.function.Consumer) this.f;
                Bitmap bitmap = null;
                try {
                    bitmap = CoverArt.loadBitmap(context, coverUrl);
                    if (bitmap != null) {
                        CoverArt.BitmapCache.cache.put(coverUrl, bitmap);
                    }
                }
                catch (final Throwable ignored) {}
                AppExecutors.postToMain(new BitmapCallback(consumer, bitmap, 1));
                return;
            }
            // Restyles the speed chips against selectedSpeed[0]. A chip counts as selected when
            // its speed lies within 0.03 of that value, so a chip for 1.0 matches a stored 1.02
            // but not 1.05. Null views are skipped.
            case 20: {
                final float[] selectedSpeed = (float[]) this.d;
                final TextView[] speedViews = (TextView[]) this.e;
                final UiBuilder ui = (UiBuilder) this.f;
                // The fixed bound of 6 requires both PLAYBACK_SPEEDS and speedViews to hold at
                // least six entries.
                for (int index = 0; index < 6; index++) {
                    // 1 doubles as Typeface.BOLD for the selected chip.
                    final int selected = Math.abs(EqualizerDialogs.PLAYBACK_SPEEDS[index] - selectedSpeed[0]) < 0.03f ? 1 : 0;
                    final TextView view = speedViews[index];
                    if (view != null) {
                        view.setTextColor(ui.color((selected != 0) ? R.color.accent : R.color.text_secondary));
                        view.setTypeface(null, selected);
                        view.setBackground(ui.rippleBackground(ui.roundedBackground((selected != 0) ? R.color.primary_container : R.color.surface_subtle, R.dimen.radius_chip)));
                    }
                }
                return;
            }
            // Opens the download-quality dialog with the given quality preselected; the answer
            // goes to a ResultConsumer of kind 1 that holds the page and its settings.
            case 19: {
                final SettingsPage2 settingsPage2 = (SettingsPage2) this.d;
                final MusicModels.Quality quality = (MusicModels.Quality) this.e;
                final AppSettings appSettings = (AppSettings) this.f;
                final ResultConsumer resultConsumer = new ResultConsumer(settingsPage2, appSettings, 1);
                UiHelpers.showQualityDialog(settingsPage2.builder, R.string.settings_download_quality, quality, resultConsumer);
                return;
            }
            case 18: {
                final AboutPage aboutPage = (AboutPage) this.d;
                final HostActivity hostActivity = (HostActivity) this.e;
                final UiBuilder builder = (UiBuilder) this.f;
                final AboutPage.SlidingWindow window = aboutPage.tapWindow;
                final long elapsedRealtime = SystemClock.elapsedRealtime();
                boolean triggered = false;
                // Counts taps within the window; enough of them opens the diagnostics panel.
                synchronized (window) {
                    // If the current time is earlier than the last recorded event, the history is
                    // discarded before this tap is counted.
                    final long lastEvent = window.lastEvent;
                    if (lastEvent != Long.MIN_VALUE && elapsedRealtime < lastEvent) {
                        window.timestamps.clear();
                    }
                    window.lastEvent = elapsedRealtime;
                    // Old taps are evicted from the front. Example with windowMillis 2000 and
                    // maxEvents 5: taps at 0, 500, 1000, 1500 and 1900 trigger on the fifth. A tap
                    // at 2600 instead would first evict the ones at 0 and 500.
                    while (!window.timestamps.isEmpty() && elapsedRealtime - window.timestamps.peekFirst() > window.windowMillis) {
                        window.timestamps.removeFirst();
                    }
                    window.timestamps.addLast(elapsedRealtime);
                    if (window.timestamps.size() >= window.maxEvents) {
                        // Clearing on trigger means opening the panel again takes a full new
                        // series of maxEvents taps.
                        window.timestamps.clear();
                        triggered = true;
                    }
                }
                // The host must be a MainActivity, and the page is pushed outside the window lock.
                if (triggered && hostActivity != null) {
                    ((MainActivity) hostActivity).pushPage(new DiagnosticsPanel(hostActivity, builder));
                }
                return;
            }
            case 17: {
                final RoamPanel roamPanel = (RoamPanel) this.d;
                final Dialog[] dialogRef = (Dialog[]) this.e;
                final String scene = (String) this.f;
                // The picker dialog is dismissed whenever it is still showing, even when the
                // chosen scene matches the current one.
                final Dialog dialog = dialogRef[0];
                if (dialog != null && dialog.isShowing()) {
                    dialogRef[0].dismiss();
                }
                final String sceneKey = RoamPanel.sanitizeScene(scene);
                // Settings, play mode, title and reload change only when the sanitized scene
                // differs. scene must be non-null.
                if (!roamPanel.scene.equals(sceneKey)) {
                    roamPanel.scene = sceneKey;
                    final App instance = App.instance;
                    if (instance != null) {
                        final AppSettings settings = instance.settings;
                        if (settings != null) {
                            settings.putText("roam_scene", sceneKey);
                        }
                    }
                    // Only the "heart" key also switches the player to heart mode; every other
                    // scene leaves the play mode as it was.
                    if ("heart".equals(sceneKey) && instance != null) {
                        final MusicPlayerController player = instance.player;
                        if (player != null) {
                            player.setPlayMode(PlayMode.HEART_MODE);
                        }
                    }
                    final TextView sceneTitle = roamPanel.sceneTitle;
                    if (sceneTitle != null) {
                        sceneTitle.setText(roamPanel.sceneTitleText());
                    }
                    roamPanel.reload(true);
                }
                return;
            }
            case 16: {
                final RoamPanel roamPanel = (RoamPanel) this.d;
                final MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) this.e;
                final LoadResult loadResult = (LoadResult) this.f;
                // Stale lyric results are dropped. They apply only while the panel is not paused,
                // the track still matches lyricTrackId, and the load succeeded with a non-null
                // value.
                if (!roamPanel.paused && track.canonicalId.equals(roamPanel.lyricTrackId) && loadResult != null && loadResult.isSuccess()) {
                    final Object lyrics = loadResult.value;
                    if (lyrics != null) {
                        roamPanel.lyrics = (MusicModels.LyricData) lyrics;
                        roamPanel.updateLyrics();
                    }
                }
                return;
            }
            // Gathers the offline page's data before posting it in an OfflineRefreshTask. A
            // negative cache size is clamped to 0, and the size is 0 without a host. The download
            // tasks are copied, and their canonical track rows are fetched in one DAO lookup.
            case 15: {
                final OfflinePage offlinePage = (OfflinePage) this.d;
                final DownloadObserver downloadObserver = (DownloadObserver) this.e;
                final MusicDao musicDao = (MusicDao) this.f;
                final HostActivity host = offlinePage.host;
                final long cacheSize = (host != null) ? Math.max(0L, ((MainActivity) host).getCacheSize()) : 0L;
                List<DownloadTaskEntity> tasks = null;
                if (downloadObserver != null) {
                    // The observer must be a DownloadManager; a null observer or a null task list
                    // yields an empty snapshot.
                    tasks = ((DownloadManager) downloadObserver).getTasks();
                }
                List<DownloadTaskEntity> taskSnapshot;
                if (tasks == null) {
                    taskSnapshot = Collections.emptyList();
                }
                else {
                    // The copy keeps the posted task from holding the downloader's own list.
                    taskSnapshot = new ArrayList<DownloadTaskEntity>(tasks);
                }
                // A LinkedHashMap keeps the DAO's order; a repeated canonicalId keeps its first
                // position but ends up with the last row seen.
                final LinkedHashMap<String, TrackCanonicalEntity> tracksById = new LinkedHashMap<String, TrackCanonicalEntity>();
                if (musicDao != null && !taskSnapshot.isEmpty()) {
                    final ArrayList<String> canonicalIds = new ArrayList<String>();
                    for (final DownloadTaskEntity downloadTaskEntity : taskSnapshot) {
                        // Null tasks and tasks with an empty canonicalId are left out of the
                        // lookup, and the DAO is not called when no id remains.
                        if (downloadTaskEntity != null && !downloadTaskEntity.canonicalId.isEmpty()) {
                            canonicalIds.add(downloadTaskEntity.canonicalId);
                        }
                    }
                    if (!canonicalIds.isEmpty()) {
                        final List<TrackCanonicalEntity> tracksByIds = musicDao.findTracksByIds(canonicalIds);
                        if (tracksByIds != null) {
                            for (final TrackCanonicalEntity trackCanonicalEntity : tracksByIds) {
                                if (trackCanonicalEntity != null) {
                                    tracksById.put(trackCanonicalEntity.canonicalId, trackCanonicalEntity);
                                }
                            }
                        }
                    }
                }
                AppExecutors.postToMain(new OfflineRefreshTask(offlinePage, cacheSize, taskSnapshot, tracksById));
                return;
            }
            // Cancels and removes one download: the id is marked cancelled, the deletion runs on
            // the IO executor, and CacheClearAction kind 6 is posted to the main thread without
            // waiting for the delete.
            case 14: {
                final OfflinePage offlinePage = (OfflinePage) this.d;
                final App app = (App) this.e;
                final DownloadTaskEntity downloadTaskEntity = (DownloadTaskEntity) this.f;
                final DownloadManager downloader = app.downloader;
                final long id = downloadTaskEntity.id;
                // The id is added to cancelledIds before DeleteTaskRunnable is queued, so the set
                // already holds it when that task starts.
                downloader.cancelledIds.add(id);
                AppExecutors.ioExecutor.execute(new DeleteTaskRunnable(downloader, id));
                AppExecutors.postToMain(new CacheClearAction(offlinePage, 6));
                return;
            }
            // Plays one downloaded task as a one-track queue. Without a player it shows
            // error_unavailable and returns.
            case 13: {
                final OfflinePage offlinePage = (OfflinePage) this.d;
                final DownloadTaskEntity downloadTaskEntity = (DownloadTaskEntity) this.e;
                final TrackCanonicalEntity trackCanonicalEntity = (TrackCanonicalEntity) this.f;
                final App instance = App.instance;
                MusicPlayerController player = null;
                if (instance != null) {
                    player = instance.player;
                }
                if (player == null) {
                    UiHelpers.showToastResource(offlinePage.builder.context, R.string.error_unavailable);
                    return;
                }
                final MusicModels.Quality fromCode = MusicModels.Quality.fromCode(downloadTaskEntity.targetQuality);
                final String canonicalId = downloadTaskEntity.canonicalId;
                // The catalog row may be null. Missing values fall back to the canonicalId as
                // title, empty strings for artist, album and cover, 0 for duration, and an empty
                // file path.
                String title;
                if (trackCanonicalEntity != null && trackCanonicalEntity.title != null) {
                    title = trackCanonicalEntity.title;
                }
                else {
                    title = canonicalId;
                }
                String artist;
                if (trackCanonicalEntity != null && trackCanonicalEntity.artist != null) {
                    artist = trackCanonicalEntity.artist;
                }
                else {
                    artist = "";
                }
                String album;
                if (trackCanonicalEntity != null && trackCanonicalEntity.album != null) {
                    album = trackCanonicalEntity.album;
                }
                else {
                    album = "";
                }
                final MusicModels.VersionTag versionTag = MusicModels.VersionTag.fromString(trackCanonicalEntity != null ? trackCanonicalEntity.versionTag : null);
                long durationMs;
                if (trackCanonicalEntity != null) {
                    durationMs = trackCanonicalEntity.durationMs;
                }
                else {
                    durationMs = 0L;
                }
                String coverUrl;
                if (trackCanonicalEntity != null && trackCanonicalEntity.coverUrl != null) {
                    coverUrl = trackCanonicalEntity.coverUrl;
                }
                else {
                    coverUrl = "";
                }
                String filePath;
                if ((filePath = downloadTaskEntity.filePath) == null) {
                    filePath = "";
                }
                final List<MusicModels.TrackCandidate> candidates = Collections.emptyList();
                // The track lists the task's target quality as its only quality and no candidates,
                // and the queue starts at index 0.
                player.setQueue(Collections.singletonList(new MusicModels.CanonicalTrack(canonicalId, title, artist, album, versionTag, durationMs, coverUrl, filePath, Collections.singletonList(fromCode), 1, false, true, candidates)), 0);
                return;
            }
            // The Content argument must be a MusicRepository; the repository call happens here,
            // and its result travels with the same page and controller to a kind-10 instance
            // posted to the main thread.
            case 12: {
                final MinePage minePage = (MinePage) this.d;
                final Content content = (Content) this.e;
                final PlaybackController playbackController = (PlaybackController) this.f;
                final LoadResult heartTracks = ((MusicRepository) content).recommendForScene(10, "scene:heart");
                AppExecutors.postToMain(new d_2(minePage, heartTracks, playbackController, 10));
                return;
            }
            // Deletes the playlist by its id through the repository, then posts ImportActionTask
            // kind 0 for the page.
            case 11: {
                final MinePage minePage = (MinePage) this.d;
                final Content content = (Content) this.e;
                final PlaylistEntity playlistEntity = (PlaylistEntity) this.f;
                ((MusicRepository) content).deletePlaylist(playlistEntity.id);
                AppExecutors.postToMain(new ImportActionTask(minePage, 0));
                return;
            }
            // Main-thread end of kind 12: it does nothing while refreshPending is set. A
            // successful non-empty result replaces the queue from index 0 and shows
            // player_mode_heart; anything else shows mine_heart_empty_hint. The controller must be
            // a MusicPlayerController.
            case 10: {
                final MinePage minePage = (MinePage) this.d;
                final LoadResult loadResult = (LoadResult) this.e;
                final PlaybackController playbackController = (PlaybackController) this.f;
                if (minePage.refreshPending) {
                    return;
                }
                final UiBuilder factory = minePage.factory;
                if (loadResult != null && loadResult.isSuccess() && loadResult.value != null && !((List) loadResult.value).isEmpty()) {
                    ((MusicPlayerController) playbackController).setQueue((List<MusicModels.CanonicalTrack>) loadResult.value, 0);
                    UiHelpers.showToastResource(factory.context, R.string.player_mode_heart);
                    return;
                }
                UiHelpers.showToastResource(factory.context, R.string.mine_heart_empty_hint);
                return;
            }
            case 9: {
                final DownloadObserver downloadObserver = (DownloadObserver) this.d;
                final MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) this.e;
                final UiBuilder uiBuilder = (UiBuilder) this.f;
                final DownloadManager downloader = (DownloadManager) downloadObserver;
                // A non-empty completed file path counts as already downloaded, so only a toast is
                // shown. A null or empty path queues the track at UiHelpers.getDownloadQuality().
                final String downloadedPath = downloader.getCompletedFilePath(track.canonicalId);
                if (downloadedPath != null && !downloadedPath.isEmpty()) {
                    UiHelpers.showToastResource(uiBuilder.context, R.string.download_completed);
                }
                else {
                    downloader.enqueue(track, UiHelpers.getDownloadQuality());
                    UiHelpers.showToastResource(uiBuilder.context, R.string.download_started);
                }
                return;
            }
            // Removes one track from the shown playlist. The DAO delete is skipped when the DAO is
            // missing or the id is null or empty, but CollectionActionTask kind 2 is posted either
            // way.
            case 8: {
                final DetailPage collectionSection = (DetailPage) this.d;
                final Content content = (Content) this.e;
                final MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) this.f;
                final long playlistId = collectionSection.playlist.id;
                final String canonicalId = track.canonicalId;
                final MusicDao dao = ((MusicRepository) content).dao;
                if (dao != null && canonicalId != null && !canonicalId.isEmpty()) {
                    dao.deletePlaylistTrack(playlistId, canonicalId);
                }
                AppExecutors.postToMain(new CollectionActionTask(collectionSection, 2));
                return;
            }
            // Queues the given track at the given quality on the passed DownloadManager, with no
            // UI follow-up.
            case 7: {
                ((DownloadManager) this.d).enqueue((MusicModels.CanonicalTrack) this.e, (MusicModels.Quality) this.f);
                return;
            }
        }
    }
}
