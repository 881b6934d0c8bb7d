/*
 * Fields are general slots whose meaning depends on kind: the page, trigger view and results for
 * step 0, and the player, track, quality and start position for steps 1 and 2. Each step first
 * compares its request id with the owner's current counter and returns early when a newer request
 * has replaced it. Step 1 resolves the stream and builds the media source, then posts a new step-2
 * task to the player's main handler, so resolving stays off the thread that drives the player.
 */
package app.discover;

import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.exoplayer.source.MediaSource;

import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.player.ui.StreamCacheManager;
import app.player.ui.StreamResolver;
import app.result.LoadResult;
import app.ui.UiBuilder;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import java.util.Collections;
import java.util.List;

/**
 * Runs one of three deferred steps chosen by {@code kind}: applying refreshed daily tracks to the
 * discover page (0), resolving a track's stream (1), or starting playback of a resolved stream (2).
 */
public final class PlaybackTask implements Runnable {
    /**
     * Any value other than 0 or 1 takes the playback branch.
     */
    public final int kind;
    public final Object target;
    public final int requestId;
    public final Object payload;
    public final Object extra;
    public final boolean flag;
    public final long position;

    /**
     * General form used for steps 0 and 1; for step 0, flag and position carry the personalized
     * flag and the feed version.
     */
    public PlaybackTask(Object target, int requestId, Object payload, Object extra, boolean flag, long position, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
        this.payload = payload;
        this.extra = extra;
        this.flag = flag;
        this.position = position;
    }

    /**
     * Builds step 2 from step 1's output: stream in payload, media source in extra, start offset
     * in position.
     */
    public PlaybackTask(MusicPlayerController player, int requestId, MusicModels.PlayStream stream, boolean playWhenReady, MediaSource source, long startPositionMs) {
        this.kind = 2;
        this.target = player;
        this.requestId = requestId;
        this.payload = stream;
        this.flag = playWhenReady;
        this.extra = source;
        this.position = startPositionMs;
    }

    public void run() {
        switch (kind) {
            case 0: {
        var self = (DiscoverPage) target;
        // A result for a load other than the latest pending one is dropped.
        if (self.destroyed || requestId != self.pendingLoads) return;
        self.dirty = false;
        var trigger = (TextView) payload;
        var loaded = (LoadResult<List<MusicModels.CanonicalTrack>>) extra;
        trigger.setEnabled(true);
        trigger.setAlpha(1f);
        // Failure, a null value and an empty list all end here without changing the feed; only a
        // failure shows a toast.
        var tracks = loaded != null && loaded.isSuccess() && loaded.value != null ? loaded.value : null;
        if (tracks == null || tracks.isEmpty()) {
            if (loaded != null && !loaded.isSuccess()) UiHelpers.showToast(self.ui.context, UiBuilder.errorMessage(self.ui.context, loaded));
            return;
        }
        // Caps the preview at 9 tracks, for example 12 become the first 9.
        if (tracks.size() > 9) tracks = tracks.subList(0, 9);
        var currentDaily = self.feed;
        // Only the daily tracks are replaced, and charts, playlists and recent tracks carry over;
        // without an existing feed they start empty.
        self.feed = currentDaily != null
                ? new MusicModels.DiscoverFeed(tracks, currentDaily.charts, currentDaily.featuredPlaylists, currentDaily.recentTracks)
                : new MusicModels.DiscoverFeed(tracks, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        self.personalized = flag;
        self.lastVersion = position;
        // When the daily section exists, only it is rebuilt; otherwise the whole page state is
        // redrawn.
        if (self.dailyContainer != null) {
            self.dailyContainer.removeAllViews();
            self.dailyContainer.addView(self.buildTrackHeader(self.feed.dailyPreview));
            self.dailyContainer.addView(self.buildTrackPager(self.feed.dailyPreview));
        } else {
            self.showCurrentState();
        }
        return;
            }
            case 1: {
        var mp = (MusicPlayerController) target;
        if (requestId != mp.requestId.get()) return;
        var section = (MusicModels.CanonicalTrack) payload;
        var quality = (MusicModels.Quality) extra;
        var configResult = StreamResolver.getAppSettings();
        // The crossfade setting is clamped to 0 through 8 seconds, so 10 becomes 8 and a negative
        // value becomes 0.
        mp.fadeOutSeconds = configResult != null ? Math.max(0, Math.min(8, configResult.integer("crossfade_sec", 0))) : 0;
        LoadResult<MusicModels.PlayStream> streamResult = mp.playbackStore.resolveStream(section, quality, false);
        // Checked again because resolving may take time, during which a newer request can start.
        if (requestId != mp.requestId.get()) return;
        // An empty URL is handled as a failure, and the failed result is handed to the main
        // handler.
        if (!streamResult.isSuccess() || streamResult.value == null || streamResult.value.url.isEmpty()) {
            mp.mainHandler.post(new androidx.media3.common.util.b_2(mp, requestId, streamResult, 6));
            return;
        }
        var stream = streamResult.value;
        mp.lastFailedId = stream.internalSourceId != null ? stream.internalSourceId : "";
        var cacheKey = StreamCacheManager.buildCacheKey(section.canonicalId, stream.quality);
        var metadata = StreamResolver.buildMediaMetadata(section);
        var mediaSource = mp.cacheStore.createMediaSource(stream.url, stream.format, cacheKey, stream.headers, metadata);
        // Playback setup is posted to the player's main handler as a kind-2 task carrying the same
        // request id.
        mp.mainHandler.post(new PlaybackTask(mp, requestId, stream, flag, mediaSource, position));
        AppExecutors.ioExecutor.execute(new androidx.media3.exoplayer.analytics.n_2(14, section));
        return;
            }
            default: {
        var mp = (MusicPlayerController) target;
        // Also returns once the player has been released to null.
        if (requestId != mp.requestId.get() || mp.player == null) return;
        var stream = (MusicModels.PlayStream) payload;
        var mediaSource = (MediaSource) extra;
        synchronized (mp.lock) {
            mp.defaultQuality = stream.quality;
            // The stream duration fills in only an unknown duration, for example 215 seconds
            // becomes 215000 ms.
            if (stream.durationSec > 0 && mp.durationMs <= 0) mp.durationMs = stream.durationSec * 1000L;
        }
        // The fade applies only when playback starts at once; 3 seconds gives min(1400, 1500) =
        // 1400 ms, starting at volume 0.15.
        if (mp.fadeOutSeconds > 0 && flag) {
            mp.fadingIn = true;
            mp.fadeStartTime = System.currentTimeMillis();
            mp.fadeDurationMs = Math.min(1400, mp.fadeOutSeconds * 500);
            mp.player.setVolume(0.15f);
        } else {
            mp.fadingIn = false;
            mp.player.setVolume(1f);
        }
        // A zero or negative offset uses TIME_UNSET, so playback starts at the default position.
        mp.player.setMediaSource(mediaSource, position > 0 ? position : C.TIME_UNSET);
        mp.player.prepare();
        mp.player.setPlayWhenReady(flag);
        mp.notifyStateChanged();
            }
        }
    }
}
