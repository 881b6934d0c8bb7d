/*
 * Builds the discover screen and picks which view fills its content frame: a skeleton, an error
 * view, or a pull-to-refresh scroller. The scroller holds shortcut tiles, a playlist carousel, a
 * paged strip of daily tracks and up to four chart cards. loadFeed sets the load flags and hands
 * the work to a FeedLoader on the IO executor. showCurrentState reads ready, emptyState and feed
 * to choose the view and calls renderFeed, which rebuilds the scroller from feed each time. The
 * page is a player listener only from onResume until onPause or onDestroy, and onResume rebinds
 * the track rows when the player snapshot changes.
 */
package app.discover;

import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.result.LoadResult;
import app.playback.MusicRepository;
import app.playback.ResolveCallback;
import app.playback.ResolveResult;
import app.ui.ImageLoader;
import app.ui.PullToRefreshLayout;
import app.ui.ScreenUtils;
import app.ui.SheetContent;
import app.ui.StateViews;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Discover page: quick shortcuts, featured playlists, daily tracks and charts. */
public final class DiscoverPage implements SheetContent, ResolveCallback {
    /**
     * Cast to MainActivity wherever navigation or the isLoggedIn check needs it.
     */
    public final HostActivity host;
    public final UiBuilder ui;
    public final LinearLayout root;
    public final PullToRefreshLayout loadingView;
    public final FrameLayout contentHost;
    public final LinearLayout scrollContent;
    /**
     * Last loaded feed; null until a load delivers one, and isFeedEmpty treats null as empty.
     */
    public MusicModels.DiscoverFeed feed;
    /**
     * Adapter of the daily-track pager on screen; each buildTrackPager call replaces it,
     * renderFeed clears it, and onResume notifies it when the player state changes.
     */
    public TrackGroupAdapter trackAdapter;
    public LinearLayout dailyContainer;
    /**
     * Set by loadFeed when a load starts; while it is true, onResume skips the version-triggered
     * reload.
     */
    public boolean loading;
    /**
     * Cleared at the start of every loadFeed call that reaches the repository.
     */
    public boolean dirty;
    /**
     * Selects the personal variant of each greeting string in buildGreeting.
     */
    public boolean personalized;
    /**
     * While true, showCurrentState shows the skeleton whatever the feed holds; it starts true, and
     * loadFeed sets it true again whenever the feed is empty.
     */
    public boolean ready = true;
    /**
     * Failure shown by showCurrentState when the feed is empty; loadFeed sets it when there is no
     * repository and clears it when it starts a load over an empty feed.
     */
    public LoadResult<?> emptyState;
    /**
     * Set once in onDestroy and never cleared here.
     */
    public boolean destroyed;
    /**
     * Stops the player listener from being added twice, or removed when it was never added.
     */
    public boolean listening;
    /**
     * Compared with repository.computeStateVersion() in onResume; a differing version triggers a
     * forced reload.
     */
    public long lastVersion = Long.MIN_VALUE;
    /**
     * Latest player snapshot, refreshed on every onResume.
     */
    public ResolveResult playState = ResolveResult.empty();
    /**
     * Compares successive snapshots, so the track list is rebound only when it reports a change.
     */
    public final UiHelpers.ChangeTracker stateChecker = new UiHelpers.ChangeTracker();
    /**
     * Pre-incremented in loadFeed, so the first request gets 1 and each later load a new number.
     */
    public int requestId;
    /**
     * Incremented once for each load handed to FeedLoader.
     */
    public int pendingLoads;

