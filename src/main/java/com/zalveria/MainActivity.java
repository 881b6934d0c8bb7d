/*
 * Hosts the app's single-activity UI: a three-tab shell with a stack of pushed pages, a mini
 * player bar, a settings drawer and backup, cache and update actions. onCreate shows a skeleton
 * loader until the App's init future completes, then buildUi themes a context, builds the layout,
 * binds the mini player and registers this activity as a player and settings listener. Navigation
 * keeps one page per tab in cachedPages and non-tab pages on backStack, and every switch goes
 * through showCurrentPage, which reattaches the page view and refreshes the nav bar, system bars,
 * insets and mini player. Tear-down in onDestroy and at the start of buildUi undoes the listener
 * flags and releases every page once.
 */
package com.zalveria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.ActivityIntConsumer;
import app.concurrent.AppExecutors;
import app.concurrent.MainActivityTask;
import app.concurrent.PageLoadCallback;
import app.concurrent.UpdateReleaseConsumer;
import app.discover.ActionRunnable;
import app.discover.DiscoverPage;
import app.discover.ViewAction;
import app.library.MinePage;
import app.result.LoadResult;
import app.player.ui.CacheTask;
import app.player.ui.MiniPlayerBar;
import app.player.ui.StreamCacheManager;
import app.player.ui.UiActionTask;
import app.playback.MusicRepository;
import app.playback.PlayMode;
import app.playback.PlaybackController;
import app.playback.ResolveCallback;
import app.playback.ResolveResult;
import app.roam.RoamActionTask;
import app.roam.RoamPanel;
import app.ui.ActivityHost;
import app.ui.BottomNavLayout;
import app.ui.SheetContent;
import app.ui.StateViews;
import app.ui.ThemedContextWrapper;
import app.ui.UiBuilder;
import app.ui.UiTask;
import app.ui.WindowInsetsHelper;
import app.ui.settings.SettingsPage;
import app.ui.settings.SettingsPage2;

import com.zalveria.data.AppSettings;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;
import com.zalveria.source.rule.RulePoolSync;
import com.zalveria.update.AppUpdatePrompt;
import com.zalveria.update.UpdateClient;

import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Consumer;

public final class MainActivity extends Activity implements HostActivity, ResolveCallback {
    /**
     * Tab index used when no saved state restores one; the tab order is 0 Discover, 1 Roam, 2
     * Mine, matching selectTab.
     */
    public static final int defaultTab;
    /**
     * Built from themedContext in buildUi; it stays null until then, which checkForUpdates checks
     * before use.
     */
    public UiBuilder styleHelper;
    public ContextThemeWrapper themedContext;
    /**
     * Owns the request state for document pickers and permissions, such as requestId,
     * resultConsumer and pendingAction, which onActivityResult and onRequestPermissionsResult
     * consume.
     */
    public ActivityHost backupController;
    public final MainActivityTask settingsListener = new MainActivityTask(this, 0);
    /**
     * This flag and lifecycleRegistered record whether the listeners are added, so buildUi and
     * onDestroy remove them at most once and re-adding cannot duplicate them.
     */
    public boolean settingsObserved;
    public boolean lifecycleRegistered;
    public BottomNavLayout mainLayout;
    public FrameLayout pageContainer;
    public LinearLayout navBar;
    public MiniPlayerBar miniPlayerView;
    public int currentTab = defaultTab;
    /**
     * LIFO stack of pages beneath currentPage; push and pop both work at the head. It is empty on
     * a tab's root page, and several methods use that to mean "home".
     */
    public final ArrayDeque<SheetContent> backStack = new ArrayDeque<>();
    public SheetContent currentPage;
    /**
     * One slot per tab index 0 to 2, filled lazily by selectTab and reused across tab switches
     * until releasePages clears them.
     */
    public final SheetContent[] cachedPages = new SheetContent[3];
    public ActivityHost.DrawerSheet slideBar;
    public SettingsPage overlay;
    public FrameLayout contentRoot;
    /**
     * Last known window insets, read by applyWindowInsets to pad the layout and the drawer.
     */
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    /**
     * The last failed LoadResult already shown as a toast, compared by identity in onResult so one
     * failure is reported once.
     */
    public LoadResult<?> pendingNotice;

    static {
        defaultTab = 0;
    }

