/*
 * Keeps one app-wide music queue and its playback state, and drives an ExoPlayer taken from a
 * bound playback service. The queue, current index, shuffle order and status fields are guarded by
 * a single lock object. Player listener callbacks and a 500 ms main-thread ticker update that
 * state, and each change is broadcast as a snapshot posted to the main thread. Each track load
 * goes through loadTrack, which bumps a request counter so later code can tell stale background
 * results apart; requests made while there is no player are parked in the pending fields. Playback
 * errors re-resolve an online stream once, then skip ahead a bounded number of times, while the
 * next track's stream is prefetched with a debounce and at most once per current track.
 */
package com.zalveria.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.n_2;

import app.concurrent.AppExecutors;
import app.player.ui.EqualizerController;
import app.player.ui.NotifyTask;
import app.player.ui.PlaybackControlTask;
import app.player.ui.SettingsApplyTask;
import app.player.ui.SleepTimer;
import app.player.ui.StreamCacheManager;
import app.player.ui.StreamRefreshTask;
import app.player.ui.StreamResolver;
import app.player.ui.UiActionTask;
import app.library.ResultConsumer;
import app.playback.CacheOptions;
import app.playback.FetchOptions;
import app.playback.MusicRepository;
import app.playback.PlayMode;
import app.playback.PlaybackController;
import app.playback.ResolveCallback;
import app.playback.ResolveResult;
import app.roam.ProgressTask;
import app.discover.ActionRunnable;
import app.discover.DispatchRunnable;
import app.discover.PlaybackTask;
import app.player.ui.StreamStartTask;

import com.zalveria.data.AppSettings;
import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import app.result.LoadResult;

/**
 * 音乐播放中枢 (单例)，持有播放队列与播放状态，驱动播放服务中的 Player。
 */
public final class MusicPlayerController implements PlaybackController {

    // =====================================================================
    //  常量
    // =====================================================================
    private static final long REQUEST_DEBOUNCE_MS  = 3000L;   // 预取下一首前的延迟
    /**
     * Compared with retryCount, which loadTrack resets to 0, so each newly loaded track gets at
     * most one re-resolve before the error path falls through to skipping.
     */
    private static final int  MAX_RETRY            = 1;       // 单曲播放失败后重新解析的次数上限
    /**
     * The effective cap is min(queue size - 1, this value). With 2 tracks only one consecutive
     * skip is allowed; with 5 tracks two are allowed. skipCount resets on STATE_READY, in setQueue
     * and on a non-retry advance.
     */
    private static final int  MAX_SKIP             = 2;       // 连续跳播上限 (防死循环)
    /**
     * The ticker saves progress at most once per this interval; pausing also saves, through
     * onIsPlayingChanged.
     */
    private static final long POSITION_SAVE_MS     = 5000L;   // 进度持久化节流

    // =====================================================================
    //  单例
    // =====================================================================
    public static MusicPlayerController sInstance;

    /**
     * Synchronized lazy creation: only the first caller's Context is used, and later calls ignore
     * their argument.
     */
    public static synchronized MusicPlayerController getInstance(Context c) {
        if (sInstance == null) sInstance = new MusicPlayerController(c);
        return sInstance;
    }

    // =====================================================================
    //  依赖
    // =====================================================================
    public final Context appContext;
    /**
     * Listener broadcasts, the progress ticker, prefetch timers and player commands are all posted
     * here, so they run on the main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final StreamResolver playbackStore;
    public final StreamCacheManager cacheStore;
    public final EqualizerController volumeController;

    /**
     * notifyProgress iterates this list on the main thread while other threads may add or remove
     * entries; copy-on-write iteration works on a snapshot, so no lock is taken.
     */
    public final CopyOnWriteArrayList<ResolveCallback> listeners =
            new CopyOnWriteArrayList<ResolveCallback>();

    /**
     * Incremented only by loadTrack. Background tasks are handed the value current when they were
     * queued, and the prefetch timer compares its captured value against it to drop work for a
     * track that has since changed.
     */
    public final AtomicInteger requestId = new AtomicInteger(0); // 请求序号, 防止旧请求返回覆盖新状态
    public final Random random = new Random();

    /** 状态互斥锁 */
    public final Object lock = new Object();

    // ---- 播放队列与状态 (lock 保护) ----
    public final ArrayList<MusicModels.CanonicalTrack> tracks = new ArrayList<MusicModels.CanonicalTrack>();
    /**
     * A permutation of indices into tracks; shufflePos points into this list, not into tracks.
     */
    public final ArrayList<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * -1 means no current track, so every reader bound-checks it before calling tracks.get.
     */
    public int currentIndex = -1;
    public int shufflePos = -1;
    /**
     * Counts re-resolves of the current track in the error path; cleared per load.
     */
    public int retryCount;
    public int skipCount;
    /**
     * Set once per loaded track when the ticker passes 80% of a track longer than 10 s. It gates
     * the single progress report and is cleared by loadTrack.
     */
    public boolean prefetchTriggered;
    /**
     * Canonical id of the current track for which a next-track prefetch has already been issued;
     * an empty string means none yet.
     */
    public String lastPrefetchId = "";
    /**
     * Canonical id of the current track for which the ticker's near-end check has already run, so
     * that check fires once per track.
     */
    public String lastRequestedId = "";
    /**
     * Volatile because onPlayerError reads it outside the lock; that path clears it before queuing
     * its background task, so each failed id is handled once.
     */
    public volatile String lastFailedId = "";

