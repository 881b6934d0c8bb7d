/*
 * Runs one of several deferred UI or player tasks, chosen by kind, against one target whose
 * expected type depends on that kind. Each case casts target to its own type, so pairing a kind
 * with the wrong target fails with ClassCastException. The tasks include paging, cycling play
 * mode, tearing down a service binding, saving a played track, ticking a sleep timer and releasing
 * an idle connection. Any Throwable that escapes a case is rethrown unchanged through sneakyThrow.
 */
package androidx.media3.exoplayer.analytics;

import android.app.Dialog;

import app.search.SearchPanel;
import app.discover.PlaylistPage;
import app.playback.FetchOptions;
import app.playback.PlayMode;
import app.playback.PlaybackController;
import app.player.ui.SleepTimer;
import app.player.ui.StreamResolver;
import app.ui.DialogUtils;
import app.ui.UiBuilder;
import app.action.UiHelpers;

import com.zalveria.R;
import com.zalveria.data.MusicDao;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.player.MusicPlayerController.ServiceConnectionImpl;
import com.zalveria.player.LyricView;
import com.zalveria.source.MusicModels;
import com.zalveria.source.rule.RuleEngineConnector;

import java.util.function.Consumer;

public final class n_2 implements Runnable {
    // Selects which task this runnable performs on its target.
    public final int kind;
    public final Object target;