    /**
     * Builds the fixed top bar and the content frame, then starts the first load. Because ready is
     * true and feed is null at that point, the skeleton shows at once.
     */
    public DiscoverPage(HostActivity host, UiBuilder ui) {
        this.host = host;
        this.ui = ui;
        root = ui.pageColumn();

        LinearLayout top = ui.horizontalRow();
        top.setBackgroundColor(ui.color(R.color.discover_wash_top));
        top.setMinimumHeight(ui.dimension(R.dimen.toolbar_height));
        ui.setPaddingRes(top, R.dimen.space_md, R.dimen.space_xs);
        // The menu button asks the host to show its search bar.
        ImageView menu = ui.backIcon(R.drawable.ic_menu, R.string.nav_menu, () -> ((MainActivity) host).showSearchBar());
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ui.dimension(R.dimen.touch_min), ui.dimension(R.dimen.touch_min));
        mp.rightMargin = ui.dimension(R.dimen.space_sm);
        top.addView(menu, mp);
        LinearLayout search = ui.horizontalRow();
        search.setMinimumHeight(ui.dimension(R.dimen.search_bar_height));
        ui.setPaddingRes(search, R.dimen.space_14, R.dimen.space_xs);
        search.setBackground(ui.rippleBackground(ui.strokedBackground(R.color.card, R.color.outline_soft, R.dimen.radius_pill)));
        search.setElevation(ui.dimension(R.dimen.elevation_card));
        ImageView searchIcon = ui.tintedIcon(R.drawable.ic_search, R.color.text_muted, R.dimen.icon_sm);
        LinearLayout.LayoutParams sip = new LinearLayout.LayoutParams(ui.dimension(R.dimen.icon_sm), ui.dimension(R.dimen.icon_sm));
        sip.rightMargin = ui.dimension(R.dimen.space_sm);
        search.addView(searchIcon, sip);
        TextView hint = ui.styledText(ui.context.getText(R.string.search_hint), R.dimen.text_body, R.color.text_muted);
        hint.setMaxLines(1);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        search.addView(hint, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The whole row acts as a button that opens the search page; the hint is plain text, not
        // an input.
        UiBuilder.makeClickable(search, () -> ((MainActivity) host).openPage(UiStrings.SCOPE_SEARCH));
        top.addView(search, new LinearLayout.LayoutParams(0, ui.dimension(R.dimen.search_bar_height), 1));
        root.addView(top);

        contentHost = new FrameLayout(ui.context);
        scrollContent = ui.verticalColumn();
        // A pull forces a reload with showProgress true; loadingView joins contentHost only later,
        // in showCurrentState.
        loadingView = new PullToRefreshLayout(ui, ui.scrollable(scrollContent), () -> loadFeed(true, true));
        root.addView(contentHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        loadFeed(false, false);
    }

    /**
     * Null counts as empty, and recentTracks is not checked, so a feed holding only recent tracks
     * is empty here.
     */
    public static boolean isFeedEmpty(MusicModels.DiscoverFeed feed) {
        return feed == null || (feed.featuredPlaylists.isEmpty()
                && feed.dailyPreview.isEmpty()
                && feed.charts.isEmpty());
    }

    /**
     * Whether the cached feed or the repository holds any recent or saved content.
     */
    public static boolean hasAnyContent(MusicRepository repository, MusicModels.DiscoverFeed cached) {
        // Cached recent tracks answer the question without touching the repository.
        if (cached != null && !cached.recentTracks.isEmpty()) {
            return true;
        }
        // The recent queries ask for one item each, since only presence matters; repository is
        // used without a null check, so callers must pass one.
        return !repository.getRecentTracks(1).isEmpty()
                || !repository.getRecentSearches(1).isEmpty()
                || !repository.getFavoriteTracks().isEmpty();
    }

    @Override
    public LinearLayout getContainer() {
        return root;
    }

    @Override
    public void onPause() {
        // Stops player callbacks while the page is hidden; onResume adds the listener again.
        if (listening) {
            listening = false;
            App app = App.instance;
            MusicPlayerController player = app != null ? app.player : null;
            if (player != null) {
                player.removeListener(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (listening) {
            listening = false;
            App app = App.instance;
            MusicPlayerController player = app != null ? app.player : null;
            if (player != null) {
                player.removeListener(this);
            }
        }
        // Stops any refresh still running in the pull-to-refresh view.
        loadingView.cancelRefresh();
    }

    @Override
    public void onResume() {
        App app = App.instance;
        MusicPlayerController player = app != null ? app.player : null;
        if (player != null) {
            // The snapshot is taken on every resume, so changes made while the page was paused are
            // caught.
            playState = player.snapshotState();
            if (stateChecker.hasChanged(playState)) {
                RecyclerView.Adapter<?> adapter = trackAdapter;
                if (adapter != null) {
                    // Rebinds every page, since the change gives no hint which rows differ.
                    adapter.notifyDataSetChanged();
                }
            }
            if (!listening) {
                player.addListener(this);
                listening = true;
            }
        }
        MusicRepository repository = app != null ? app.playbackController : null;
        // Not ready, no content and isLoggedIn false: start a normal load.
        if (!ready && isFeedEmpty(feed) && !isLoggedIn()) {
            loadFeed(false, false);
        } else if (isLoggedIn() && isFeedEmpty(feed)) {
            showCurrentState();
        } else if (!ready && !loading && feed != null
                && !isLoggedIn() && repository != null && repository.computeStateVersion() != lastVersion) {
            loadFeed(true, true);
        }
    }

    @Override
    public void onResult(ResolveResult state) {
        // Handling of the new state is deferred to the main thread through
        // AppExecutors.postToMain.
        AppExecutors.postToMain(new androidx.media3.common.f(this, state, 28));
    }

    /**
     * Adds one tile of equal width (weight 1) to row. badge must be non-null. A non-empty badge,
     * such as the day of month on the daily tile, is drawn in bold over a large icon; an empty one
     * gives a nav-sized icon alone.
     */
    public void addQuickTile(LinearLayout row, int iconRes, String badge, String label, Runnable action) {
        LinearLayout tile = ui.verticalColumn();
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        ui.setPaddingRes(tile, R.dimen.space_xs, R.dimen.space_xs);
        int circle = ui.dimension(R.dimen.quick_circle_size);
        FrameLayout iconBox = new FrameLayout(ui.context);
        GradientDrawable iconBg = ui.verticalGradient(R.color.quick_tile_top, R.color.quick_tile_bottom, 0);
        iconBg.setShape(GradientDrawable.OVAL);
        iconBox.setBackground(ui.rippleBackground(iconBg));
        iconBox.setElevation(ui.dimension(R.dimen.elevation_card));
        if (!badge.isEmpty()) {
            int icon = ui.dimension(R.dimen.icon_lg);
            ImageView iconView = ui.tintedIcon(iconRes, R.color.accent, R.dimen.icon_lg);
            iconBox.addView(iconView, new FrameLayout.LayoutParams(icon, icon, Gravity.CENTER));
            TextView badgeView = ui.styledText(badge, R.dimen.text_tag, R.color.accent);
            badgeView.setTypeface(null, android.graphics.Typeface.BOLD);
            badgeView.setPadding(0, ui.dimension(R.dimen.space_6), 0, 0);
            iconBox.addView(badgeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            int icon = ui.dimension(R.dimen.nav_icon_size);
            ImageView iconView = ui.tintedIcon(iconRes, R.color.accent, R.dimen.nav_icon_size);
            iconBox.addView(iconView, new FrameLayout.LayoutParams(icon, icon, Gravity.CENTER));
        }
        tile.addView(iconBox, new LinearLayout.LayoutParams(circle, circle));
        TextView name = ui.styledText(label, R.dimen.text_caption, R.color.text_primary);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        np.topMargin = ui.dimension(R.dimen.space_6);
        tile.addView(name, np);
        UiBuilder.makeClickable(tile, action);
        row.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Header for the daily-track section, with a refresh chip and a play chip. The play chip plays
     * the list captured at build time, from index 0.
     */
    public LinearLayout buildTrackHeader(List<MusicModels.CanonicalTrack> tracks) {
        LinearLayout row = ui.horizontalRow();
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = ui.dimension(R.dimen.space_16);
        rp.bottomMargin = ui.dimension(R.dimen.space_6);
        row.setLayoutParams(rp);
        TextView title = ui.title(ui.context.getString(R.string.discover_featured_tracks));
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView refresh = ui.styledText(ui.context.getString(R.string.daily_refresh), R.dimen.text_caption, R.color.text_secondary);
        refresh.setSingleLine(true);
        refresh.setMaxLines(1);
        refresh.setGravity(Gravity.CENTER);
        ui.setPaddingRes(refresh, R.dimen.space_12, R.dimen.space_xs);
        refresh.setBackground(ui.rippleBackground(ui.roundedBackground(R.color.surface_subtle, R.dimen.radius_pill)));
        ui.setLeadingIcon(refresh, R.drawable.ic_refresh, R.color.text_secondary, R.dimen.icon_xs);
        // The refresh chip's click handler receives the page and the chip view itself.
        UiBuilder.makeClickable(refresh, new androidx.media3.common.f(this, refresh, 29));
        LinearLayout.LayoutParams rfp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rfp.rightMargin = ui.dimension(R.dimen.space_sm);
        row.addView(refresh, rfp);

        TextView playAll = ui.styledText(ui.context.getString(R.string.player_play), R.dimen.text_caption, R.color.accent);
        playAll.setTypeface(null, android.graphics.Typeface.BOLD);
        playAll.setSingleLine(true);
        playAll.setMaxLines(1);
        playAll.setGravity(Gravity.CENTER);
        ui.setPaddingRes(playAll, R.dimen.space_12, R.dimen.space_xs);
        playAll.setBackground(ui.rippleBackground(ui.roundedBackground(R.color.primary_container, R.dimen.radius_pill)));
        ui.setLeadingIcon(playAll, R.drawable.ic_play, R.color.accent, R.dimen.icon_xs);
        UiBuilder.makeClickable(playAll, () -> UiHelpers.playTracks(ui.context, tracks, 0));
        row.addView(playAll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Picks a greeting by the current hour: 23 to 5 night, 6 to 10 morning, 11 to 17 afternoon, 18
     * to 22 evening. For example, hour 23 fails h < 6 but meets h >= 23, so it reads as night,
     * while hour 18 falls through to evening.
     */
    public TextView buildGreeting(boolean top) {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int res;
        if (h < 6 || h >= 23) {
            res = personalized ? R.string.discover_mood_night_personal : R.string.discover_mood_night;
        } else if (h < 11) {
            res = personalized ? R.string.discover_mood_morning_personal : R.string.discover_mood_morning;
        } else if (h < 18) {
            res = personalized ? R.string.discover_mood_afternoon_personal : R.string.discover_mood_afternoon;
        } else {
            res = personalized ? R.string.discover_mood_evening_personal : R.string.discover_mood_evening;
        }
        TextView greet = ui.styledText(ui.context.getString(res), R.dimen.text_caption, R.color.text_muted);
        greet.setMaxLines(1);
        greet.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin is wanted only when the greeting opens the body, with no playlist header
        // above it.
        if (top) {
            gp.topMargin = ui.dimension(R.dimen.space_sm);
        }
        gp.bottomMargin = ui.dimension(R.dimen.space_sm);
        greet.setLayoutParams(gp);
        return greet;
    }

    /**
     * Title row with an optional chevron link. A null more leaves out the link, so callback goes
     * unused. bottomGapDimension is a dimension resource id, not pixels.
     */
    public LinearLayout buildSectionHeader(String title, String more, Runnable callback, int bottomGapDimension) {
        LinearLayout row = ui.horizontalRow();
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = ui.dimension(R.dimen.space_12);
        rowParams.bottomMargin = ui.dimension(bottomGapDimension);
        row.setLayoutParams(rowParams);
        row.addView(ui.title(title), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (more != null) {
            androidx.core.app.q_2.l(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, row,
                    ui.chevronLink(more, callback));
        }
        return row;
    }

    public RecyclerView buildTrackPager(List<MusicModels.CanonicalTrack> tracks) {
        // Splits tracks into pages of three using subList views of the caller's list; for example,
        // seven tracks give [0,3), [3,6) and [6,7), and null or empty input gives no pages. The
        // views stay backed by tracks, so that list must not change size afterwards.
        List<List<MusicModels.CanonicalTrack>> pageItems = Collections.emptyList();
        if (tracks != null && !tracks.isEmpty()) {
            pageItems = new ArrayList<>();
            for (int offset = 0; offset < tracks.size(); offset += 3) {
                pageItems.add(tracks.subList(offset, Math.min(tracks.size(), offset + 3)));
            }
        }
        RecyclerView pager = new RecyclerView(ui.context);
        pager.setLayoutManager(new LinearLayoutManager(ui.context, LinearLayoutManager.HORIZONTAL, false));
        pager.setNestedScrollingEnabled(false);
        pager.setClipToPadding(false);
        pager.setPadding(0, ui.dimension(R.dimen.space_xxs), 0, ui.dimension(R.dimen.space_xs));
        // Each fling snaps to one page, so the horizontal list moves like a pager.
        new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(pager);
        // Width of one page, bounded by the content width and the dialog width.
        int availableWidth = ScreenUtils.getViewWidth(ui.context, root);
        int pageMax = ui.dimension(R.dimen.page_content_max_width);
        int pad = ui.dimension(R.dimen.space_md);
        int dialogMax = ui.dimension(R.dimen.dialog_max_width);
        int bubbleMax = ui.dimension(R.dimen.illustration_size) * 2;
        // max(1, …) keeps the width positive when the padding exceeds the available width.
        int contentWidth = Math.max(1, Math.min(availableWidth, pageMax) - pad * 2);
        int idealWidth = Math.round(contentWidth * 0.88f);
        // Worked example: contentWidth 984 gives idealWidth round(865.92) = 866. With bubbleMax
        // 400 and dialogMax plus space_xl at 1024, min(866, 1024) = 866 beats 400, and min(984,
        // 866) leaves 866. So bubbleMax acts as a floor and contentWidth as the ceiling.
        int maxBubbleWidth = Math.min(contentWidth, Math.max(Math.min(contentWidth, bubbleMax),
                Math.min(idealWidth, dialogMax + ui.dimension(R.dimen.space_xl))));
        // Replacing trackAdapter keeps onResume's refresh aimed at the pager now on screen.
        trackAdapter = new TrackGroupAdapter(this, maxBubbleWidth, pageItems, tracks);
        pager.setAdapter(trackAdapter);
        return pager;
    }

    public boolean isLoggedIn() {
        // Reports isPlaybackActive() of the host, or false when host is null.
        return host != null && ((MainActivity) host).isPlaybackActive();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the content so widths taken from the screen, such as the pager page width,
        // follow the new configuration; with no feed there is nothing to rebuild.
        if (feed != null) {
            renderFeed();
        }
    }

    /**
     * Without a repository, it sets the error state and shows that instead of loading. With an
     * empty feed, it switches to the skeleton. With content and showProgress false, it turns on
     * the refresh spinner, while the pull gesture passes true. force and the new request id go to
     * FeedLoader on the IO executor.
     */
    public void loadFeed(boolean force, boolean showProgress) {
        App app = App.instance;
        MusicRepository repository = app != null ? app.playbackController : null;
        if (repository == null) {
            ready = false;
            loading = false;
            emptyState = LoadResult.failure(3);
            showCurrentState();
            return;
        }
        final int id = ++requestId;
        pendingLoads++;
        dirty = false;
        loading = true;
        if (isFeedEmpty(feed)) {
            ready = true;
            emptyState = null;
            showCurrentState();
        } else if (!showProgress) {
            loadingView.setRefreshing(true);
        }
        AppExecutors.ioExecutor.execute(new FeedLoader(this, force, repository, id, showProgress));
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(LinearLayout view) {
            super(view);
        }
    }

    /**
     * Rebuilds the scroller from feed on every call. The shortcut panel is always added; after it
     * comes either an empty view, or the playlist, daily and chart sections whose lists are
     * non-empty.
     */
    public void renderFeed() {
        scrollContent.removeAllViews();
        // Cleared here so references to the old pager and daily section never outlive their views;
        // they are set again only if the daily section is built.
        trackAdapter = null;
        dailyContainer = null;

        LinearLayout quickPanel = ui.verticalColumn();
        quickPanel.setBackground(ui.verticalGradient(R.color.discover_wash_top, R.color.background, 0));
        ui.setPaddingRes(quickPanel, R.dimen.space_md, R.dimen.space_xs);
        LinearLayout quickRow = ui.horizontalRow();
        ui.setPaddingRes(quickRow, R.dimen.space_xxs, R.dimen.space_sm);
        // The badge shows today's day of month, so the number follows the date each time the feed
        // is rendered.
        addQuickTile(quickRow, R.drawable.ic_daily, String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),
                ui.context.getString(R.string.discover_daily_recommend), () -> ((MainActivity) host).openPage(new DailyPage(host, ui)));
        addQuickTile(quickRow, R.drawable.ic_nav_roam, "", ui.context.getString(R.string.discover_personal_roam),
                () -> ((MainActivity) host).openPage(UiStrings.SCOPE_EXPLORER));
        addQuickTile(quickRow, R.drawable.ic_music_note, "", ui.context.getString(R.string.discover_playlist_square),
                () -> ((MainActivity) host).openPage(UiStrings.SCOPE_PLAYLIST_SQUARE));
        addQuickTile(quickRow, R.drawable.ic_chart, "", ui.context.getString(R.string.discover_charts),
                () -> ((MainActivity) host).openPage(UiStrings.SCOPE_CHARTS));
        quickPanel.addView(quickRow);
        scrollContent.addView(quickPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout body = ui.verticalColumn();
        body.setPadding(ui.dimension(R.dimen.space_md), 0, ui.dimension(R.dimen.space_md), ui.dimension(R.dimen.space_lg));
        scrollContent.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // An empty feed still shows the shortcut tiles above the empty view, whose button calls
        // loadFeed(true, false).
        if (isFeedEmpty(feed)) {
            LinearLayout empty = StateViews.emptyState(ui, R.string.empty_title, R.string.empty_hint,
                    R.string.refresh, () -> loadFeed(true, false));
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ep.topMargin = ui.dimension(R.dimen.space_md);
            body.addView(empty, ep);
            return;
        }

        if (!feed.featuredPlaylists.isEmpty()) {
            body.addView(buildSectionHeader(ui.context.getString(R.string.discover_recommended_playlists),
                    ui.context.getString(R.string.common_more), () -> ((MainActivity) host).openPage(UiStrings.SCOPE_PLAYLIST_SQUARE),
                    R.dimen.space_xxs));
            // The greeting sits under the playlist header without a top margin; when there are no
            // playlists, it opens the body with one.
            body.addView(buildGreeting(false));
            List<MusicModels.PlaylistSummary> featuredPlaylists = feed.featuredPlaylists;
            RecyclerView carousel = new RecyclerView(ui.context);
            carousel.setLayoutManager(new LinearLayoutManager(ui.context, LinearLayoutManager.HORIZONTAL, false));
            carousel.setNestedScrollingEnabled(false);
            carousel.setAdapter(new PlaylistAdapter(this, featuredPlaylists));
            body.addView(carousel);
        } else {
            body.addView(buildGreeting(true));
        }
        if (!feed.dailyPreview.isEmpty()) {
            dailyContainer = ui.verticalColumn();
            dailyContainer.addView(buildTrackHeader(feed.dailyPreview));
            dailyContainer.addView(buildTrackPager(feed.dailyPreview));
            body.addView(dailyContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (!feed.charts.isEmpty()) {
            body.addView(buildSectionHeader(ui.context.getString(R.string.discover_hot_charts),
                    ui.context.getString(R.string.common_more), () -> ((MainActivity) host).openPage(UiStrings.SCOPE_CHARTS), R.dimen.space_sm));
            LinearLayout rankings = ui.verticalColumn();
            // At most four charts are shown; six charts, for example, render indices 0 to 3.
            for (int i = 0; i < Math.min(4, feed.charts.size()); i++) {
                MusicModels.ChartSummary chart = feed.charts.get(i);
                LinearLayout row = ui.horizontalRow();
                row.setGravity(Gravity.TOP);
                ui.setPaddingRes(row, R.dimen.space_12, R.dimen.space_12);
                row.setBackground(ui.rippleBackground(ui.roundedBackground(R.color.card, R.dimen.radius_card)));
                row.setElevation(ui.dimension(R.dimen.elevation_soft));
                // Multiplying before dividing keeps precision in integer arithmetic: a 150 px
                // medium cover gives 150 * 3 / 4 = 112 px.
                int coverSize = ui.dimension(R.dimen.playlist_cover_md) * 3 / 4;
                ImageView cover = new ImageView(ui.context);
                ImageLoader.loadRounded(cover, chart.coverUrl, ui.dimension(R.dimen.radius_cover));
                LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(coverSize, coverSize);
                coverParams.rightMargin = ui.dimension(R.dimen.space_12);
                row.addView(cover, coverParams);
                LinearLayout text = ui.verticalColumn();
                LinearLayout titleRow = ui.horizontalRow();
                TextView title = ui.title(chart.title);
                title.setMaxLines(1);
                title.setEllipsize(TextUtils.TruncateAt.END);
                titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                if (!chart.updateFrequency.isEmpty()) {
                    TextView frequency = ui.badge(chart.updateFrequency, R.color.accent, R.color.primary_container);
                    LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    fp.leftMargin = ui.dimension(R.dimen.space_sm);
                    titleRow.addView(frequency, fp);
                }
                text.addView(titleRow);
                // Up to three preview lines, numbered from 1. Without previews, the card falls
                // back to the subtitle, then to a track count when it is above zero, else to no
                // caption.
                if (!chart.previewTracks.isEmpty()) {
                    int previewCount = Math.min(3, chart.previewTracks.size());
                    int rank = 0;
                    while (rank < previewCount) {
                        LinearLayout trackRow = ui.horizontalRow();
                        TextView rankLabel = ui.styledText(String.valueOf(rank + 1), R.dimen.text_caption, R.color.accent);
                        rankLabel.setTypeface(null, android.graphics.Typeface.BOLD);
                        rankLabel.setMinWidth(ui.dimension(R.dimen.space_md));
                        trackRow.addView(rankLabel);
                        TextView trackSummary = ui.styledText(chart.previewTracks.get(rank), R.dimen.text_caption,
                                R.color.text_secondary);
                        trackSummary.setMaxLines(1);
                        trackSummary.setEllipsize(TextUtils.TruncateAt.END);
                        trackRow.addView(trackSummary, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        trackParams.topMargin = ui.dimension(R.dimen.space_xs);
                        text.addView(trackRow, trackParams);
                        rank++;
                    }
                } else {
                    String summary = !chart.subtitle.isEmpty() ? chart.subtitle
                            : chart.trackCount > 0 ? ui.context.getString(R.string.playlist_track_count, chart.trackCount) : "";
                    if (!summary.isEmpty()) {
                        TextView caption = ui.styledText(summary, R.dimen.text_caption, R.color.text_secondary);
                        caption.setMaxLines(2);
                        caption.setEllipsize(TextUtils.TruncateAt.END);
                        LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        captionParams.topMargin = ui.dimension(R.dimen.space_xs);
                        text.addView(caption, captionParams);
                    }
                }
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                UiBuilder.makeClickable(row, new ActionRunnable(this, chart, 1));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = ui.dimension(R.dimen.space_12);
                rankings.addView(row, rowParams);
            }
            body.addView(rankings);
        }
    }

    /**
     * Picks the view by precedence. First the skeleton, when ready is true or isLoggedIn holds
     * with an empty feed. Then the error view, when emptyState is set and the feed is empty, whose
     * retry forces a reload. Otherwise the feed scroller.
     */
    public void showCurrentState() {
        if (ready || (isLoggedIn() && isFeedEmpty(feed))) {
            contentHost.removeAllViews();
            contentHost.addView(StateViews.skeleton(ui), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        if (emptyState != null && isFeedEmpty(feed)) {
            contentHost.removeAllViews();
            contentHost.addView(StateViews.errorState(ui, emptyState, () -> loadFeed(true, false)),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        // A view can have only one parent, so loadingView is removed from any other parent before
        // it is added. The swap is skipped when it is already in place.
        if (loadingView.getParent() != contentHost) {
            contentHost.removeAllViews();
            if (loadingView.getParent() instanceof ViewGroup) {
                ((ViewGroup) loadingView.getParent()).removeView(loadingView);
            }
            contentHost.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The content is rebuilt on every call that gets this far, even when loadingView was
        // already attached.
        renderFeed();
    }

}