    /**
     * Cycling rules live in nextIndex and peekNextIndex; only SHUFFLE uses shuffleOrder.
     */
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public MusicModels.Quality quality;
    /**
     * The chained assignment starts both fields at the same value, and setQuality keeps them
     * equal. Snapshots report defaultQuality, while loads and prefetches read quality.
     */
    public MusicModels.Quality defaultQuality = quality = MusicModels.Quality.HIGH_320;

    /**
     * Mirrors of player state kept under the lock so snapshotState can build a consistent view
     * without calling the player.
     */
    public boolean playing;
    public boolean buffering;
    public long positionMs;
    public long durationMs;
    public long bufferedMs;
    public MusicModels.LyricData lyrics;
    public LoadResult<?> lastError;

    // ---- 会话状态 ----
    public FetchOptions sessionState = FetchOptions.defaults();

    // ---- Player 就绪前挂起的播放请求 ----
    public int pendingIndex = -1;
    /**
     * Start position and auto-play flag of a request made while player was null.
     */
    public long pendingPositionMs;
    public boolean pendingAutoPlay;

    // ---- 延迟预取任务 ----
    public Runnable pendingTimer;

    // ---- 结尾淡出秒数 ----
    public volatile int fadeOutSeconds;

    /**
     * Touched only by the ticker on the main thread, so it needs no lock; its starting value of 0
     * makes the first tick save right away.
     */
    public long lastSaveTime;

    /**
     * Also serves as the sleep timer state. startSleepTimer and onPlaybackEnded both synchronize
     * on this object before touching its fields.
     */
    public final SleepTimer positionTracker;

    // ---- 播放器 ----
    public MusicPlaybackService service;
    /**
     * Service binding state, next to the player reference below.
     */
    public boolean serviceBound;
    /**
     * Read without the lock from several threads, so methods copy it to a local before
     * null-checking. It starts null, and while it is null playTrack parks requests in the pending
     * fields.
     */
    public ExoPlayer player;

    // =====================================================================
    //  构造
    // =====================================================================
    public MusicPlayerController(Context context) {
        // Holding the application context rather than the caller's keeps this long-lived singleton
        // from retaining a shorter-lived context.
        this.appContext      = context.getApplicationContext();
        // The cache manager is created first because the resolver below is built with it.
        this.cacheStore   = StreamCacheManager.getInstance(appContext);
        this.volumeController = new EqualizerController(StreamResolver.getAppSettings());
        this.playbackStore= new StreamResolver(appContext, cacheStore);
        // Built with callbacks bound to this controller, so the timer can call back into it.
        this.positionTracker = new SleepTimer(
                new ResultConsumer(1, this),
                new PlaybackControlTask(this, 1));

        // Queued on the IO executor as the last constructor step, after every dependency field
        // above has been assigned.
        AppExecutors.ioExecutor.execute(new PlaybackControlTask(this, 5));
    }