    public n_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Disconnects the target connection only when its holdCount is zero. The check and the
     * disconnect both run under the owner's lock, so they act as one step against other code that
     * holds the same lock.
     */
    private final void releaseIfUnused() {
        RuleEngineConnector.EngineConnection entry = (RuleEngineConnector.EngineConnection) target;
        RuleEngineConnector owner = RuleEngineConnector.instance;
        synchronized (owner.lock) {
            if (entry.holdCount == 0) {
                owner.disconnect(entry);
            }
            return;
        }
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                // Target is a LoadMoreTask. It requests the page after the current one, so
                // currentPage 2 loads page 3, and passes false as given.
                case 6:
                    {
                        PlaylistPage feed = ((PlaylistPage.LoadMoreTask) this.target).page;
                        feed.loadPage(feed.currentPage + 1, false);
                        return;
                    }
                // Moves the panel's pager to index 1, the second page, through the adapter held in
                // target.
                case 9:
                    ((SearchPanel.ResultListAdapter) this.target).getPanel().pager.setCurrentItem(1);
                    return;
                // The dialog title comes from the about_notices resource, read through the host's
                // context; the message body is the fixed string below.
                case 10:
                    {
                        UiBuilder host = (UiBuilder) this.target;
                        DialogUtils.showInfoDialog(host, host.context.getString(R.string.about_notices),
                                "\u672c\u9879\u76ee\u672a\u4fee\u6539\u4efb\u4f55\u4e0a\u6e38\u5f00\u6e90\u7ec4\u4ef6\u7684\u539f\u59cb\u8bb8\u53ef\u8bc1\uff0c\u6253\u5305\u65f6\u4fdd\u7559\u5176\u539f\u59cb\u58f0\u660e\uff1a\n\n\u2022 AndroidX Media3 (1.4.1) \u2014 Apache-2.0\n\u2022 AndroidX Room (2.6.1) & WorkManager (2.9.1) \u2014 Apache-2.0\n\u2022 AndroidX RecyclerView & ViewPager2 \u2014 Apache-2.0\n\u2022 Rhino (1.7.15.1) \u2014 MPL-2.0\n\u2022 jsoup (1.17.2) \u2014 MIT\n\u2022 OkHttp / Okio (4.11.0) \u2014 Apache-2.0\n\u2022 Gson (2.10.1) \u2014 Apache-2.0\n\u2022 Shimmer (0.5.0) \u2014 BSD\n\u2022 pinyin4j (2.5.1) \u2014 BSD / GNU GPL \u539f\u58f0\u660e\n\u2022 Guava & desugar_jdk_libs_nio \u2014 Apache-2.0\n\n\u754c\u9762\u56fe\u6807\u3001\u971c\u96ea\u6676\u5fbd\u6807\u53ca\u7a7a\u6001/\u9519\u8bef\u6001\u89c6\u89c9\u63d2\u753b\u5747\u4e3a\u672c\u9879\u76ee\u5b9a\u5236\u8bbe\u8ba1\u3002");
                        return;
                    }
                // Target is a Consumer and is called with a null argument, so it must accept null.
                case 11:
                    ((Consumer) this.target).accept((Object) null);
                    return;
                case 12:
                    {
                        LyricView view = (LyricView) this.target;
                        // Ends the seek state, then scrolls back to the current line and requests
                        // a redraw.
                        view.seeking = false;
                        view.scrollToLine(view.currentLine, true);
                        view.invalidate();
                        return;
                    }
                case 13:
                    {
                        // Handles the loss of the player service. requestId is incremented before
                        // anything else is cleared, so any id read earlier no longer matches the
                        // current one. Pending timer and progress ticks are stopped next.
                        MusicPlayerController controller = ((ServiceConnectionImpl) this.target).this$0;
                        controller.requestId.incrementAndGet();
                        controller.cancelPendingTimer();
                        controller.cancelProgressTick();
                        // The listener is detached before player is set to null; afterwards no
                        // reference would remain to detach it from.
                        if (controller.player != null) controller.player.removeListener(controller.playerListener);
                        controller.player = null;
                        controller.service = null;
                        controller.serviceBound = false;
                        // Runs last, so observers already see player, service and serviceBound
                        // cleared.
                        controller.notifyStateChanged();
                        return;
                    }
                case 14:
                    {
                        // When getMusicDao returns null, nothing is written. Otherwise the track
                        // is upserted first, and then a play is recorded with canonicalId,
                        // System.currentTimeMillis() and 0.
                        MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) this.target;
                        MusicDao dao = StreamResolver.getMusicDao();
                        if (dao != null) {
                            dao.upsertTrack(StreamResolver.toTrackEntity(track));
                            dao.recordPlay(track.canonicalId, System.currentTimeMillis(), 0L);
                        }
                        return;
                    }
                case 15:
                    {
                        PlaybackController playbackController = (PlaybackController) this.target;
                        // A null target is skipped. A non-null one is cast to
                        // MusicPlayerController, so any other PlaybackController implementation
                        // throws ClassCastException.
                        if (playbackController != null) {
                            MusicPlayerController player = (MusicPlayerController) playbackController;
                            PlayMode next;
                            synchronized (player.lock) {
                                // Cycles to the next play mode, wrapping around.
                                PlayMode[] modes = PlayMode.values();
                                // For example, with three modes, ordinal 2 gives (2 + 1) % 3 = 0,
                                // which wraps to the first mode.
                                next = modes[(player.playMode.ordinal() + 1) % modes.length];
                            }
                            // setPlayMode runs outside the lock. Only reading the current mode is
                            // locked.
                            player.setPlayMode(next);
                        }
                        return;
                    }
                case 16:
                    {
                        SleepTimer timer = (SleepTimer) this.target;
                        // Now is taken from timer.clock before the timer lock is held, and is
                        // compared with endTimeMillis below.
                        long now = ((androidx.media3.common.b_2) timer.clock).f();
                        FetchOptions state;
                        boolean expired = true;
                        // The state is decided under the timer's monitor, but the listener and
                        // onFinish run only after the monitor is released, so neither callback
                        // runs while holding it.
                        synchronized (timer) {
                            if (!timer.active) {
                                // An inactive timer returns without notifying the listener or
                                // running onFinish.
                                return;
                            }
                            // Remaining is clamped at zero. For example, endTimeMillis 10000 and
                            // now 12500 give 0 rather than -2500, which enters the expiry branch.
                            long remaining = Math.max(0L, timer.endTimeMillis - now);
                            if (remaining == 0L) {
                                // Without endOfTrack the timer fully resets, and onFinish runs
                                // after the lock is released.
                                if (!timer.endOfTrack) {
                                    timer.cancelTick();
                                    timer.active = false;
                                    timer.endTimeMillis = 0L;
                                    timer.paused = false;
                                    // This is the only path that leaves expired true, so onFinish
                                    // runs only after a full reset. The listener receives
                                    // FetchOptions.defaults().
                                    state = FetchOptions.defaults();
                                } else {
                                    // Time is up but the current track is allowed to finish first.
                                    timer.paused = true;
                                    timer.cancelTick();
                                    // Expired becomes false, so onFinish is skipped. The listener
                                    // receives 0 with both flags set to true.
                                    state = new FetchOptions(0L, true, true);
                                    expired = false;
                                }
                            } else {
                                boolean finishTrack = timer.endOfTrack;
                                // Still counting down: the listener gets the clamped remaining
                                // time and the current endOfTrack value, and onFinish does not
                                // run.
                                state = new FetchOptions(remaining, true, finishTrack);
                                expired = false;
                            }
                        }
                        // Listener and onFinish are read after the lock is released; a null value
                        // for either simply skips that call.
                        Consumer<FetchOptions> listener = timer.listener;
                        if (listener != null) {
                            listener.accept(state);
                        }
                        if (expired) {
                            Runnable onExpired = timer.onFinish;
                            if (onExpired != null) {
                                onExpired.run();
                            }
                        }
                        return;
                    }
                case 17:
                    releaseIfUnused();
                    return;
                case 19:
                    {
                        app.ui.ActivityHost.DrawerSheet drawer = (app.ui.ActivityHost.DrawerSheet) this.target;
                        // A drawer reopened before the slide ends stays visible. 8 is View.GONE.
                        if (!drawer.open) {
                            drawer.root.setVisibility(8);
                        }
                        return;
                    }
                default:
                    {
                        // Reached by any kind not matched above. It dismisses the target dialog if
                        // it is showing and swallows any Throwable from isShowing or dismiss.
                        Dialog dialog = (Dialog) this.target;
                        try {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Throwable e) {}
                        return;
                    }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions unchanged from run().
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so there is no check, and the original Throwable
        // leaves run() as it is, without wrapping.
        throw (T) thrown;
    }
}
