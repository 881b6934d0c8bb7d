/*
 * Plays songs through MusicPlayerController and PlayerActivity after a real app start, searching
 * the catalogue through playbackController. The helpers chain: search waits for sources and
 * returns the songs; play sets the queue and waits for a listener report with the shuffle flag
 * set; open plays, then taps the mini player's title and builds PlayerActivity from the recorded
 * intent. record() appends each reported state to seen as its index plus "P", so tests can assert
 * transitions such as "1P" even when a state passes quickly. Seek bars, the cover and the lyric
 * view are driven with synthetic MotionEvents.
 */
package com.zalveria.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zalveria.App;
import com.zalveria.AppHost;
import com.zalveria.data.LyricCacheEntity;
import com.zalveria.source.MusicModels;

import androidx.media3.common.Player;

import app.playback.EqualizerPreset;
import app.playback.PlayMode;
import app.player.ui.StreamResolver;
import app.result.LoadResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player from the app's start: the service, the player screen and its sheets, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class PlayerTest {
    @Rule public final AppHost host = new AppHost();
    private App app;
    private MusicPlayerController c;
    /**
     * A copy-on-write list, so runUntil's checks can read it while listener calls append to it.
     */
    private final List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Waits for the app's sources and searches the catalogue through the app's repository. */
    private List<MusicModels.CanonicalTrack> search(String query) throws Exception {
        app = App.instance;
        // Requires both a finished initFuture and a non-empty source list before searching.
        assertTrue(host.runUntil(() -> app.initFuture.isDone() && !app.initSources.get().isEmpty(), 30_000));
        LoadResult<?> found = host.io(() -> app.playbackController.search(query, 1, "song"));
        // For the "song" type the result value is a SearchBundle; only its songs are kept.
        return ((MusicModels.SearchBundle) found.value).songs;
    }

    /** Starts the queue and waits until the controller reports it playing (a short song may end soon after). */
    private void play(List<MusicModels.CanonicalTrack> queue) {
        c = app.player;
        boolean[] played = {false};
        // Or-assignment keeps the flag true once any report has shuffle set, even if a short song
        // ends and later reports clear it.
        c.addListener(r -> played[0] |= r.shuffle);
        c.setQueue(queue, 0);
        assertTrue(host.runUntil(() -> played[0], 30_000));
    }

    /** Plays the queue, then opens the player screen as a user does: a tap on the mini player. */
    private PlayerActivity open(List<MusicModels.CanonicalTrack> queue) {
        play(queue);
        // The mini player shows the current track's title; clicking it records the intent for the
        // player screen.
        host.click(host.activity.miniPlayerView, c.tracks.get(c.currentIndex).title);
        // Builds the activity from that intent, and setup() takes it through create, start and
        // resume.
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, shadowOf(host.activity).getNextStartedActivity())
                .setup().get();
        host.run(500);
        return p;
    }

    /**
     * Pre-order, depth-first collection, so index 0 is the first matching view in layout order.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private static void touchAt(SeekBar bar, float fraction) {
        // Maps the fraction onto the track between the paddings. Example: width 300 with paddings
        // 20 and 20 at 0.5 gives x = 20 + 0.5 x 260 = 150.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, x, bar.getHeight() / 2f, MotionEvent.ACTION_DOWN);
        touch(bar, x, bar.getHeight() / 2f, MotionEvent.ACTION_UP);
    }

    /** Records each state the controller reports: its index, with P once ready and playing. */
    private void record() {
        // "0P" means index 0 reported with shuffle set and crossfade clear; a bare "2" means index
        // 2 reported otherwise.
        app.player.addListener(r -> seen.add(r.index + (r.shuffle && !r.crossfade ? "P" : "")));
    }

    /** Taps the play/pause control until playback is paused (it toggles, and a song change may be under way). */
    private void pause(View button) {
        // Clicks only while playing, so later polls cannot toggle playback back on; it is done
        // when both the controller's flag and the media3 player's playWhenReady are false.
        assertTrue(host.runUntil(() -> {
            if (c.playing) button.performClick();
            return !c.playing && !c.player.getPlayWhenReady();
        }, 10_000));
    }

    private static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void touch(View v, float x, float y, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are equal; the event is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void queuePlaysThroughServiceWithPrefetch() throws Exception {
        host.start();
        List<MusicModels.CanonicalTrack> queue = search("harbour");
        // Repeat-one keeps the first song current (Robolectric's audio runs at no fixed pace).
        app.player.setPlayMode(PlayMode.REPEAT_ONE);
        record();
        play(queue);
        // "harbour" finds three songs, so the queue holds three tracks.
        assertEquals(3, c.tracks.size());
        // The controller drives the same player instance that the service exposes.
        assertSame(c.service.getPlayer(), c.player);
        assertEquals(MusicModels.Quality.HIGH_320, c.defaultQuality);
        assertTrue(host.runUntil(() -> c.positionMs > 0, 10_000));
        // 3 s after the song is ready the next one's stream is resolved ahead.
        String next = StreamResolver.buildCacheKey(c.tracks.get(1), c.quality);
        assertTrue(host.runUntil(() -> c.playbackStore.cache.containsKey(next), 20_000));
        assertEquals(0, c.currentIndex);
        // Under repeat-one, index 1 has not been reported playing yet.
        assertFalse(seen.contains("1P"));
        c.setPlayMode(PlayMode.SEQUENTIAL);
        // The end of the song starts the next one (a song may pass too fast to be seen playing). The seek
        // keeps the wait short: the audio's pace here follows the machine's load.
        c.seekTo(c.durationMs - 1000);
        assertTrue(host.runUntil(() -> seen.contains("1P") || seen.contains("2"), 60_000));
        assertTrue(host.waitForText(c.tracks.get(c.currentIndex).title, 5_000));
    }

    /** A link resolved earlier that the stand-in no longer serves (404), from the given source. */
    private void staleLink(MusicModels.CanonicalTrack t, String source) {
        c = app.player;
        // Stores an entry for t at the current quality, timed with the store's own clock, so the
        // resolver treats it as current and tries the URL that fails first; the last argument
        // names the source the link came from.
        c.playbackStore.cache.put(StreamResolver.buildCacheKey(t, c.quality), new StreamResolver.CacheEntry(
                new MusicModels.PlayStream("https://api.music-standin.example/media/gone.wav", MusicModels.Quality.HIGH_320,
                        "wav", 320, 82, false, null, 0, false, "", source), c.playbackStore.clock.getAsLong()));
    }

    @Test
    public void brokenLinkIsRetriedOnceThenSkippedAndLadderStepsDown() throws Exception {
        host.start();
        List<MusicModels.CanonicalTrack> queue = search("harbour");
        MusicModels.CanonicalTrack first = queue.get(0);
        record();
        // The failing source is known: it cools down for the song, the retry finds nothing, the queue skips on.
        staleLink(first, "standin");
        play(queue);
        assertTrue(host.runUntil(() -> seen.contains("1P") || seen.contains("2"), 20_000));
        // The first song never reached playing, with its link failing and the retry finding
        // nothing.
        assertFalse(seen.contains("0P"));
        // Cooldown is kept per song and source: this pair is the one that failed.
        assertTrue(app.playbackController.playResolver.isCoolingDown(first.canonicalId, "standin"));
        pause(host.activity.miniPlayerView.playButton);
        // Source unknown: the retry resolves the song afresh and it plays (a song not played yet, so not cached).
        MusicModels.CanonicalTrack fresh = search("glass").get(0);
        // An empty source name takes the path where the retry resolves the song afresh.
        staleLink(fresh, "");
        String key = StreamResolver.buildCacheKey(fresh, c.quality);
        c.setQueue(List.of(fresh), 0);
        // Waits until the cached entry for that key has been replaced by a URL without "gone".
        assertTrue(host.runUntil(() -> c.playbackStore.cache.containsKey(key)
                && !c.playbackStore.cache.get(key).stream.url.contains("gone"), 20_000));
        assertTrue(host.runUntil(() -> c.player.getPlaybackState() >= Player.STATE_READY, 20_000));
        assertNull(c.lastError);
        // A lone song that cannot be resolved ends in an error, and the previous one stops.
        c.setQueue(List.of(first), 0);
        assertTrue(host.runUntil(() -> c.lastError != null && !c.buffering, 20_000));
        assertFalse(c.playing);
        assertEquals(Player.STATE_IDLE, c.player.getPlaybackState());
        // The quality ladder: a song served only at 128k, asked for at Hi-Res, steps down to 128k.
        MusicModels.CanonicalTrack low = search("quiet static").get(0);
        // Resolves directly on the IO path, asking for Hi-Res for a song the catalogue serves only
        // at 128k.
        LoadResult<MusicModels.PlayStream> s = host.io(() -> c.playbackStore.resolveStream(low, MusicModels.Quality.HIRES_24, false));
        assertEquals(MusicModels.Quality.STANDARD_128, s.value.quality);
    }

    @Test
    public void playerScreenShowsTrackAndDrivesPlayback() throws Exception {
        host.start();
        PlayerActivity p = open(search("harbour"));
        View screen = p.getWindow().getDecorView();
        // Pausing first keeps the index and position steady for the checks below.
        pause(AppHost.find(screen, "Play"));
        int i = c.currentIndex;
        MusicModels.CanonicalTrack t = c.tracks.get(i);
        assertTrue(host.runUntil(() -> p.titleView.getText().toString().equals(t.title), 5_000));
        assertEquals(t.artist, p.artistView.getText().toString());
        host.click(screen, "Favourite");
        // Favouriting updates both the screen's flag and the controller's copy of the track, and
        // is stored in the library.
        assertTrue(host.runUntil(() -> p.favorite && c.tracks.get(i).favorite, 5_000));
        assertTrue(host.io(() -> app.playbackController.isFavorite(t.canonicalId)));
        host.wifi(false); // on mobile data the download waits, so the song below still streams
        host.click(screen, "Downloads");
        host.run(1000);
        // With wifi off the download task is still recorded, though it waits.
        assertTrue(host.io(() -> app.database.musicDao().getAllDownloadTasks()).stream().anyMatch(d -> d.canonicalId.equals(t.canonicalId)));
        touchAt(p.seekBar, 0.5f);
        // Tolerance is a twentieth of the duration: a 200,000 ms song must land at 100,000 ±
        // 10,000 ms.
        assertEquals(c.durationMs / 2, c.positionMs, c.durationMs / 20);
        // Here, with the song at mid-point, Previous restarts it at 0 and keeps the same index.
        host.click(screen, "Previous");
        assertEquals(0, c.positionMs);
        assertEquals(i, c.currentIndex);
        // Clicking the mode label "In order" moves the mode to REPEAT_ONE and the label changes to
        // match.
        host.click(screen, "In order");
        assertEquals(PlayMode.REPEAT_ONE, c.playMode);
        assertNotNull(AppHost.find(screen, "Repeat one"));
        // HQ opens the quality sheet; choosing Standard switches the quality, and a stream is then
        // cached under the new key.
        host.click(screen, "HQ");
        host.click(sheet(), "Standard (128 kbps)");
        assertEquals(MusicModels.Quality.STANDARD_128, c.quality);
        assertTrue(host.runUntil(() -> c.playbackStore.cache.containsKey(StreamResolver.buildCacheKey(t, c.quality)), 10_000));
        record();
        host.click(screen, "Next");
        // Checked without waiting, so the report for the next index, wrapping modulo 3, has to
        // arrive within the click.
        assertTrue(seen.contains((i + 1) % 3 + "P") || seen.contains((i + 1) % 3 + ""));
    }

    @Test
    public void queueSheetListsPlaysRemovesAndSwitchesMode() throws Exception {
        host.start();
        play(search("harbour"));
        host.click(host.activity.miniPlayerView, "Queue");
        View q = sheet();
        for (MusicModels.CanonicalTrack t : c.tracks) assertNotNull(AppHost.find(q, t.title));
        record();
        // Clicking a title in the queue sheet plays that index.
        host.click(q, c.tracks.get(2).title);
        assertTrue(seen.contains("2") || seen.contains("2P"));
        String cur = c.tracks.get(c.currentIndex).canonicalId;
        // The track after the current one, wrapping round the three-song queue.
        MusicModels.CanonicalTrack gone = c.tracks.get((c.currentIndex + 1) % 3);
        // The row is the title's grandparent; its last child removes the track.
        ViewGroup row = (ViewGroup) AppHost.find(q, gone.title).getParent().getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        assertEquals(2, c.tracks.size());
        assertFalse(c.tracks.contains(gone));
        // After removal the current song is still current by id, even if its index shifted.
        assertEquals(cur, c.tracks.get(c.currentIndex).canonicalId);
        host.run(300);
        // The sheet drops the removed row after the short run.
        assertNull(AppHost.find(q, gone.title));
        host.click(q, "In order");
        assertEquals(PlayMode.REPEAT_ONE, c.playMode);
    }

    @Test
    public void equalizerPresetBandsStrengthAreAppliedAndSaved() throws Exception {
        host.start();
        PlayerActivity p = open(search("harbour"));
        host.click(p.getWindow().getDecorView(), "Equalizer");
        View eq = sheet();
        host.click(eq, "Vocal");
        // Choosing a preset also turns the equalizer on.
        assertEquals(EqualizerPreset.VOCAL_CLEAR, c.volumeController.config.layout);
        assertTrue(c.volumeController.config.enabled);
        List<SeekBar> bars = all(eq, SeekBar.class, new ArrayList<>());
        // Touching the right end of the first band sets it to 12 and its label shows +12 dB.
        touchAt(bars.get(0), 1f);
        assertEquals(12, c.volumeController.config.sizes[0]);
        assertNotNull(AppHost.find(eq, "+12 dB"));
        // The sixth seek bar sets bass strength; its mid-point gives about 500, within 20.
        touchAt(bars.get(5), 0.5f);
        assertEquals(500, c.volumeController.bassStrength, 20);
        // After the delay the preset name, the comma-separated bands starting with 12 and the bass
        // value are in settings.
        host.run(500);
        assertEquals("VOCAL_CLEAR", app.settings.text("equalizer_preset", ""));
        assertTrue(app.settings.text("equalizer_bands", "").startsWith("12,"));
        assertEquals(c.volumeController.bassStrength, app.settings.integer("equalizer_bass", 0));
    }

    @Test
    public void sleepTimerLetsTheCurrentTrackFinishThenStops() throws Exception {
        host.start();
        PlayerActivity p = open(search("harbour"));
        host.click(p.getWindow().getDecorView(), "Sleep timer");
        View sheet = sheet();
        // The two choices set allowStale and force, and ttlMs comes to about 15 minutes within 5
        // s.
        host.click(sheet, "Finish the current song");
        host.click(sheet, "15 minutes");
        assertTrue(c.sessionState.allowStale && c.sessionState.force);
        assertEquals(15 * 60_000L, c.sessionState.ttlMs, 5_000);
        // Moves the clock past the timer, then seeks near the end so the current song finishes
        // soon.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        c.seekTo(c.durationMs - 1000);
        int i = c.currentIndex;
        // Once the song ends, playback stops and the index stays the same: the timer ended the
        // song without moving on to the next one.
        assertTrue(host.runUntil(() -> !c.sessionState.allowStale && !c.playing, 20_000));
        host.run(1000);
        assertEquals(i, c.currentIndex);
        assertFalse(c.playing);
    }

    @Test
    public void speedFromTheMoreMenuChangesThePlayer() throws Exception {
        host.start();
        PlayerActivity p = open(search("harbour"));
        host.click(p.getWindow().getDecorView(), "More actions");
        // Each sheet() call takes the latest dialog, so this click lands in the speed sheet the
        // previous click opened.
        host.click(sheet(), "Playback speed");
        host.click(sheet(), "1.5x");
        // The speed reaches the player at once and is saved to settings after the short run.
        assertEquals(1.5f, c.player.getPlaybackParameters().speed, 0.001f);
        host.run(500);
        assertEquals(1.5f, app.settings.decimal("playback_speed", 1f), 0.001f);
    }

    @Test
    public void lyricsShowSeekOnTapAndSaveOffsetAndSize() throws Exception {
        host.start();
        MusicModels.CanonicalTrack t = search("harbour").get(0);
        // The stand-in's LRC ends long before its songs, which the app rejects: a cached copy stands in.
        host.io(() -> { app.database.musicDao().upsertLyricCache(new LyricCacheEntity(t.canonicalId,
                "[00:02.00]Lights across the harbour\n[00:30.00]Boats are sleeping\n[01:00.00]Cold winds", "", "", "", 0, 1L)); return null; });
        PlayerActivity p = open(List.of(t));
        assertTrue(host.runUntil(() -> p.lyricSeekView.lyricData != null, 10_000));
        View screen = p.getWindow().getDecorView();
        // A tap on the cover's corner switches the screen to the lyric view.
        touch(p.coverView, 10, 10, MotionEvent.ACTION_DOWN);
        touch(p.coverView, 10, 10, MotionEvent.ACTION_UP);
        host.run(300);
        LyricView lv = p.lyricSeekView;
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertEquals(3, lv.lyricData.lines.size());
        float x = lv.getWidth() / 2f, y = lv.getHeight() / 2f;
        // A 200 px downward drag in ten 20 px moves scrolls the lyrics so the seek button shows.
        touch(lv, x, y, MotionEvent.ACTION_DOWN);
        for (int k = 1; k <= 10; k++) touch(lv, x, y + 20 * k, MotionEvent.ACTION_MOVE);
        touch(lv, x, y + 200, MotionEvent.ACTION_UP);
        // The view is drawn once onto a bitmap canvas before buttonRect is read and targeted by
        // the touch below.
        lv.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(lv.getWidth(), lv.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        long before = c.positionMs;
        touch(lv, lv.buttonRect.centerX(), lv.buttonRect.centerY(), MotionEvent.ACTION_DOWN);
        touch(lv, lv.buttonRect.centerX(), lv.buttonRect.centerY(), MotionEvent.ACTION_UP);
        assertNotEquals(before, c.positionMs);
        // Seeking from the lyrics lands exactly on the start time of one of the three lines.
        assertTrue(List.of(2000L, 30_000L, 60_000L).contains(c.positionMs));
        host.click(screen, "+0.5 s");
        host.run(500);
        // The +0.5 s step is stored on the lyric cache row as 500 ms.
        assertEquals(500, (int) host.io(() -> app.database.musicDao().getLyricCache(t.canonicalId).offsetMs));
        // One tap on this size label sets the lyric font scale to 1.15, which is then saved under
        // lyric_font_scale.
        host.click(screen, "标准");
        assertEquals(1.15f, lv.getFontScale(), 0.001f);
        host.run(500);
        assertEquals(1.15f, app.settings.decimal("lyric_font_scale", 1f), 0.001f);
    }

    @Test
    public void savedQueueAndPositionAreRestoredAtStart() throws Exception {
        host.start();
        play(search("harbour"));
        pause(host.activity.miniPlayerView.playButton);
        host.run(500);
        int index = c.currentIndex;
        long position = c.positionMs;
        // After the pause and the short run, the saved position equals the controller's current
        // one.
        assertEquals(position, app.settings.integer("last_queue_position_ms", -1));
        // The next start: App.initialize builds the controller anew, which restores the saved queue.
        MusicPlayerController.sInstance = null;
        MusicPlayerController next = MusicPlayerController.getInstance(app);
        assertTrue(host.runUntil(() -> next.tracks.size() == 3, 10_000));
        assertEquals(c.tracks.get(2).canonicalId, next.tracks.get(2).canonicalId);
        assertEquals(index, next.currentIndex);
        assertEquals(position, next.positionMs);
    }
}