    // =====================================================================
    //  Player 事件监听器 (核心)
    // =====================================================================
    public final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onAudioSessionIdChanged(int audioSessionId) {
            // Audio effects are tied to an audio session, so they are rebuilt each time the player
            // reports a new session id.
            volumeController.recreateEffects(audioSessionId);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Local copy so a concurrent change to the player field cannot turn into a null
            // dereference halfway through.
            Player p = player;
            if (p == null) return;
            boolean isBuffering = (playbackState == Player.STATE_BUFFERING);
            // The duration is read outside the lock; only the field writes below need it.
            long dur = p.getDuration();

            synchronized (lock) {
                buffering = isBuffering;
                // Only a positive, known duration replaces the catalog value set at load time; an
                // unknown duration leaves the previous value.
                if (dur > 0 && dur != C.TIME_UNSET) durationMs = dur;
                if (playbackState == Player.STATE_READY) {
                    skipCount = 0; // 能稳定播放 → 重置跳播计数
                    lastError = null;
                }
            }

            // Returns before the shared broadcast; the end handler sends its own broadcast on the
            // paths where it changes state.
            if (playbackState == Player.STATE_ENDED) {
                cancelPendingTimer();
                onPlaybackEnded();
                return;
            }
            // Prefetching starts once the track is ready and stops when the player goes idle, so
            // no timer outlives a stopped player.
            if (playbackState == Player.STATE_READY) {
                schedulePrefetch();
            } else if (playbackState == Player.STATE_IDLE) {
                cancelPendingTimer();
            }
            notifyStateChanged();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Removing the ticker before posting it keeps a single ticker chain even when playing
            // toggles quickly.
            synchronized (lock) {
                playing = isPlaying;
            }
            if (isPlaying) {
                mainHandler.removeCallbacks(progressTicker);
                mainHandler.post(progressTicker);
                Player p = player;
                // Prefetch is scheduled here too because playback can resume after READY was
                // already reached, which fires no new state change.
                if (p != null && p.getPlaybackState() == Player.STATE_READY) {
                    schedulePrefetch();
                }
            } else {
                // On pause: stop the ticker, drop any pending prefetch and save the position right
                // away instead of waiting for the throttle.
                cancelProgressTick();
                cancelPendingTimer();
                saveProgress();
            }
            notifyStateChanged();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Any pending prefetch belongs to the failed track, so it is cancelled first.
            cancelPendingTimer();
            // The volatile id is read once so the branches below work on a single value.
            String failedId = lastFailedId;
            MusicModels.CanonicalTrack track;
            MusicModels.Quality q;
            long pos;
            int retries;
            boolean canSkip;
            synchronized (lock) {
                track = (currentIndex >= 0 && currentIndex < tracks.size())
                        ? tracks.get(currentIndex) : null;
                q = quality;
                Player p = player;
                // Prefers the player's live position, clamped at 0, so a retry resumes close to
                // where the error happened; without a player the last ticked position is used.
                pos = p != null ? Math.max(0L, p.getCurrentPosition()) : positionMs;
                retries = retryCount;
                // For example, 3 tracks with skipCount 1 gives min(2, 2) = 2, so 1 < 2 allows a
                // skip; 2 tracks with skipCount 1 gives min(1, 2) = 1, so no further skip.
                canSkip = tracks.size() > 1 && skipCount < Math.min(tracks.size() - 1, MAX_SKIP);
            }
            // Only online tracks (empty localUri) are re-resolved, and only while retries is below
            // MAX_RETRY; local files go straight to the skip path.
            if (track != null && track.localUri.isEmpty() && retries < MAX_RETRY) {
                // 在线曲目：重新解析一次流地址
                int id = requestId.get();
                // The request id is read without incrementing it, so the re-resolve task stays
                // tied to the load that failed.
                synchronized (lock) {
                    retryCount++;
                    buffering = true;
                }
                notifyStateChanged();
                // The task receives the computed skip allowance and the original error, so the
                // retry path has both.
                AppExecutors.audioExecutor.execute(new StreamStartTask(
                        MusicPlayerController.this, id, track, failedId, q, pos, canSkip, error));
            } else {
                // Runs only when this track has failed before and a failed id was recorded;
                // clearing it first keeps the background task from being queued twice for the same
                // id.
                if (track != null && track.localUri.isEmpty() && !failedId.isEmpty()) {
                    lastFailedId = "";
                    AppExecutors.ioExecutor.execute(new androidx.media3.common.util.d_2(
                            MusicPlayerController.this, track, failedId, 26));
                }
                // playNextTrack(true) keeps skipCount, so consecutive failures add up toward the
                // cap.
                if (canSkip) {
                    synchronized (lock) {
                        skipCount++;
                    }
                    playNextTrack(true);
                } else {
                    // 无可用跳播 → 终态错误
                    synchronized (lock) {
                        // Nothing is left to try: the state is marked stopped and the error is
                        // stored for the snapshot.
                        buffering = false;
                        playing = false;
                        lastError = LoadResult.fromThrowable(error);
                    }
                    notifyStateChanged();
                }
            }
        }
    };

    // ---- 开头淡入 ----
    public long fadeStartTime;
    public int fadeDurationMs;
    public boolean fadingIn;

    // =====================================================================
    //  UI 进度定时器
    // =====================================================================
    public final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread every 500 ms while playing; it syncs position, drives fades,
            // reports progress and can trigger a prefetch.
            Player p = player;
            if (p != null) {
                // A negative position from the player is clamped to 0.
                long pos = Math.max(0L, p.getCurrentPosition());
                long dur = player.getDuration();
                long buffered = Math.max(0L, player.getBufferedPosition());
                // Captured before the lock so a prefetch queued below carries the request id that
                // was current during this tick.
                int id = requestId.get();

                long d;
                MusicModels.Quality q;
                MusicModels.CanonicalTrack currentTrack;
                boolean doReport;
                MusicModels.CanonicalTrack nextTrack;

                // State updates and the choice of next track happen in one locked step, so
                // currentIndex and shufflePos cannot shift between them.
                synchronized (lock) {
                    positionMs = pos;
                    if (dur > 0 && dur != C.TIME_UNSET) durationMs = dur;
                    d = durationMs;
                    bufferedMs = buffered;
                    q = quality;

                    if (currentIndex >= 0 && currentIndex < tracks.size()) {
                        currentTrack = tracks.get(currentIndex);
                        // 播放超过 80% 时上报一次
                        if (!prefetchTriggered && d > 10_000L && pos * 100L >= d * 80L) {
                            // Example: d = 200000 and pos = 160000 gives 16,000,000 >= 16,000,000,
                            // so the report fires once.
                            prefetchTriggered = true;
                            doReport = true;
                        } else {
                            doReport = false;
                        }

                        // Near end means within 25 s of the end or past 80%. For a 60 s track that
                        // starts at 35 s; for a 300 s track it starts at 240 s.
                        boolean nearEnd = d > 0L && (d - pos <= 25_000L || 100L * pos >= 80L * d);
                        // Runs once per current track; lastRequestedId records the track for which
                        // the check already ran.
                        if (nearEnd && tracks.size() > 1
                                && !currentTrack.canonicalId.equals(lastRequestedId)) {
                            // 计算下一首
                            int ti = peekNextIndex();
                            // ti != currentIndex matters in shuffle mode, where the order can wrap
                            // back to the current track.
                            if (ti >= 0 && ti < tracks.size() && ti != currentIndex) {
                                nextTrack = tracks.get(ti);
                                // Set before the cache check, so a later tick does not repeat this
                                // work for the same track.
                                lastRequestedId = currentTrack.canonicalId;
                                if (lastRequestedId.equals(lastPrefetchId)) {
                                    // 已为当前曲目预取过：下一首缓存仍有效则不再预取
                                    boolean cached = false;
                                    if (nextTrack != null) {
                                        // The cache key depends on the quality, so entries for
                                        // another quality are never treated as hits.
                                        String ck = StreamResolver.buildCacheKey(nextTrack, q);
                                        ConcurrentHashMap<String, StreamResolver.CacheEntry> cache =
                                                playbackStore.cache;
                                        StreamResolver.CacheEntry entry = cache.get(ck);
                                        if (entry != null) {
                                            // Freshness is judged against the resolver's own
                                            // clock; a stale entry is removed with remove(key,
                                            // value), which keeps an entry another thread has just
                                            // replaced.
                                            if (entry.isFresh(playbackStore.clock.getAsLong())) {
                                                cached = true;
                                            } else {
                                                cache.remove(ck, entry);
                                            }
                                        }
                                    }
                                    // A fresh cached stream means no network fetch is needed, so
                                    // nextTrack is cleared.
                                    if (cached) nextTrack = null;
                                    else lastPrefetchId = currentTrack.canonicalId;
                                } else {
                                    lastPrefetchId = currentTrack.canonicalId;
                                }
                            } else {
                                nextTrack = null;
                            }
                        } else {
                            nextTrack = null;
                        }
                    } else {
                        currentTrack = null;
                        doReport = false;
                        nextTrack = null;
                    }
                }

                if (player != null) {
                    // Fade-in raises the volume linearly with elapsed time, bounded to [0.15, 1].
                    if (fadingIn) {
                        // Example: fadeDurationMs 2000 and 500 ms elapsed gives 0.25; at 100 ms,
                        // 0.05 is raised to 0.15. Math.max(1, …) avoids dividing by zero.
                        float targetVol = Math.min(1.0F, Math.max(0.15F,
                                (float) (System.currentTimeMillis() - fadeStartTime) / Math.max(1, fadeDurationMs)));
                        player.setVolume(targetVol);
                        if (targetVol >= 1.0F) {
                            fadingIn = false;
                        }
                    } else {
                        // Fade-out runs only when fade-in is not active, and only when the track
                        // is longer than 2.5 times the fade window.
                        int fadeSec = fadeOutSeconds;
                        if (fadeSec > 0) {
                            long sec = fadeSec;
                            // Example: 8 s of fade-out needs a track longer than 20000 ms; with
                            // 4000 ms left the volume is 0.5, and with 500 ms left 0.0625 is
                            // raised to 0.1.
                            if (d > 2500L * sec) {
                                long remaining = d - pos;
                                long fadeWindowMs = sec * 1000L;
                                if (remaining > 0 && remaining <= fadeWindowMs) {
                                    // 在淡出区间内平滑降低音量，最低降至 0.1
                                    float targetVol = Math.max(0.1F, (float) remaining / fadeWindowMs);
                                    player.setVolume(targetVol);
                                }
                            }
                        }
                    }
                }

                // The report and the prefetch are queued outside the lock, using values captured
                // while it was held.
                if (doReport && currentTrack != null) {
                    String canonicalId = currentTrack.canonicalId;
                    AppExecutors.ioExecutor.execute(
                            new androidx.media3.exoplayer.audio.d_2(canonicalId, pos, 4));
                }
                // The prefetch carries id, so its result can be matched to the load that was
                // current during this tick.
                if (nextTrack != null) {
                    AppExecutors.netExecutor.execute(
                            new StreamRefreshTask(MusicPlayerController.this, id, nextTrack, q, 0));
                }

                // Throttles saves to one every POSITION_SAVE_MS while ticking.
                long now = System.currentTimeMillis();
                if (now - lastSaveTime >= POSITION_SAVE_MS) {
                    lastSaveTime = now;
                    saveProgress();
                }
                notifyProgress();
            }

            // Keeps ticking while play is requested but not yet playing, such as during buffering,
            // so the UI position keeps updating.
            Player np = player;
            if (np != null && (np.isPlaying() || player.getPlayWhenReady())) {
                mainHandler.postDelayed(this, 500L);
            }
        }
    };

    // =====================================================================
    //  对外 API
    // =====================================================================

    /** 监听器管理 */
    public void addListener(ResolveCallback listener) {
        // Null listeners are ignored, and addIfAbsent prevents duplicates; the new listener gets
        // the current snapshot posted right away instead of waiting for the next change.
        if (listener == null) return;
        listeners.addIfAbsent(listener);
        final ResolveResult state = snapshotState();
        mainHandler.post(new ActionRunnable(listener, state, 28));
    }

    public void removeListener(ResolveCallback listener) {
        // Removal takes effect for broadcasts that iterate after this call.
        if (listener != null) listeners.remove(listener);
    }

    public void setQueue(List<MusicModels.CanonicalTrack> newTracks, int startIndex) {
        // A null or empty list, or one with only null entries (checked below), leaves the current
        // queue untouched.
        if (newTracks == null || newTracks.isEmpty()) return;
        final ArrayList<MusicModels.CanonicalTrack> filtered = new ArrayList<MusicModels.CanonicalTrack>();
        for (MusicModels.CanonicalTrack t : newTracks) if (t != null) filtered.add(t);
        if (filtered.isEmpty()) return;
        // startIndex is clamped into range: 5 on a 3-track list becomes 2, and -1 becomes 0.
        final int idx = Math.max(0, Math.min(filtered.size() - 1, startIndex));
        MusicModels.CanonicalTrack target;
        synchronized (lock) {
            tracks.clear();
            tracks.addAll(filtered);
            currentIndex = idx;
            // Passing idx puts the starting track first in the shuffle order, so shuffle continues
            // from it.
            rebuildShuffle(idx);
            positionMs = 0;
            // The catalog duration is shown until the player reports a real one.
            durationMs = filtered.get(idx).durationMs;
            bufferedMs = 0;
            lastError = null;
            skipCount = 0;
            target = filtered.get(idx);
        }
        // 持久化播放队列
        StreamResolver.saveQueue(idx, 0L, filtered);
        // The queue is saved from the local filtered list, outside the lock; playback starts at
        // position 0 with auto-play on.
        playTrack(target, idx, 0, true);
    }

    public void playTrack(MusicModels.CanonicalTrack track, int index, long positionMs, boolean autoPlay) {
        // Posted before the player check, so it is queued in both branches.
        mainHandler.post(new PlaybackControlTask(this, 4));

        // Player 未就绪 → 记录待播放请求
        if (player == null) {
            // With no player, the request is parked; the request id is not incremented, and
            // buffering is shown only if playback was requested.
            synchronized (lock) {
                pendingIndex    = index;
                pendingPositionMs = positionMs;
                pendingAutoPlay = autoPlay;
                buffering     = autoPlay;
                lyrics          = null;
                lastError       = null;
            }
            recordTrackPlay(requestId.get(), track);
            notifyStateChanged();
            return;
        }
        // With a player available, the track is loaded right away.
        loadTrack(track, index, positionMs, autoPlay);
    }

    public void loadTrack(MusicModels.CanonicalTrack track, int index, long startMs, boolean autoPlay) {
        // Incrementing first makes every earlier task that holds an older id a stale one.
        int id = requestId.incrementAndGet();
        // Resets all per-track state, including the retry and prefetch guards, so the new track
        // starts clean.
        synchronized (lock) {
            currentIndex = index;
            buffering = true;
            lastError = null;
            lyrics = null;
            positionMs = Math.max(0L, startMs);
            durationMs = track.durationMs;
            bufferedMs = 0L;
            retryCount = 0;
            prefetchTriggered = false;
            lastPrefetchId = "";
            lastRequestedId = "";
            lastFailedId = "";
        }
        // Drops any prefetch timer scheduled for the previous track.
        cancelPendingTimer();
        notifyStateChanged();
        recordTrackPlay(id, track);
        MusicModels.Quality q;
        synchronized (lock) {
            q = quality;
        }
        // The audio task gets the new id, the quality read under the lock, and the requested start
        // position.
        AppExecutors.audioExecutor.execute(new PlaybackTask(this, id, track, q, autoPlay, startMs, 1));
    }

    /**
     * isRetry is true on the error path, so skipCount keeps counting; a normal advance resets it.
     */
    public void playNextTrack(boolean isRetry) {
        String currentId = "";
        PlayMode mode;
        int next;
        MusicModels.CanonicalTrack target;
        synchronized (lock) {
            if (tracks.isEmpty()) return;
            mode = playMode;
            if (currentIndex >= 0 && currentIndex < tracks.size()) {
                currentId = tracks.get(currentIndex).canonicalId;
            }
            // nextIndex moves shufflePos as a side effect, so it must run inside the lock.
            next = nextIndex(true);
            if (next >= 0 && next < tracks.size()) {
                currentIndex = next;
                target = tracks.get(next);
                positionMs = 0L;
                durationMs = target.durationMs;
                if (!isRetry) {
                    skipCount = 0;
                }
            } else {
                target = null;
            }
        }
        // 心动模式下队列将尽 → 后台补充曲目
        if (mode == PlayMode.HEART_MODE && tracks.size() <= 3 && !currentId.isEmpty()) {
            // In HEART_MODE, when three or fewer tracks remain, more are fetched in the
            // background, keyed by the track that was playing.
            MusicRepository repository = StreamResolver.getSourceRouter();
            if (repository != null) {
                AppExecutors.netExecutor.execute(
                        new androidx.media3.common.util.d_2(this, repository, currentId, 25));
            }
        }
        if (target != null) {
            // Position 0 for the new index is saved before playback starts, so a restart resumes
            // on the new track.
            StreamResolver.saveLastPosition(next, 0L);
            playTrack(target, next, 0L, true);
        }
    }

    public void seekTo(long positionMs) {
        // Negative targets are clamped to 0, and the stored position is updated at once so
        // snapshots show the target before the player catches up.
        long target = Math.max(0L, positionMs);
        synchronized (lock) {
            this.positionMs = target;
        }
        mainHandler.post(new androidx.media3.exoplayer.audio.d_2(this, target, 3));
    }

    public void setPlayMode(PlayMode mode) {
        // A null mode falls back to SEQUENTIAL.
        if (mode == null) mode = PlayMode.SEQUENTIAL;
        boolean modeChanged = false;
        synchronized (lock) {
            modeChanged = (playMode != mode);
            playMode = mode;
            // Choosing SHUFFLE reshuffles even if shuffle was already on, with the current track
            // kept at the front.
            if (mode == PlayMode.SHUFFLE) rebuildShuffle(currentIndex);
            // A real mode change clears the prefetch guards, because the next track may differ
            // under the new order.
            if (modeChanged) {
                lastPrefetchId = "";
                lastRequestedId = "";
            }
        }
        // 模式切换时取消待执行的预取
        if (modeChanged) {
            cancelPendingTimer();
            mainHandler.post(new PlaybackControlTask(this, 8));
        }
        // The mode is saved on the IO executor only when app settings are available.
        AppSettings s = StreamResolver.getAppSettings();
        if (s != null) AppExecutors.ioExecutor.execute(
                new UiActionTask(s, mode, 0));
        notifyStateChanged();
    }

    /** 播放速度 */
    public void setPlaybackSpeed(float speed) {
        EqualizerController controller = volumeController;
        float applied;
        // The speed is clamped and stored under the controller's own monitor; the value read back
        // is the one applied to the player.
        synchronized (controller) {
            float clamped = controller.playbackSpeed = EqualizerController.clampSpeed(speed);
            if (controller.settings != null) {
                // The clamped speed is saved only when the controller has settings.
                AppExecutors.ioExecutor.execute(new SettingsApplyTask(controller, clamped, 0));
            }
            applied = controller.playbackSpeed;
        }

        // The player change is posted to the main thread.
        mainHandler.post(new SettingsApplyTask(this, applied, 1));
    }

    public void setQuality(MusicModels.Quality q) {
        // A null quality falls back to HIGH_320.
        if (q == null) q = MusicModels.Quality.HIGH_320;
        final MusicModels.Quality target;
        boolean wasPlaying;
        MusicModels.CanonicalTrack current;
        int idx;
        long pos;
        synchronized (lock) {
            quality = q;
            defaultQuality = q;
            wasPlaying = playing;
            if (currentIndex >= 0 && currentIndex < tracks.size()) {
                current = tracks.get(currentIndex);
                idx = currentIndex;
                pos = positionMs;
            } else {
                current = null;
                idx = -1;
                pos = 0L;
            }
            target = q;
        }
        AppSettings s = StreamResolver.getAppSettings();
        if (s != null) AppExecutors.ioExecutor.execute(
                new UiActionTask(s, target, 1));
        // For an online current track a new quality means a different stream. The whole stream
        // cache is cleared and the track is reloaded at its saved position, keeping its playing or
        // paused state.
        if (current != null && current.localUri.isEmpty()) {
            // 在线曲目音质变化 → 清预取缓存，按新音质重新加载
            playbackStore.cache.clear();
            // A local track, or an empty queue, only needs a state broadcast.
            playTrack(current, idx, pos, wasPlaying);
        } else {
            notifyStateChanged();
        }
    }

    /** 调整歌词偏移并持久化 */
    public void adjustLyricOffset(int deltaMs) {
        String cid = "";
        int offset;
        synchronized (lock) {
            MusicModels.LyricData current = lyrics;
            // With lyrics loaded the offset adds up: 200 plus a delta of -500 gives -300, stored
            // in a copy made by withOffset.
            if (current != null) {
                offset = current.offsetMs + deltaMs;
                cid = (lyrics = current.withOffset(offset)).canonicalId;
            } else {
                // Without lyrics, 0 is saved for the current track rather than the delta.
                offset = 0;
                if (currentIndex >= 0 && currentIndex < tracks.size()) {
                    cid = tracks.get(currentIndex).canonicalId;
                }
            }
        }
        // The offset is saved only when a canonical id was found.
        if (cid != null && !cid.isEmpty()) {
            AppExecutors.ioExecutor.execute(new DispatchRunnable(cid, offset, 4));
        }
        notifyStateChanged();
    }

    /** 同步队列中曲目的收藏状态 */
    public void updateFavorite(String canonicalId, boolean favorite) {
        // A null or empty id is ignored.
        if (canonicalId == null || canonicalId.isEmpty()) return;
        boolean changed;
        synchronized (lock) {
            changed = false;
            // Every queue entry with this id is updated, since the same track can appear more than
            // once; entries are replaced with copies made by withFavorite.
            for (int i = 0; i < tracks.size(); i++) {
                MusicModels.CanonicalTrack track = tracks.get(i);
                if (canonicalId.equals(track.canonicalId) && track.favorite != favorite) {
                    tracks.set(i, track.withFavorite(favorite));
                    changed = true;
                }
            }
        }
        if (changed) notifyStateChanged();
    }

    /** 睡眠定时 */
    public void startSleepTimer(long durationMs, boolean finishCurrentTrack) {
        // The timer is scheduled from its clock's current time while holding its monitor, the same
        // one onPlaybackEnded uses.
        SleepTimer timer = positionTracker;
        synchronized (timer) {
            timer.schedule(((androidx.media3.common.b_2) timer.clock).f(), durationMs, finishCurrentTrack);
        }
    }

    // =====================================================================
    //  内部实现
    // =====================================================================

    /** 按当前播放模式算出下一首/上一首索引 (需在 lock 内调用) */
    public int nextIndex(boolean forward) {
        // The caller must hold lock. A single-track queue returns 0 in every mode.
        if (tracks.isEmpty()) return -1;
        if (tracks.size() == 1) return 0;
        if (playMode == PlayMode.SHUFFLE) {
            // A size mismatch means the queue changed since the last shuffle, so the order is
            // rebuilt around the current track.
            if (shuffleOrder.size() != tracks.size()) rebuildShuffle(currentIndex);
            if (shuffleOrder.isEmpty()) return 0;
            if (forward) {
                // With 4 entries, shufflePos 3 moves forward to 0 and shufflePos 0 moves back to
                // 3; adding the size first keeps the modulo non-negative.
                shufflePos = (shufflePos + 1) % shuffleOrder.size();
            } else {
                shufflePos = (shuffleOrder.size() + shufflePos - 1) % shuffleOrder.size();
            }
            return shuffleOrder.get(shufflePos);
        }
        // Sequential order wraps around: with 5 tracks, index 4 moves forward to 0.
        if (forward) {
            return (currentIndex + 1) % tracks.size();
        }
        // Index 0 moves back to (5 + 0 - 1) % 5 = 4.
        return (tracks.size() + currentIndex - 1) % tracks.size();
    }

    /**
     * Same result as nextIndex(true) but leaves shufflePos unchanged, so the ticker and prefetch
     * can look ahead; the caller must hold lock.
     */
    public int peekNextIndex() {
        if (tracks.isEmpty()) return -1;
        if (tracks.size() == 1) return 0;
        if (playMode == PlayMode.SHUFFLE) {
            if (shuffleOrder.size() != tracks.size()) rebuildShuffle(currentIndex);
            if (shuffleOrder.isEmpty()) return 0;
            // With shufflePos at -1 this returns the first entry of the order.
            return shuffleOrder.get((shufflePos + 1) % shuffleOrder.size());
        }
        return (currentIndex + 1) % tracks.size();
    }

    /**
     * The caller must hold lock.
     */
    public void rebuildShuffle(int activeIndex) {
        shuffleOrder.clear();
        for (int i = 0; i < tracks.size(); i++) shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder, random);
        // Example: a shuffled [2, 0, 3, 1] with activeIndex 3 becomes [3, 2, 0, 1] with shufflePos
        // 0, so the next forward step plays track 2.
        if (activeIndex >= 0 && activeIndex < tracks.size()) {
            // Integer.valueOf selects remove(Object) rather than remove(int index).
            shuffleOrder.remove(Integer.valueOf(activeIndex));
            shuffleOrder.add(0, Integer.valueOf(activeIndex));
            shufflePos = 0;
        } else {
            shufflePos = -1;
        }
    }

    /**
     * The index and position are read together under the lock and saved outside it.
     */
    public void saveProgress() {
        int idx; long pos;
        synchronized (lock) { idx = currentIndex; pos = positionMs; }
        StreamResolver.saveLastPosition(idx, pos);
    }

    /** 记录曲目播放 */
    public void recordTrackPlay(int id, MusicModels.CanonicalTrack track) {
        // A null track does nothing.
        if (track == null) return;
        AppExecutors.ioExecutor.execute(
                new androidx.media3.common.util.b_2(this, id, track, 4));
    }

    /**
     * Listeners are called directly on the main thread; from any other thread the call is posted
     * there.
     */
    public void notifyProgress() {
        final long pos; final long dur;
        synchronized (lock) { pos = positionMs; dur = durationMs; }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            for (ResolveCallback listener : listeners) listener.onProgress(pos, dur);
            return;
        }
        mainHandler.post(new ProgressTask(this, pos, dur, 1));
    }

    /** 快照当前状态并广播 */
    public void notifyStateChanged() {
        // The snapshot is taken on the calling thread, so the broadcast reflects the state at call
        // time even if it is delivered later.
        final ResolveResult state = snapshotState();
        mainHandler.post(new ActionRunnable(this, state, 29));
    }

    /**
     * Holds lock and then the effects controller's monitor; any code that takes both must use this
     * order.
     */
    public ResolveResult snapshotState() {
        synchronized (lock) {
            MusicModels.CanonicalTrack cur =
                    (currentIndex >= 0 && currentIndex < tracks.size())
                            ? tracks.get(currentIndex) : null;
            CacheOptions effectState;
            synchronized (volumeController) {
                effectState = volumeController.config;
            }
            return new ResolveResult(
                    cur, tracks, currentIndex, playing, buffering,
                    positionMs, durationMs, bufferedMs,
                    playMode, defaultQuality, lastError, lyrics,
                    sessionState, effectState);
        }
    }

    /** 取消延迟预取任务 */
    public void cancelPendingTimer() {
        // The runnable is swapped out under the lock and removed from the handler outside it.
        Runnable r; synchronized (lock) { r = pendingTimer; pendingTimer = null; }
        if (r != null) mainHandler.removeCallbacks(r);
    }

    /** 延迟一段时间后预取下一首的流地址 */
    public void schedulePrefetch() {
        // Nothing is scheduled when paused, when the queue has one track, when there is no valid
        // current track, or when this track has already been prefetched.
        Player p = player;
        if (p == null || !p.getPlayWhenReady()) return;
        final int reqId = requestId.get();
        final String curId;
        synchronized (lock) {
            if (tracks.size() <= 1 || currentIndex < 0 || currentIndex >= tracks.size()) return;
            curId = tracks.get(currentIndex).canonicalId;
            if (curId.equals(lastPrefetchId)) return;
        }
        cancelPendingTimer();
        // After REQUEST_DEBOUNCE_MS the task checks everything again: the same request id, play
        // still requested, and the same current track not yet prefetched.
        Runnable task = new Runnable() {
            @Override public void run() {
                MusicModels.CanonicalTrack nt = null;
                // pendingTimer is cleared only if it still points at this task, so a newer timer
                // is left alone.
                synchronized (lock) { if (pendingTimer == this) pendingTimer = null; }
                if (reqId != requestId.get()) return;
                Player current = player;
                if (current == null || !current.getPlayWhenReady()) return;
                MusicModels.Quality q;
                synchronized (lock) {
                    if (reqId != requestId.get() || tracks.size() <= 1
                            || currentIndex < 0 || currentIndex >= tracks.size()) return;
                    MusicModels.CanonicalTrack ct = tracks.get(currentIndex);
                    // Guards against a track change or a prefetch made by the ticker during the
                    // delay.
                    if (!ct.canonicalId.equals(curId) || ct.canonicalId.equals(lastPrefetchId)) return;
                    int ti = peekNextIndex();
                    // A valid next index different from the current one marks this track as
                    // prefetched and selects the track to fetch.
                    if (ti >= 0 && ti < tracks.size() && ti != currentIndex) {
                        lastPrefetchId = ct.canonicalId;
                        nt = tracks.get(ti);
                    }
                    q = quality;
                }
                if (nt != null) AppExecutors.netExecutor.execute(
                        new StreamRefreshTask(MusicPlayerController.this, reqId, nt, q, 1));
            }
        };
        // The timer is stored before posting, so cancelPendingTimer can remove it.
        synchronized (lock) {
            pendingTimer = task;
        }
        mainHandler.postDelayed(task, REQUEST_DEBOUNCE_MS);
    }

    /**
     * The ticker is stopped first, since the track has ended.
     */
    public void onPlaybackEnded() {
        cancelProgressTick();

        // 睡眠定时到点 → 停止播放
        SleepTimer timer = positionTracker;
        // The time is read from the timer's clock before its monitor is taken.
        long now = ((androidx.media3.common.b_2) timer.clock).f();
        boolean timerFired = false;
        FetchOptions timerState = null;
        synchronized (timer) {
            // The timer fires if it is active and either paused or in end-of-track mode with its
            // deadline passed. Its fields are reset, its listener gets default options, its finish
            // callback runs, and playback is marked stopped.
            if (timer.active
                    && (timer.paused || (timer.endOfTrack && timer.endTimeMillis <= now))) {
                timer.cancelTick();
                timer.active = false;
                timer.endTimeMillis = 0L;
                timer.endOfTrack = false;
                timer.paused = false;
                timerState = FetchOptions.defaults();
                timerFired = true;
            }
        }
        if (timerFired) {
            Consumer<FetchOptions> stateListener = timer.listener;
            if (stateListener != null) {
                stateListener.accept(timerState);
            }
            Runnable finishListener = timer.onFinish;
            if (finishListener != null) {
                finishListener.run();
            }
            synchronized (lock) {
                playing = false;
                buffering = false;
            }
            notifyStateChanged();
            return;
        }

        PlayMode mode;
        MusicModels.CanonicalTrack cur;
        synchronized (lock) {
            mode = playMode;
            cur = (currentIndex >= 0 && currentIndex < tracks.size())
                    ? tracks.get(currentIndex) : null;
        }
        // REPEAT_ONE records the repeat, rewinds, and resets the volume to 1 to undo any fade-out
        // before playing again.
        if (mode == PlayMode.REPEAT_ONE) {
            if (cur != null) {
                AppExecutors.ioExecutor.execute(
                        new NotifyTask(cur.canonicalId, 1));
            }
            Player p = player;
            if (p != null) { p.seekTo(0L); player.setVolume(1f); player.play(); }
            return;
        }

        // A queue of one track that is not on repeat rewinds and pauses instead of advancing.
        if (tracks.size() <= 1) {
            synchronized (lock) {
                playing = false; buffering = false; positionMs = 0;
            }
            Player p = player;
            if (p != null) { p.seekTo(0L); player.pause(); }
            notifyStateChanged();
            return;
        }
        // A normal advance, which resets skipCount.
        playNextTrack(false);
    }

    // =====================================================================
    //  播放器服务绑定
    // =====================================================================
    public final ServiceConnection serviceConnection = new ServiceConnectionImpl(this);

    /**
     * Holds the controller explicitly because it is a static nested class.
     */
    public static final class ServiceConnectionImpl implements ServiceConnection {
        public final MusicPlayerController this$0;

        public ServiceConnectionImpl(MusicPlayerController controller) {
            this$0 = controller;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Other binder types are ignored.
            if (!(binder instanceof MusicPlaybackService.LocalBinder)) return;
            final MusicPlaybackService svc = ((MusicPlaybackService.LocalBinder) binder).getService();
            final ExoPlayer p = svc.getPlayer();
            // The service and its player are handed to the main thread for setup.
            this$0.mainHandler.post(new androidx.media3.common.util.d_2(this$0, svc, p, 24));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The disconnect is also handled on the main thread.
            this$0.mainHandler.post(new n_2(13, this));
        }
    }

    // =====================================================================
    //  私有辅助
    // =====================================================================
    public void cancelProgressTick() {
        // Stops the ticker chain by removing its pending post.
        mainHandler.removeCallbacks(progressTicker);
    }

    /**
     * Returns the first position with this id, or -1 for a null, empty or absent id; it reads
     * tracks without taking lock itself.
     */
    public int indexOfTrack(String cid) {
        if (cid == null || cid.isEmpty()) return -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (cid.equals(tracks.get(i).canonicalId)) return i;
        }
        return -1;
    }

    /**
     * Only a playing track longer than 30 s can count as skipped.
     */
    public void reportEarlySkip() {
        MusicModels.CanonicalTrack cur;
        long pos, dur; boolean playing_;
        synchronized (lock) {
            cur = (currentIndex >= 0 && currentIndex < tracks.size())
                    ? tracks.get(currentIndex) : null;
            pos = positionMs; dur = durationMs; playing_ = playing;
        }
        // Example: for a 200000 ms track, 30% is 60000 ms, but the 30 s limit is stricter, so
        // leaving at 20000 ms is reported and at 40000 ms is not.
        if (!playing_ || cur == null || dur <= 30_000L) return;
        // 播放不足 30 秒且不足 30% 即切走 → 记为跳过
        if (pos < 30_000L && pos * 100 < dur * 30)
            AppExecutors.ioExecutor.execute(new NotifyTask(cur.canonicalId, 0));
    }

    /** 重新提交当前曲目 */
    public void reloadCurrent() {
        // The early-skip check runs before the reload task is posted.
        reportEarlySkip();
        mainHandler.post(new PlaybackControlTask(this, 3));
    }
}