    public static MusicPlayerController getPlayer() {
        // Returns null while the App singleton does not exist yet, so every caller null-checks the
        // player.
        App app = App.instance;
        return app != null ? app.player : null;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The tab saved by onSaveInstanceState under "tab" is restored before buildUi, which then
        // selects it.
        if (bundle != null) {
            this.currentTab = bundle.getInt("tab", 0);
        }

        ActivityHost activityHost = new ActivityHost(this);
        this.backupController = activityHost;
        // A plain builder on the activity itself is enough for the loader; the themed builder is
        // only made later in buildUi.
        UiBuilder styleHelper = new UiBuilder(this, false);
        FrameLayout loaderView = new FrameLayout(this);
        loaderView.setBackgroundColor(styleHelper.color(R.color.background));
        loaderView.addView(
                StateViews.skeleton(styleHelper),
                new FrameLayout.LayoutParams(-1, -2, 17)
        );
        this.setContentView(loaderView);
        this.updateSystemBars();
        WindowInsetsHelper.applyWindowInsets(this, loaderView, new androidx.media3.common.d_2(9, loaderView));
        App app = App.instance;
        // With no App instance there is nothing to wait for, so the real UI is built at once.
        // Otherwise PageLoadCallback runs once initFuture completes, whether it succeeds or fails.
        if (app == null) {
            this.buildUi();
        } else {
            app.initFuture.whenComplete(new PageLoadCallback(this, styleHelper, loaderView));
        }
    }

    @Override
    public final void onDestroy() {
        // Mirrors the first half of buildUi so the player and settings callbacks stop reaching a
        // destroyed activity.
        if (this.lifecycleRegistered) {
            this.lifecycleRegistered = false;
            MusicPlayerController player = getPlayer();
            if (player != null) {
                player.removeListener(this);
            }
        }

        if (this.settingsObserved) {
            this.settingsObserved = false;
            App app = App.instance;
            if (app != null && this.settingsListener != null) {
                app.postInit.remove(this.settingsListener);
            }
        }

        MiniPlayerBar miniPlayer = this.miniPlayerView;
        if (miniPlayer != null) {
            PlaybackController controller = miniPlayer.controller;
            if (controller != null && miniPlayer.attachedToPlayer) {
                ((MusicPlayerController) controller).removeListener(miniPlayer);
                miniPlayer.attachedToPlayer = false;
            }
            // Resets the disc and button visuals so the stopped bar is left idle rather than
            // spinning.
            miniPlayer.discView.setSpinning(false);
            miniPlayer.playButton.setPlaying(false);
        }

        this.releasePages();
        super.onDestroy();
    }

    /**
     * Each page gets onDestroy at most once. The visible page is hidden first. Cached pages are
     * skipped while draining the back stack, because the cachedPages loop below hides them.
     */
    public final void releasePages() {
        // currentPage is nulled before any callback, so a page's onDestroy cannot see itself still
        // set as current.
        SheetContent visiblePage = this.currentPage;
        this.currentPage = null;
        if (visiblePage != null) {
            visiblePage.onDestroy();
        }

        while (!this.backStack.isEmpty()) {
            SheetContent page = (SheetContent) this.backStack.pop();
            // Example: with a pushed detail page visible over the cached Discover page, the detail
            // is destroyed first, Discover is skipped here, and the cachedPages loop below
            // destroys it.
            if (page != null && page != visiblePage && !isCachedPage(page)) {
                page.onDestroy();
            }
        }

        for (int i = 0; i < this.cachedPages.length; i++) {
            SheetContent page = this.cachedPages[i];
            this.cachedPages[i] = null;
            if (page != null && page != visiblePage) {
                page.onDestroy();
            }
        }
    }

    /**
     * Can run more than once: it first tears down the previous listeners, mini player binding and
     * pages exactly as onDestroy does, then rebuilds everything under the current theme setting.
     */
    public final void buildUi() {
        MusicPlayerController player;
        App app;
        AppSettings settings;
        String theme;
        int currentMode;
        int targetMode;
        Configuration targetConfig;
        ContextThemeWrapper overrideContext;

        if (this.lifecycleRegistered) {
            this.lifecycleRegistered = false;
            player = getPlayer();
            if (player != null) {
                player.removeListener(this);
            }
        }

        if (this.settingsObserved) {
            this.settingsObserved = false;
            app = App.instance;
            if (app != null && this.settingsListener != null) {
                app.postInit.remove(this.settingsListener);
            }
        }

        MiniPlayerBar oldMiniPlayer = this.miniPlayerView;
        if (oldMiniPlayer != null) {
            PlaybackController oldController = oldMiniPlayer.controller;
            if (oldController != null && oldMiniPlayer.attachedToPlayer) {
                ((MusicPlayerController) oldController).removeListener(oldMiniPlayer);
                oldMiniPlayer.attachedToPlayer = false;
            }
            oldMiniPlayer.discView.setSpinning(false);
            oldMiniPlayer.playButton.setPlaying(false);
        }

        this.releasePages();
        app = App.instance;
        // Reads the "theme" setting, defaulting to "system" when the App or its settings are
        // absent.
        theme = app != null && (settings = app.settings) != null
                ? settings.text("theme", "system")
                : "system";
        currentMode = this.getResources().getConfiguration().uiMode;
        targetMode = currentMode;
        // Only "dark" and "light" change the mode; "system" and any other value keep the device's
        // uiMode.
        if (theme != null && !"system".equals(theme)) {
            if ("dark".equals(theme) || "light".equals(theme)) {
                // Clears the night-mode bits of uiMode and sets YES or NO. Example: with theme
                // "dark" on a day configuration, targetMode differs from currentMode and an
                // override context is built below.
                targetMode =
                        (currentMode & -49)
                                | ("dark".equals(theme)
                                ? Configuration.UI_MODE_NIGHT_YES
                                : Configuration.UI_MODE_NIGHT_NO);
            }
        }

        // When the wanted mode already matches, a plain themed wrapper is enough and no
        // configuration override is made.
        if (targetMode == currentMode) {
            overrideContext = new ContextThemeWrapper(this, R.style.AppTheme);
        } else {
            targetConfig = new Configuration(this.getResources().getConfiguration());
            targetConfig.uiMode = targetMode;
            try {
                overrideContext =
                        new ContextThemeWrapper(this, 0);
                overrideContext.applyOverrideConfiguration(targetConfig);
                overrideContext.setTheme(R.style.AppTheme);
            } catch (Throwable ignored) {
                Context configContext = this.createConfigurationContext(targetConfig);
                overrideContext = new ThemedContextWrapper(this, configContext);
            }
        }

        this.themedContext = overrideContext;
        this.styleHelper = new UiBuilder(this.themedContext, false);
        this.mainLayout = new BottomNavLayout(this, this.styleHelper);
        this.pageContainer = this.mainLayout.pageFrame;
        this.navBar = this.mainLayout.navBar;
        MiniPlayerBar miniPlayer = new MiniPlayerBar(this.themedContext, this.styleHelper);
        this.miniPlayerView = miniPlayer;
        player = getPlayer();
        MainActivityTask openPlayer = new MainActivityTask(this, 2);
        // A freshly made bar has nothing bound yet. The check keeps the same detach-then-bind
        // order used wherever a bar is rebound.
        PlaybackController previousController = miniPlayer.controller;
        if (previousController != null && miniPlayer.attachedToPlayer) {
            ((MusicPlayerController) previousController).removeListener(miniPlayer);
            miniPlayer.attachedToPlayer = false;
        }
        miniPlayer.controller = player;
        miniPlayer.action = openPlayer;
        // A listener is added only while the bar is attached to the window. Otherwise the bar gets
        // a single snapshot of the current player state so it does not start out blank.
        if (player != null && miniPlayer.isAttachedToWindow()) {
            ((MusicPlayerController) miniPlayer.controller).addListener(miniPlayer);
            miniPlayer.attachedToPlayer = true;
        } else {
            PlaybackController boundController = miniPlayer.controller;
            if (boundController != null) {
                miniPlayer.onResult(((MusicPlayerController) boundController).snapshotState());
            }
        }
        // The detail frame holds only the mini player, so any earlier bar is removed first.
        this.mainLayout.detailPage.removeAllViews();
        this.mainLayout.detailPage.addView(
                this.miniPlayerView,
                new FrameLayout.LayoutParams(-1, -2));
        this.overlay = new SettingsPage(this, this.styleHelper);
        this.slideBar =
                new ActivityHost.DrawerSheet(this.styleHelper, this.overlay.root);
        this.contentRoot = new FrameLayout(this.themedContext);
        this.contentRoot.addView(
                this.mainLayout.root,
                new FrameLayout.LayoutParams(-1, -1));
        this.contentRoot.addView(
                this.slideBar.root,
                new FrameLayout.LayoutParams(-1, -1));
        this.setContentView(this.contentRoot);
        // This runs again after setContentView so the bars match the themed context rather than
        // the plain activity context used for the loader.
        this.updateSystemBars();
        WindowInsetsHelper.applyWindowInsets(this, this.contentRoot, new androidx.media3.common.d_2(10, this));
        player = getPlayer();
        if (player != null && !this.lifecycleRegistered) {
            player.addListener(this);
            this.lifecycleRegistered = true;
        }

        app = App.instance;
        if (app != null && !this.settingsObserved) {
            if (this.settingsListener != null) {
                // addIfAbsent keeps a second buildUi from registering the same listener twice.
                app.postInit.addIfAbsent(this.settingsListener);
            }
            this.settingsObserved = true;
        }

        // Reselecting the saved tab creates and shows its page, because releasePages emptied every
        // slot above.
        this.selectTab(this.currentTab);

        // 自动检查更新
        app = App.instance;
        if (app != null
                && app.updateClient != null) {
            AppUpdatePrompt
                    .checkOnLaunch(
                            this,
                            this.styleHelper,
                            app.updateClient,
                            app.settings,
                            new UpdateReleaseConsumer(this, 0));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.refreshOnResume();
    }

    /**
     * Does nothing once the activity is finishing or destroyed, so a late resume does not touch
     * released views.
     */
    public final void refreshOnResume() {
        if (!this.isFinishing() && !this.isDestroyed()) {
            if (this.overlay != null) {
                this.overlay.loadUpdateInfo();
            }

            SheetContent currentPage = this.currentPage;
            // Runs the same onResume hook showCurrentPage uses, so a visible SettingsPage2
            // refreshes on resume.
            if (currentPage instanceof SettingsPage2) {
                currentPage.onResume();
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.mainLayout != null) {
            // The layout is told whether the stack is empty so it can restyle for the home or the
            // stacked state before bars and insets are recomputed.
            this.mainLayout.applyConfiguration(configuration, this.backStack.isEmpty());
            this.updateSystemBars();
            this.applyWindowInsets();
            if (this.contentRoot != null) {
                this.contentRoot.requestApplyInsets();
            }
        }

        if (this.currentPage != null) {
            this.currentPage.onConfigurationChanged(configuration);
        }

        // Hidden cached tab pages are notified too, so they are current when reselected.
        // Non-cached pages on the back stack are not notified.
        for (SheetContent page : this.cachedPages) {
            if (page != null && page != this.currentPage) {
                page.onConfigurationChanged(configuration);
            }
        }
    }

    public final void selectTab(int newTab) {
        SheetContent newPage;
        MusicPlayerController player;

        // Clamps to the valid tabs; for example 5 becomes 2 and -1 becomes 0.
        this.currentTab = Math.max(0, Math.min(2, newTab));
        if (this.slideBar != null) {
            this.slideBar.close();
        }

        // Switching tabs discards the whole back stack. Non-cached pages get onDestroy. Cached ones
        // are kept for reuse.
        while (!this.backStack.isEmpty()) {
            SheetContent page = (SheetContent) this.backStack.pop();
            if (page != null && !isCachedPage(page)) {
                page.onDestroy();
            }
        }

        if (this.mainLayout != null) {
            // Rebuilds the nav items with the new selection and an ActivityIntConsumer that
            // receives tab clicks.
            this.mainLayout.populateNavItems(this.currentTab, new ActivityIntConsumer(0, this));
        }

        // A tab's page is created only the first time that tab is shown; the index picks RoamPanel
        // for 1, MinePage for 2 and DiscoverPage otherwise.
        if (this.cachedPages[this.currentTab] == null) {
            this.cachedPages[this.currentTab] =
                    this.currentTab == 1
                            ? new RoamPanel(this, this.styleHelper)
                            : this.currentTab == 2
                            ? new MinePage(this, this.styleHelper)
                            : new DiscoverPage(this, this.styleHelper);
        }

        newPage = this.cachedPages[this.currentTab];
        // When the tab's page is already current and attached, the view is not reattached. Only
        // the bars, insets and mini player are refreshed and the page is resumed.
        if (this.currentPage == newPage && this.currentPage.getContainer().getParent() == this.pageContainer) {
            this.navBar.setVisibility(LinearLayout.VISIBLE);
            this.updateSystemBars();
            this.applyWindowInsets();
            player = getPlayer();
            this.updateMiniPlayer(player != null ? player.snapshotState() : null);
            this.currentPage.onResume();
            return;
        }

        // The outgoing page is handled differently by kind. Cached pages get the same onPause call
        // that pushPage uses for pages it keeps, and other pages get onDestroy.
        if (this.currentPage != null) {
            if (this.isCachedPage(this.currentPage)) {
                this.currentPage.onPause();
            } else {
                this.currentPage.onDestroy();
            }
        }

        this.currentPage = newPage;
        this.showCurrentPage();
    }

    /**
     * Matches by identity, not equals, so only the exact instances held in cachedPages count; null
     * is never cached.
     */
    public final boolean isCachedPage(SheetContent visiblePage) {
        if (visiblePage == null) {
            return false;
        } else {
            for (SheetContent page : this.cachedPages) {
                if (visiblePage == page) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Pushing never destroys the outgoing page. It is paused and kept on backStack for popPage to
     * restore.
     */
    public final void pushPage(SheetContent newPage) {
        if (this.slideBar != null) {
            this.slideBar.close();
        }

        if (this.currentPage != null) {
            this.currentPage.onPause();
            this.backStack.push(this.currentPage);
        }

        this.currentPage = newPage;
        this.showCurrentPage();
    }

    /** A page is pushed; a UiStrings scope runs the ViewAction code that opens its page. */
    public final void openPage(Object target) {
        // Any target that is not a SheetContent must be an Integer, and it is handed with the
        // Discover page in slot 0 to a ViewAction; the casts throw on other types or when that
        // slot is empty.
        if (target instanceof SheetContent) this.pushPage((SheetContent) target);
        else new ViewAction((DiscoverPage) this.cachedPages[0], (Integer) target).run();
    }

    public final void popPage() {
        if (this.slideBar != null) {
            this.slideBar.close();
        }

        // Does nothing when there is nothing to pop. The page being left always gets onDestroy, even
        // a cached one.
        if (!this.backStack.isEmpty()) {
            if (this.currentPage != null) {
                this.currentPage.onDestroy();
            }

            this.currentPage = (SheetContent) this.backStack.pop();
            this.showCurrentPage();
        }
    }

    /**
     * Returns without doing anything when the App or its downloader is missing.
     */
    public final void downloadTracks(List<MusicModels.CanonicalTrack> tracks) {
        App app = App.instance;
        if (app == null || app.downloader == null) return;
        // The quality is read once on the calling thread, and every track in the batch is then
        // enqueued with it in list order on the IO executor.
        MusicModels.Quality quality = UiHelpers.getDownloadQuality();
        AppExecutors.ioExecutor.execute(() -> {
            for (MusicModels.CanonicalTrack track : tracks) app.downloader.enqueue(track, quality);
        });
    }

    /**
     * op 2 deletes the whole playlist; any other op removes trackId from it. When no repository
     * exists the method returns and done is never called.
     */
    public final void collectionAction(Consumer<LoadResult<Boolean>> done, long playlistId, int op, String trackId) {
        App app = App.instance;
        MusicRepository repo = app != null ? app.playbackController : null;
        if (repo == null) return;
        AppExecutors.ioExecutor.execute(() -> {
            LoadResult<Boolean> result;
            try {
                if (op == 2) {
                    // A false return from deletePlaylist becomes failure(3) instead of success.
                    result = repo.deletePlaylist(playlistId) ? LoadResult.success(true) : LoadResult.failure(3);
                } else {
                    repo.dao.deletePlaylistTrack(playlistId, trackId);
                    result = LoadResult.success(true);
                }
            } catch (RuntimeException e) {
                // Only runtime exceptions are turned into a failed result; the result then always
                // reaches the main thread.
                result = LoadResult.fromThrowable(e);
            }
            LoadResult<Boolean> r = result;
            // The callback runs on the main thread, after the optional popPage, so it sees the
            // updated page stack.
            AppExecutors.postToMain(() -> {
                // A deleted playlist's page is closed.
                if (op == 2 && r.isSuccess()) popPage();
                done.accept(r);
            });
        });
    }

    public final void startHeartMode(List<MusicModels.CanonicalTrack> tracks) {
        MusicPlayerController player = getPlayer();
        if (player == null) {
            UiHelpers.showToastResource(this, R.string.error_unavailable);
            return;
        }
        // The mode is set before the queue so playback of the list, starting at index 0, begins in
        // heart mode.
        player.setPlayMode(PlayMode.HEART_MODE);
        player.setQueue(tracks, 0);
        UiHelpers.showToastResource(this, R.string.player_mode_heart);
    }

    public final void showCurrentPage() {
        // A View may have only one parent, so the page's container is detached from wherever it
        // was before it is added here.
        this.pageContainer.removeAllViews();
        View container = this.currentPage.getContainer();
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }

        this.pageContainer.addView(container, new FrameLayout.LayoutParams(-1, -1));
        // The nav bar shows only on a tab's root page and is hidden while pages are stacked.
        this.navBar.setVisibility(this.backStack.isEmpty() ? LinearLayout.VISIBLE : LinearLayout.GONE);
        this.updateSystemBars();
        this.applyWindowInsets();
        MusicPlayerController player = getPlayer();
        this.updateMiniPlayer(player != null ? player.snapshotState() : null);
        // onResume is the hook every page receives once it is attached and the bars are updated.
        this.currentPage.onResume();
    }

    /**
     * Does nothing before buildUi has created mainLayout.
     */
    public final void updateMiniPlayer(ResolveResult result) {
        if (this.mainLayout != null) {
            boolean hidden = false;
            // The mini player is hidden on RoamPanel and on any page whose class name ends in
            // ".DiagnosticsPanel", matched by name rather than type. Otherwise it shows only when
            // the result carries a track.
            if (this.currentPage instanceof RoamPanel
                    || this.currentPage != null
                    && this.currentPage.getClass().getName().endsWith(".DiagnosticsPanel")) {
                hidden = true;
            }

            boolean show =
                    !hidden && result != null && result.track != null;
            this.mainLayout.detailPage.setVisibility(
                    show
                            ? FrameLayout.VISIBLE
                            : FrameLayout.GONE);
        }
    }

    /**
     * Falls back to the activity itself when no themed context exists yet, as during the loader in
     * onCreate.
     */
    public final void updateSystemBars() {
        int backgroundColor;
        boolean lightStatusIcons;
        Window window;

        Context context = this.themedContext != null ? this.themedContext : this;
        window = this.getWindow();
        if (window != null) {
            // Masks uiMode to its night-mode bits; 32 means night, so in dark mode the two flags
            // passed below are false.
            int themeMode = context.getResources().getConfiguration().uiMode & 48;
            lightStatusIcons = themeMode == 32;
            // The root page uses the card color and stacked pages the background color.
            backgroundColor =
                    this.backStack.isEmpty()
                            ? R.color.card
                            : R.color.background;
            int ti=context.getColor(backgroundColor);
            WindowInsetsHelper.setupWindowStyle(window, !lightStatusIcons, !lightStatusIcons, ti);
        }
    }

    public final void applyWindowInsets() {
        // The window insets are applied only from API level 28 upward; on older versions every
        // padding is cleared to zero.
        boolean isOnBottom = 1==(Build.VERSION.SDK_INT >= 28  ? 1 : 0);
        boolean roamCurrent = this.currentPage instanceof RoamPanel;
        int insetTop = isOnBottom ? this.insetTop : 0;
        if (this.mainLayout != null) {
            boolean home = this.backStack.isEmpty();

            if (!isOnBottom) {
                this.mainLayout.root.setPadding(0, 0, 0, 0);
                this.mainLayout.navBar.setPadding(0, 0, 0, 0);
                this.mainLayout.content.setPadding(0, 0, 0, 0);
            } else if ((this.mainLayout.layoutMode == 3 ? 1 : 0)==1) {
                this.mainLayout.root.setPadding(0, 0, this.insetRight, 0);
                this.mainLayout.navBar
                        .setPadding(this.insetLeft, this.insetTop, 0, this.insetBottom);
                this.mainLayout.content
                        .setPadding(0, roamCurrent ? 0 : this.insetTop, 0, this.insetBottom);
            } else {
                // For other layouts the root takes the left, right and top insets, the top dropped
                // for RoamPanel. The bottom inset goes to the nav bar on the home page and to the
                // content when stacked, so only one of them pads the bottom.
                this.mainLayout.root
                        .setPadding(
                                this.insetLeft,
                                roamCurrent ? 0 : this.insetTop,
                                this.insetRight,
                                0);
                this.mainLayout.navBar
                        .setPadding(0, 0, 0, home ? this.insetBottom : 0);
                this.mainLayout.content
                        .setPadding(0, 0, 0, home ? 0 : this.insetBottom);
            }
        }

        // RoamPanel draws under the status bar, so the top inset is moved into its header padding
        // instead of the root.
        if (roamCurrent) {
            RoamPanel roamPanel = (RoamPanel) this.currentPage;
            int topInset = Math.max(0, insetTop);
            View header;
            // Only re-pad the header when the stored inset or its padding is out of date
            if (roamPanel.topPadding != topInset || (header = roamPanel.header) == null || header.getPaddingTop() != topInset) {
                roamPanel.topPadding = topInset;
                View headerView = roamPanel.header;
                if (headerView != null) {
                    headerView.setPadding(0, topInset, 0, 0);
                }
            }
        }

        if (this.slideBar != null) {
            // The drawer panel gets the left, top and bottom insets on API 28 and above and zero
            // below, clamped so no padding is negative.
            int drawerLeftInset=isOnBottom ? this.insetLeft : 0;
            int drawerTopInset=isOnBottom ? this.insetTop : 0;
            int drawerBottomInset=isOnBottom ? this.insetBottom : 0;
            this.slideBar.drawerPanel.setPadding(Math.max(0, drawerLeftInset), Math.max(0,drawerTopInset), 0, Math.max(0, drawerBottomInset));
        }
    }

    @Override
    public final void onBackPressed() {
        // Back is handled in priority order: close an open drawer, let the page consume it, pop a
        // stacked page, and only then fall back to the default behaviour.
        if (this.slideBar != null && this.slideBar.open) {
            this.slideBar.close();
        } else if (this.currentPage == null || !this.currentPage.onBackPressed()) {
            if (!this.backStack.isEmpty()) {
                this.popPage();
            } else {
                super.onBackPressed();
            }
        }
    }

    public final void checkForUpdates() {
        App app = App.instance;
        if (app != null
                && app.updateClient != null) {
            // The update dialog needs the themed builder, so a manual check before buildUi does
            // nothing.
            if (this.styleHelper == null) {
                return;
            }
            AppUpdatePrompt
                    .checkManually(
                            this,
                            this.styleHelper,
                            app.updateClient,
                            app.settings,
                            new UpdateReleaseConsumer(this, 1));
        }
    }

    public final void startBackupExport() {
        ActivityHost host = this.backupController;
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("application/json");
        intent.putExtra("android.intent.extra.TITLE", "zalveria_backup.json");
        // Request code 3201 returns through onActivityResult, which starts the export to the
        // chosen document.
        host.startActivitySafely(intent, 3201);
    }

    public final void startRestoreImport() {
        ActivityHost host = this.backupController;
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        // Any type is allowed in the picker, but the MIME list narrows the choice to JSON or plain
        // text; the result comes back as 3202.
        intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/json", "text/plain"});
        host.startActivitySafely(intent, 3202);
    }

    public final void showSearchBar() {
        if (this.overlay != null) {
            this.overlay.loadUpdateInfo();
        }

        // The open flag is set before the animations start, so a repeat call while opening does
        // nothing.
        if (this.slideBar != null && !this.slideBar.open) {
            this.slideBar.open = true;
            this.slideBar.root.setVisibility(LinearLayout.VISIBLE);
            // Running animations are cancelled first so a close still in progress cannot override
            // the opening. The scrim fades to opaque over 190 ms while the panel slides to x = 0
            // over 220 ms.
            this.slideBar.scrim.animate().cancel();
            this.slideBar.drawerPanel.animate().cancel();
            this.slideBar.scrim.animate().alpha(1.0F).setDuration(190L).start();
            this.slideBar.drawerPanel
                    .animate()
                    .translationX(0.0F)
                    .setDuration(220L)
                    .start();
        }
    }

    public final void clearCache(Runnable onDone) {
        ActivityHost host = this.backupController;
        App app = App.instance;
        StreamCacheManager cacheManager;
        // Falls back to StreamCacheManager.getInstance when the App or its manager is not ready yet.
        if (app == null || (cacheManager = app.session) == null) {
            cacheManager = StreamCacheManager.getInstance(host.activity);
        }
        // Clearing runs on the IO executor, and onDone is passed to the ActionRunnable along with
        // the cache manager.
        AppExecutors.ioExecutor.execute(new ActionRunnable(cacheManager, onDone, 27));
    }

    public final long getCacheSize() {
        ActivityHost host = this.backupController;
        App app = App.instance;
        StreamCacheManager cacheManager;
        if (app == null || (cacheManager = app.session) == null) {
            cacheManager = StreamCacheManager.getInstance(host.activity);
        }
        long size;
        // On the main thread return the last known size and refresh it in the background
        if (AppExecutors.isMainThread()) {
            AppExecutors.ioExecutor.execute(new CacheTask(cacheManager, 0));
            size = cacheManager.cacheBytes;
        } else {
            size = cacheManager.refreshCacheSize();
        }
        return size;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ActivityHost host = this.backupController;
        if (host != null) {
            boolean handled = true;
            MainActivityTask importDone = new MainActivityTask(this, 1);
            // Only the four backup and document codes are consumed here; anything else goes to the
            // default handler.
            if (requestCode != 3201 && requestCode != 3202 && requestCode != 3203 && requestCode != 3204) {
                handled = false;
            } else if (resultCode == -1 && intent != null && intent.getData() != null) {
                Uri data = intent.getData();
                if (requestCode == 3201) {
                    AppExecutors.ioExecutor.execute(new UiActionTask(host, data, 7));
                } else if (requestCode == 3202) {
                    AppExecutors.ioExecutor.execute(new UiTask(host, data, importDone, 0));
                } else if (requestCode == 3203) {
                    // requestId and resultConsumer are one-shot: they are cleared before use so a
                    // repeated result cannot reuse them, and a non-positive requestId skips the
                    // task.
                    long exportId = host.requestId;
                    host.requestId = -1L;
                    if (exportId > 0L) {
                        AppExecutors.ioExecutor.execute(new androidx.media3.exoplayer.video.h_2(host, exportId, data));
                    }
                } else {
                    Consumer<String> callback = host.resultConsumer;
                    host.resultConsumer = null;
                    if (callback != null) {
                        AppExecutors.ioExecutor.execute(new UiTask(host, data, callback, 1));
                    }
                }
            } else {
                // On cancel or missing data the pending state for 3203 and 3204 is still cleared,
                // so a stale request cannot act on a later result.
                if (requestCode == 3204) {
                    host.resultConsumer = null;
                }
                if (requestCode == 3203) {
                    host.requestId = -1L;
                }
            }
            if (handled) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        ActivityHost host = this.backupController;
        if (host != null) {
            boolean handled = false;
            if (requestCode == 3101) {
                Runnable pendingAction = host.pendingAction;
                // The pending action is cleared whether or not permission is granted, and it runs
                // only when the first result is a grant; otherwise a short hint toast is shown.
                host.pendingAction = null;
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == 0) {
                    if (pendingAction != null) {
                        pendingAction.run();
                    }
                } else {
                    Toast.makeText(host.activity, R.string.local_permission_hint, 0).show();
                }
                handled = true;
            }
            if (handled) {
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public final boolean isPlaybackActive() {
        App app = App.instance;
        if (app == null) {
            return false;
        }
        if (app.noSources.get()) {
            return true;
        }
        RulePoolSync ruleEngine = app.ruleEngine;
        // True when noSources is set, or when no sources are loaded and the rule pool is
        // syncing.
        return app.initSources.get().isEmpty()
                && ruleEngine != null
                && ruleEngine.syncing;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated activity reopens the same tab.
        outState.putInt("tab", this.currentTab);
    }

    @Override
    public final void onResult(ResolveResult result) {
        // The mini player's visibility follows every player update before any error handling.
        this.updateMiniPlayer(result);
        if (result != null) {
            LoadResult<?> notice = result.result;
            if (notice != null && !notice.isSuccess()) {
                // Identity comparison toasts each distinct failure once. Example: the same failed
                // LoadResult arriving twice toasts once, but after a success or an empty result
                // resets pendingNotice it would toast again.
                if (notice != this.pendingNotice && !this.isFinishing() && !this.isDestroyed()) {
                    this.pendingNotice = notice;
                    UiHelpers.showToast(this, UiBuilder.errorMessage(this, notice));
                }
                return;
            }
        }

        this.pendingNotice = null;
    }

    /**
     * Posts to the main thread rather than running inline. Pages that are neither DiscoverPage nor
     * RoamPanel are ignored.
     */
    public static void postPageAction(SheetContent page) {
        if (page instanceof DiscoverPage) {
            AppExecutors.postToMain(new ViewAction((DiscoverPage) page, 0));
        } else if (page instanceof RoamPanel) {
            AppExecutors.postToMain(new RoamActionTask((RoamPanel) page, 0));
        }
    }
}
