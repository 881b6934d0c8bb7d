/*
 * Runs the search page. A search row sits over a container that shows either the home view, with
 * history and hot keyword chips, or the results view, with a tab bar over a ViewPager2 holding one
 * RecyclerView page per tab. search() normalizes the query, resets every SearchTabState and loads
 * the selected tab. loadTab() marks the tab as loading, redraws its page and hands the fetch to a
 * SearchTask on the IO executor, tagged with a per-tab request id. Pages are created lazily by
 * ResultPageAdapter and recorded in pages[], so refreshPage and the rebind loops skip tabs not yet
 * bound. Player state arrives through onResume's snapshot and the ResolveCallback, and bound pages
 * are rebound when it changes.
 */
package app.search;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.q_2;
import androidx.media3.exoplayer.analytics.n_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.discover.ActionRunnable;
import app.discover.TrackRowFactory;
import app.playback.MusicRepository;
import app.playback.ResolveCallback;
import app.playback.ResolveResult;
import app.result.LoadResult;
import app.roam.ClickHandler;
import app.roam.TrackMarkTask;
import app.ui.CoverOutline;
import app.ui.ImageLoader;
import app.ui.SheetContent;
import app.ui.StateViews;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * As SheetContent it hands its rootView to the host and follows the host's pause, resume, destroy
 * and configuration calls; as ResolveCallback it receives player state.
 */
public final class SearchPanel implements SheetContent, ResolveCallback {
    /**
     * Tab keys by index: 0 all, 1 song, 2 playlist, 3 artist, 4 album. The same index picks the
     * label in TAB_LABEL_RES, the entry in tabStates and pages, and the tabIndex of each
     * ResultListAdapter, so these arrays must keep the same length and order. buildTabs draws a
     * fixed five tabs to match.
     */
    public static final String[] TAB_KEYS = {"all", "song", "playlist", "artist", "album"};
    public static final int[] TAB_LABEL_RES = {
            R.string.search_tab_all,
            R.string.search_tab_song,
            R.string.search_tab_playlist,
            R.string.search_tab_artist,
            R.string.search_tab_album
    };
    /**
     * Index of the song tab, whose rows (filter chips, play-all, tracks) have their own layout in
     * ResultListAdapter.
     */
    private static final int PAGE_SONG = 1;

    public final UiBuilder uiBuilder;
    public final HostActivity appHost;

    public final LinearLayout rootView;
    public final EditText input;
    public final ImageView clearButton;
    public final FrameLayout resultContainer;
    public final LinearLayout historyContainer;
    public final ScrollView homeScroll;
    public final LinearLayout resultsLayout;
    public final LinearLayout tabBar;
    public final ViewPager2 pager;

    /**
     * Holder of each page once it has been bound, filled in by ResultPageAdapter.onBindViewHolder;
     * a slot stays null until the pager first binds that page.
     */
    public final ResultPageHolder[] pages = new ResultPageHolder[TAB_KEYS.length];
    /**
     * One results state per tab, all created in the constructor, so unlike pages these entries are
     * never null.
     */
    public final SearchTabState[] tabStates = new SearchTabState[TAB_KEYS.length];

    /**
     * Keywords for the history section; while the list is empty renderHistory draws no history
     * header or chips.
     */
    public List<String> history = Collections.emptyList();
    /**
     * The normalized text of the current search; loadTabIfNeeded compares each tab's stored query
     * against it to decide whether the tab must load.
     */
    public String query = "";
    public int selectedTab = 0;
    /**
     * True while the results view is showing; search() sets it and resetToHome clears it, and
     * loadTabIfNeeded does nothing while it is false.
     */
    public boolean searching = false;
    /**
     * When true, the song lists keep only tracks tagged ORIGINAL; every new search and every
     * return home turn it back off.
     */
    public boolean originalOnly;
    public boolean destroyed;

    /**
     * Last player state applied; each track row bind receives it so the row can reflect what the
     * player is doing.
     */
    public ResolveResult playerState = ResolveResult.empty();
    /**
     * Compares each incoming player state with the last one so pages are rebound only when it has
     * changed.
     */
    public final UiHelpers.ChangeTracker trackFilterHelper = new UiHelpers.ChangeTracker();
    /**
     * True while this panel is registered as a player listener, so onResume adds it once and
     * onPause or onDestroy remove it at most once.
     */
    public boolean playerListening;

    /**
     * Builds the whole view tree once. The closing three calls draw the tab bar, put the home view
     * into the result container with the history, and queue the history load.
     */
    public SearchPanel(HostActivity appHost, UiBuilder uiBuilder) {
        this.uiBuilder = uiBuilder;
        this.appHost = appHost;
        // Each tab state gets its key so search() can tell the unpaged "all" tab from the others.
        for (int i = 0; i < this.tabStates.length; i++) {
            this.tabStates[i] = new SearchTabState(TAB_KEYS[i]);
        }

        this.rootView = uiBuilder.pageColumn();

        input = new EditText(uiBuilder.context);
        input.setHint(R.string.search_hint);
        input.setHintTextColor(uiBuilder.color(R.color.text_muted));
        input.setTextColor(uiBuilder.color(R.color.text_primary));
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiBuilder.context.getResources().getDimension(R.dimen.text_body));
        input.setSingleLine(true);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setBackground(null);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The IME search action and text changes are handled by separate listener classes that
        // hold this panel.
        input.setOnEditorActionListener(new SearchEditorActionListener(this, input));
        input.addTextChangedListener(new SearchTextWatcher(this));

        clearButton = uiBuilder.backIcon(R.drawable.ic_close, R.string.close, new UiActionTask(this, 4));
        // The clear button starts hidden; the panel itself never shows it again.
        clearButton.setVisibility(View.GONE);

        LinearLayout searchRow = uiBuilder.horizontalRow();
        searchRow.setBackgroundColor(uiBuilder.color(R.color.background));
        searchRow.setMinimumHeight(uiBuilder.dimension(R.dimen.toolbar_height));
        uiBuilder.setPaddingRes(searchRow, R.dimen.space_md, R.dimen.space_xs);

        ImageView back = uiBuilder.backIcon(R.drawable.ic_back, R.string.back, new UiActionTask(this, 5));
        // The back icon gets a square touch target of the minimum touch size.
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                uiBuilder.dimension(R.dimen.touch_min),
                uiBuilder.dimension(R.dimen.touch_min)
        );
        backParams.rightMargin = uiBuilder.dimension(R.dimen.space_6);
        searchRow.addView(back, backParams);

        LinearLayout searchBox = uiBuilder.horizontalRow();
        searchBox.setMinimumHeight(uiBuilder.dimension(R.dimen.search_bar_height));
        searchBox.setBackground(uiBuilder.strokedBackground(R.color.card, R.color.outline_soft, R.dimen.radius_pill));
        searchBox.setPadding(uiBuilder.dimension(R.dimen.space_12), 0, uiBuilder.dimension(R.dimen.space_xs), 0);

        ImageView searchIcon = uiBuilder.tintedIcon(R.drawable.ic_search, R.color.text_muted, R.dimen.icon_sm);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                uiBuilder.dimension(R.dimen.icon_sm),
                uiBuilder.dimension(R.dimen.icon_sm)
        );
        iconParams.rightMargin = uiBuilder.dimension(R.dimen.space_6);
        searchBox.addView(searchIcon, iconParams);

        // Zero width with weight 1 lets the input take whatever width the search icon and clear
        // button leave in the box.
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        searchBox.addView(input, inputParams);
        searchBox.addView(clearButton, new LinearLayout.LayoutParams(
                uiBuilder.dimension(R.dimen.touch_min),
                uiBuilder.dimension(R.dimen.touch_min)
        ));
        searchBox.setClickable(true);
        // A tap anywhere on the box, not only on the input, goes to ClickHandler kind 1.
        searchBox.setOnClickListener(new ClickHandler(1, this));

        // The box also takes weight 1, so in the search row it fills the space between the back
        // icon and the submit text.
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(0, uiBuilder.dimension(R.dimen.search_bar_height), 1);
        boxParams.rightMargin = uiBuilder.dimension(R.dimen.space_xs);
        searchRow.addView(searchBox, boxParams);

        TextView submit = uiBuilder.styledText(uiBuilder.context.getString(R.string.search_title), R.dimen.text_subtitle, R.color.accent);
        submit.setTypeface(null, Typeface.BOLD);
        submit.setGravity(Gravity.CENTER);
        submit.setMinHeight(uiBuilder.dimension(R.dimen.search_bar_height));
        uiBuilder.setPaddingRes(submit, R.dimen.space_12, R.dimen.space_xs);
        submit.setBackground(uiBuilder.rippleBackground(uiBuilder.roundedBackground(R.color.transparent, R.dimen.radius_pill)));
        // The submit text works as a button that runs UiActionTask kind 6.
        UiBuilder.makeClickable(submit, new UiActionTask(this, 6));
        searchRow.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView.addView(searchRow);

        // The container holds exactly one child at a time: homeScroll after resetToHome,
        // resultsLayout after search().
        resultContainer = new FrameLayout(uiBuilder.context);

        historyContainer = uiBuilder.verticalColumn();
        uiBuilder.setPaddingRes(historyContainer, R.dimen.space_md, R.dimen.space_sm);
        homeScroll = uiBuilder.scrollable(historyContainer);

        // Built now but not shown until the first search swaps it into the container.
        resultsLayout = uiBuilder.pageColumn();
        tabBar = uiBuilder.horizontalRow();
        tabBar.setBackgroundColor(uiBuilder.color(R.color.background));
        uiBuilder.setPaddingRes(tabBar, R.dimen.space_md, R.dimen.space_xs);
        resultsLayout.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        resultsLayout.addView(uiBuilder.hairline());
        this.pager = new ViewPager2(uiBuilder.context);
        // The adapter creates one page holder per tab.
        this.pager.setAdapter(new ResultPageAdapter());
        // Keeps one page on each side of the current one created and bound, so swiping to a
        // neighbour tab finds its holder ready.
        this.pager.setOffscreenPageLimit(1);
        this.pager.registerOnPageChangeCallback(new PageChangeListener(this));
        // Weight 1 with zero height gives the pager all the height left below the tab bar and
        // hairline.
        resultsLayout.addView(UiHelpers.setupContentContainer(uiBuilder, pager), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        rootView.addView(resultContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        buildTabs();
        resetToHome();
        refreshPlayerState();
    }

    /**
     * Builds the block shown when the original-only filter leaves no songs: a centred title, a
     * hint, and an outlined button labelled with the "all" filter string that runs UiActionTask
     * kind 0.
     */
    public static LinearLayout buildEmptyView(SearchPanel screen) {
        UiBuilder builder = screen.uiBuilder;
        LinearLayout layout = builder.verticalColumn();
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setPaddingRes(layout, R.dimen.space_lg, R.dimen.space_xl);
        TextView title = builder.title(builder.context.getString(R.string.search_original_empty_title));
        title.setGravity(Gravity.CENTER);
        q_2.l(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, layout, title);
        TextView hint = builder.captionRes(R.string.search_original_empty_hint);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        hintParams.topMargin = builder.dimension(R.dimen.space_6);
        hintParams.bottomMargin = builder.dimension(R.dimen.space_md);
        layout.addView(hint, hintParams);
        q_2.l(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layout,
                builder.outlinedButton(R.string.search_filter_all, new UiActionTask(screen, 0)));
        return layout;
    }

    /**
     * Builds the two filter chips: the "all" chip is selected when originalOnly is off, and the
     * second chip, labelled with the given count, is selected when it is on. With 12 tracks of
     * which 4 are ORIGINAL, the caller passes 4 and the chip shows 4 under either filter.
     */
    public static LinearLayout buildOriginalCountView(SearchPanel screen, int originalCount) {
        UiBuilder builder = screen.uiBuilder;
        LinearLayout layout = builder.horizontalRow();
        Context context = builder.context;
        TextView allChip = screen.filterChip(context.getString(R.string.search_filter_all), !screen.originalOnly,
                new UiActionTask(screen, 1));
        LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        allParams.rightMargin = builder.dimension(R.dimen.space_sm);
        layout.addView(allChip, allParams);
        q_2.l(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layout,
                screen.filterChip(context.getString(R.string.search_filter_original_count, originalCount),
                        screen.originalOnly, new UiActionTask(screen, 2)));
        return layout;
    }

    /**
     * Queues a TrackMarkTask of kind 1 for the track on the IO executor; a null track, or no App
     * instance or repository, makes it do nothing.
     */
    public static void markTrack(SearchPanel screen, MusicModels.CanonicalTrack track) {
        if (track != null) {
            App app = App.instance;
            MusicRepository musicRepository = app != null ? app.playbackController : null;
            if (musicRepository != null) {
                AppExecutors.ioExecutor.execute(new TrackMarkTask(musicRepository, track, 1));
            }
        }
    }

    /**
     * Counts tracks tagged ORIGINAL; a null list, an empty list and null entries all count as
     * zero.
     */
    public static int countOriginalTracks(ArrayList<MusicModels.CanonicalTrack> tracks) {
        int count = 0;
        if (tracks != null && !tracks.isEmpty()) {
            for (MusicModels.CanonicalTrack track : tracks) {
                if (track != null && track.versionTag == MusicModels.VersionTag.ORIGINAL) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public final LinearLayout getContainer() {
        return rootView;
    }

    @Override
    public final void onPause() {
        // The flag guards removal so a pause without a matching listener registration does not
        // touch the player.
        if (playerListening) {
            playerListening = false;
            App player = App.instance;
            MusicPlayerController playbackService = player != null ? player.player : null;
            if (playbackService != null) {
                playbackService.removeListener(this);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // This also sets destroyed, then unregisters the same way onPause does.
        destroyed = true;
        if (playerListening) {
            playerListening = false;
            App player = App.instance;
            MusicPlayerController playbackService = player != null ? player.player : null;
            if (playbackService != null) {
                playbackService.removeListener(this);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Every page bound so far is rebound. Unbound slots are null and skipped.
        for (ResultPageHolder holder : pages) {
            if (holder != null) holder.pageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onResume() {
        // Reads the player from the App instance; with no instance or player the panel neither
        // updates nor registers.
        App player = App.instance;
        MusicPlayerController playbackService = player != null ? player.player : null;
        if (playbackService != null) {
            // The snapshot is applied before registering, so rows show the current state without
            // waiting for the next callback.
            applyPlayerState(playbackService.snapshotState());
            if (!playerListening) {
                playbackService.addListener(this);
                playerListening = true;
            }
        }
    }

    @Override
    public final void onResult(ResolveResult playerState) {
        // The state is not applied here; it is wrapped in ActionRunnable kind 19 and posted to the
        // main thread, where view work must happen.
        AppExecutors.postToMain(new ActionRunnable(this, playerState, 19));
    }

    /**
     * Builds a filter chip whose look follows selected: accent bold text on the container fill
     * with the badge outline when selected, secondary normal text on the subtle surface otherwise.
     * The chip runs the given action when tapped.
     */
    public final TextView filterChip(String text, boolean selected, UiActionTask action) {
        int textColor = selected ? R.color.accent : R.color.text_secondary;
        TextView chip = uiBuilder.styledText(text, R.dimen.text_caption, textColor);
        chip.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setMaxLines(1);
        chip.setMinHeight(uiBuilder.dimension(R.dimen.chip_height));
        uiBuilder.setPaddingRes(chip, R.dimen.space_12, R.dimen.space_xs);
        chip.setBackground(uiBuilder.rippleBackground(uiBuilder.strokedBackground(
                selected ? R.color.primary_container : R.color.surface_subtle,
                selected ? R.color.badge_outline : R.color.outline_soft,
                R.dimen.radius_pill)));
        UiBuilder.makeClickable(chip, action);
        return chip;
    }

    /**
     * Wraps one chip per keyword in a FlowLayout spaced by space_sm in both directions.
     */
    public final FlowLayout buildKeywordFlow(List<String> keywords) {
        int spacing = uiBuilder.dimension(R.dimen.space_sm);
        FlowLayout flow = new FlowLayout(uiBuilder.context, spacing, spacing);
        for (String keyword : keywords) {
            // Null and blank keywords are skipped, and the chip shows and sends the trimmed text,
            // so " jazz " becomes a chip reading "jazz" that runs ActionRunnable kind 17 with
            // "jazz".
            if (keyword != null && !keyword.trim().isEmpty()) {
                String trimmed = keyword.trim();
                flow.addView(uiBuilder.chip(trimmed, false, new ActionRunnable(this, trimmed, 17)),
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return flow;
    }

    /**
     * Starts a fresh page-1 load of a tab only while results are showing with a non-empty query,
     * the tab's stored query differs from the current one and the tab is not already loading.
     * search() blanks every stored query, so after a new search each tab passes the query check.
     */
    public final void loadTabIfNeeded(int tabIndex) {
        if (searching && !query.isEmpty()) {
            SearchTabState state = tabStates[tabIndex];
            if (!state.query.equals(query) && !state.loading) {
                loadTab(tabIndex, 1, true);
            }
        }
    }

    /**
     * Queues a LoadHistoryTask of kind 1 on the IO executor with the repository; with no App
     * instance or repository nothing is queued.
     */
    public final void refreshPlayerState() {
        App app = App.instance;
        MusicRepository musicRepository = app != null ? app.playbackController : null;
        if (musicRepository == null) return;
        AppExecutors.ioExecutor.execute(new LoadHistoryTask(this, musicRepository, 1));
    }

    /**
     * Starts loading one page of a tab. fresh means a first-page load that shows the skeleton,
     * otherwise a load-more that shows the footer row. page is the page number handed to the
     * SearchTask.
     */
    public final void loadTab(int tabIndex, int page, boolean fresh) {
        SearchTabState state = tabStates[tabIndex];
        App app = App.instance;
        MusicRepository musicRepository = app != null ? app.playbackController : null;
        // With no repository the tab gets a failure at once, code 3, which q_2.v names
        // UNAVAILABLE, so the page shows the error state with its retry instead of a skeleton that
        // never ends.
        if (musicRepository == null) {
            state.loading = false;
            state.loadError = LoadResult.failure(3);
            refreshPage(tabIndex);
            return;
        }
        // The query is captured now, so the task searches for the text that was current when the
        // load started even if search() runs again before it finishes.
        String currentQuery = this.query;
        // Bumps the tab's request counter and uses the new value as this load's request id; any
        // earlier task for the tab, and any task started before a later search(), carries a
        // smaller id than the tab's current page field.
        int requestId = ++state.page;
        // A fresh load clears both the whole-page error and the load-more error, so the skeleton
        // rule in refreshPage can apply.
        if (fresh) {
            state.loading = true;
            state.loadError = null;
            state.loadMore = null;
        } else {
            // A load-more keeps the shown results and loadError, setting only the flag that adds
            // the footer row.
            state.loadingMore = true;
            state.loadMore = null;
        }
        // The page is redrawn before the task is queued, so the skeleton or loading footer appears
        // immediately.
        refreshPage(tabIndex);
        AppExecutors.ioExecutor.execute(new SearchTask(this, musicRepository, currentQuery, state, page, requestId, fresh, tabIndex));
    }

    /**
     * Rebuilds the home view from scratch on each call: the history header with its clear button
     * and chips when history is non-empty, then the hot keywords section when the string array has
     * entries.
     */
    public final void renderHistory() {
        LinearLayout container = this.historyContainer;
        container.removeAllViews();
        if (!history.isEmpty()) {
            LinearLayout header = uiBuilder.horizontalRow();
            header.addView(uiBuilder.sectionHeader(R.string.search_history),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The clear-history button runs UiActionTask kind 7.
            TextView clear = uiBuilder.textButton(uiBuilder.context.getString(R.string.search_clear_history), R.drawable.ic_trash, new UiActionTask(this, 7));
            clear.setMinHeight(uiBuilder.dimension(R.dimen.chip_height));
            uiBuilder.setPaddingRes(clear, R.dimen.space_12, R.dimen.space_xs);
            q_2.l(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, header, clear);
            uiBuilder.addWithBottomMargin(container, header);
            FlowLayout historyFlow = buildKeywordFlow(history);
            LinearLayout.LayoutParams flowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            flowParams.bottomMargin = uiBuilder.dimension(R.dimen.space_lg);
            container.addView(historyFlow, flowParams);
        }
        // Hot keywords come from a string resource array, so they can vary by locale; an empty
        // array leaves out the whole section.
        String[] hotKeywords = uiBuilder.context.getResources().getStringArray(R.array.search_hot_keywords);
        if (hotKeywords.length > 0) {
            uiBuilder.addWithBottomMargin(container, uiBuilder.sectionHeader(R.string.search_hot_title));
            container.addView(buildKeywordFlow(Arrays.asList(hotKeywords)),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Redraws one tab's page by the first matching case: a skeleton while a load runs with nothing
     * to show, the error state when the last fresh load failed and nothing is shown, the empty
     * state, or the result list. A tab whose page has not been bound yet is skipped; its first
     * bind calls this again.
     */
    public final void refreshPage(int tabIndex) {
        ResultPageHolder holder = pages[tabIndex];
        if (holder == null) {
            return;
        }
        SearchTabState state = tabStates[tabIndex];
        ViewGroup root = holder.pageRoot;
        // Clearing the root also detaches pageList, so the list can be added back below without
        // already having a parent.
        root.removeAllViews();
        if (state.loading && state.isEmpty2()) {
            root.addView(StateViews.skeleton(uiBuilder), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        if (state.loadError != null && state.isEmpty2()) {
            // The error view's retry runs ScrollOrSelectTask kind 1 for this tab.
            root.addView(StateViews.errorState(uiBuilder, state.loadError, new ScrollOrSelectTask(this, tabIndex, 1)),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        if (state.isEmpty2()) {
            root.addView(StateViews.emptyState(uiBuilder, R.string.search_empty_title, R.string.search_empty_hint, 0, null),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        // Results exist here, so the list is reattached and its adapter told to rebuild every row
        // from the tab state.
        root.addView(holder.pageList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.pageAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the tab bar for the current selectedTab; each tab gets an equal share of the width
     * through weight 1, a label and an accent indicator below it.
     */
    public final void buildTabs() {
        LinearLayout bar = this.tabBar;
        bar.removeAllViews();
        int indicatorWidth = uiBuilder.dimension(R.dimen.tab_indicator_width);
        // The indicator is kept at least 2 pixels tall even if the dimension resolves smaller.
        int indicatorHeight = Math.max(2, uiBuilder.dimension(R.dimen.tab_indicator_height));
        for (int i = 0; i < 5; i++) {
            boolean selected = i == selectedTab;
            LinearLayout tab = uiBuilder.verticalColumn();
            tab.setGravity(Gravity.CENTER);
            uiBuilder.setPaddingRes(tab, R.dimen.space_xs, R.dimen.space_6);
            tab.setBackground(uiBuilder.rippleBackground(uiBuilder.roundedBackground(R.color.transparent, R.dimen.radius_xs)));
            Context context = uiBuilder.context;
            TextView label = uiBuilder.styledText(context.getString(TAB_LABEL_RES[i]), R.dimen.text_subtitle,
                    selected ? R.color.text_primary : R.color.text_secondary);
            label.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            label.setSingleLine(true);
            label.setGravity(Gravity.CENTER);
            tab.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View indicator = new View(context);
            indicator.setBackground(uiBuilder.roundedBackground(R.color.accent, R.dimen.radius_pill));
            // The indicator of an unselected tab is INVISIBLE rather than GONE, so every tab keeps
            // the same height and the bar does not jump when the selection moves.
            indicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(indicatorWidth, indicatorHeight);
            indicatorParams.topMargin = uiBuilder.dimension(R.dimen.space_xs);
            tab.addView(indicator, indicatorParams);
            // A tap on a tab runs ScrollOrSelectTask kind 0 with the tab index.
            UiBuilder.makeClickable(tab, new ScrollOrSelectTask(this, i, 0));
            bar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Switches the original-only filter; calling it with the value already set does nothing.
     */
    public final void setOriginalOnly(boolean originalOnly) {
        if (this.originalOnly == originalOnly) {
            return;
        }
        this.originalOnly = originalOnly;
        // Only the "all" and "song" pages show the original-version filter.
        for (int i = 0; i <= 1; i++) {
            ResultPageHolder holder = pages[i];
            if (holder != null) {
                holder.pageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns to the home view: leaves the results state, drops the original-only filter, shows
     * the history scroll and queues a fresh history load. Tab states keep their results until the
     * next search() resets them.
     */
    public final void resetToHome() {
        searching = false;
        originalOnly = false;
        FrameLayout container = resultContainer;
        container.removeAllViews();
        container.addView(homeScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        renderHistory();
        refreshPlayerState();
    }

    /**
     * Runs a new search. The text is trimmed and each run of whitespace becomes one space; blank
     * or null text only shows the search hint as a toast and changes nothing else.
     */
    public final void search(String text) {
        String normalized;
        if (text == null) {
            normalized = "";
        } else {
            // For example "  lo   fi\tbeats " becomes "lo fi beats".
            normalized = text.trim().replaceAll("\\s+", " ");
        }
        if (normalized.isEmpty()) {
            UiHelpers.showToastResource(uiBuilder.context, R.string.search_hint);
            return;
        }
        // Hides the soft keyboard; any failure here is ignored, since the search can go on with
        // the keyboard still open.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) uiBuilder.context.getSystemService("input_method");
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        } catch (Throwable ignored) {
        }
        query = normalized;
        originalOnly = false;
        searching = true;
        // Resets every tab. Bumping page gives any task still running for the old query an older
        // request id, and blanking query makes loadTabIfNeeded load each tab when it is next
        // asked.
        for (SearchTabState state : tabStates) {
            state.page++;
            state.query = "";
            state.nextPage = 1;
            // Only the "all" tab starts with hasMore false; its list is a single summary row and
            // the scroll listener never pages it.
            state.hasMore = !"all".equals(state.tab);
            state.loading = false;
            state.loadingMore = false;
            state.loadError = null;
            state.loadMore = null;
            state.clearResults();
        }
        // The results view is swapped in only when it is not already the container's child, so
        // repeated searches keep the same view tree.
        ViewParent parent = resultsLayout.getParent();
        FrameLayout container = resultContainer;
        if (parent != container) {
            container.removeAllViews();
            container.addView(resultsLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Pages already bound show the skeleton or empty state of their reset tab straight away.
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null) {
                refreshPage(i);
            }
        }
        // Only the selected tab loads now; other tabs load once loadTabIfNeeded is called for
        // them.
        loadTabIfNeeded(selectedTab);
    }

    /**
     * Stores the player state, with null taken as an empty state, and rebinds every bound page
     * only when the change tracker reports a difference, so repeated identical states cost no
     * redraw.
     */
    public final void applyPlayerState(ResolveResult state) {
        if (state == null) {
            state = ResolveResult.empty();
        }
        this.playerState = state;
        if (trackFilterHelper.hasChanged(state)) {
            for (ResultPageHolder holder : pages) {
                if (holder != null) {
                    holder.pageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One pager page: a FrameLayout root that refreshPage fills with either a state view or this
     * page's RecyclerView.
     */
    public final class ResultPageHolder extends RecyclerView.ViewHolder {
        public final FrameLayout pageRoot;
        public final RecyclerView pageList;
        public final LinearLayoutManager pageLayoutManager;
        public final ResultListAdapter pageAdapter;

        /**
         * tabIndex is fixed per holder, because ResultPageAdapter passes the page position as the
         * view type.
         */
        public ResultPageHolder(FrameLayout pageRoot, final int tabIndex) {
            super(pageRoot);
            this.pageRoot = pageRoot;
            pageList = new RecyclerView(uiBuilder.context);
            pageLayoutManager = new LinearLayoutManager(uiBuilder.context);
            pageList.setLayoutManager(pageLayoutManager);
            // With clipToPadding off and extra bottom padding, the last row can scroll clear of
            // the screen's lower edge while rows still draw in the padding area.
            pageList.setClipToPadding(false);
            pageList.setPadding(0, 0, 0, uiBuilder.dimension(R.dimen.space_xl));
            pageAdapter = new ResultListAdapter(tabIndex);
            pageList.setAdapter(pageAdapter);
            pageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Loads the next page when scrolling down near the end of a paged tab.
                    if (tabIndex == 0 || dy <= 0) return;
                    SearchTabState state = tabStates[tabIndex];
                    // No load starts while one is running, after the last page, or while a
                    // load-more error is showing; that error's footer offers a retry instead.
                    if (state.loading || state.loadingMore || !state.hasMore || state.loadMore != null)
                        return;
                    int last = pageLayoutManager.findLastVisibleItemPosition();
                    // This loads when the last visible position is within three rows of the end. With
                    // 20 rows, position 17 or later triggers it.
                    if (last >= pageAdapter.getItemCount() - 3) {
                        // The page asked for is one past nextPage.
                        loadTab(tabIndex, state.nextPage + 1, false);
                    }
                }
            });
        }
    }

    /**
     * Supplies the five tab pages to the ViewPager2.
     */
    public final class ResultPageAdapter extends RecyclerView.Adapter {
        @Override
        public final int getItemCount() {
            return pages.length;
        }

        @Override
        public final int getItemViewType(int position) {
            // Each position is its own view type, so a holder is never reused for another tab and
            // its tabIndex stays right.
            return position;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout root = new FrameLayout(uiBuilder.context);
            root.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            return new ResultPageHolder(root, viewType);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ResultPageHolder pageHolder = (ResultPageHolder) holder;
            // Binding is where a page first becomes known to the panel; from here on refreshPage
            // and the rebind loops reach it.
            pages[position] = pageHolder;
            refreshPage(position);
        }
    }

    /**
     * Rows of one tab's result list. The "all" tab has one summary row, the song tab has filter,
     * play-all and track rows, and the playlist, artist and album tabs have one row per item; a
     * footer row may follow on paged tabs.
     */
    public final class ResultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TAB = 0;
        private static final int VIEW_PLAY_ALL = 1;
        private static final int VIEW_TRACK = 2;
        private static final int VIEW_PLAIN = 3;
        private static final int VIEW_LOAD_MORE = 4;
        private static final int VIEW_ORIGINAL_FILTER = 5;
        private static final int VIEW_EMPTY = 6;

        public final int tabIndex;

        public ResultListAdapter(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        /**
         * Gives the row tasks that receive this adapter a way back to the panel.
         */
        public final SearchPanel getPanel() {
            return SearchPanel.this;
        }

        @Override
        public final int getItemCount() {
            SearchTabState state = tabStates[tabIndex];
            // The "all" tab draws everything in one row, so it has one row when any list has
            // results and none otherwise, and it never gets a footer.
            if (tabIndex == 0) return state.isEmpty2() ? 0 : 1;
            int count = 0;
            if (tabIndex == PAGE_SONG) {
                // Song tab rows are the filter chips, then the play-all row, then one row per
                // shown track. For example, 5 tracks give 1 + 5 + 1 = 7 rows. When the
                // original-only filter leaves no tracks, this gives 2 rows and getItemViewType() turns the
                // second one into the empty view. The tab has no rows at all while state.tracks is
                // empty.
                if (!state.tracks.isEmpty()) count += 1 + getTracks(state).size() + 1;
            } else if (tabIndex == 2) {
                count += state.playlists.size();
            } else if (tabIndex == 3) {
                count += state.artists.size();
            } else if (tabIndex == 4) {
                count += state.albums.size();
            }
            // One footer row goes at the end while more results load or after a load-more failure.
            // getItemViewType() checks for it before anything else.
            if (state.loadingMore || state.loadMore != null) count++;
            return count;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // State is read at bind time, so every notifyDataSetChanged shows the tab's latest
            // results and filter.
            SearchTabState state = tabStates[tabIndex];
            int type = getItemViewType(position);
            View item = holder.itemView;
            // The summary row is rebuilt in full on each bind: best match, songs, playlists, then
            // albums, each section only when its list has items.
            if (type == VIEW_TAB) {
                LinearLayout box = (LinearLayout) item;
                box.removeAllViews();
                uiBuilder.setPaddingRes(box, R.dimen.space_md, R.dimen.space_sm);

                // The best-match card shows the first artist if there is one, otherwise the first
                // playlist.
                boolean hasBest = (state.artists != null && !state.artists.isEmpty())
                        || (state.playlists != null && !state.playlists.isEmpty());
                if (hasBest) {
                    box.addView(uiBuilder.sectionHeader(R.string.search_best_match));
                    LinearLayout card = uiBuilder.verticalColumn();
                    if (!state.artists.isEmpty()) bindArtist(card, state.artists.get(0));
                    else bindPlaylist(card, state.playlists.get(0));
                    uiBuilder.addWithBottomMargin(box, card);
                }

                if (!state.tracks.isEmpty()) {
                    // tracks is the filtered list, which may be empty even though the tab has
                    // songs.
                    List<MusicModels.CanonicalTrack> tracks = getTracks(state);
                    LinearLayout songHeader = uiBuilder.horizontalRow();
                    songHeader.addView(uiBuilder.sectionHeader(R.string.search_tab_song), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    // Play-all appears only when the filter leaves tracks to play; it runs
                    // ListUpdateTask kind 1 with that list.
                    if (!tracks.isEmpty()) {
                        TextView playAll = uiBuilder.textButton(uiBuilder.context.getString(R.string.play_all), R.drawable.ic_play,
                                new ListUpdateTask(this, tracks, 1));
                        playAll.setMinHeight(uiBuilder.dimension(R.dimen.chip_height));
                        uiBuilder.setPaddingRes(playAll, R.dimen.space_12, R.dimen.space_xs);
                        q_2.l(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, songHeader, playAll);
                    }
                    uiBuilder.addWithBottomMargin(box, songHeader);
                    // The filter chips count originals in the unfiltered list, so the count stays
                    // the same when the filter is switched.
                    uiBuilder.addWithBottomMargin(box, buildOriginalCountView(SearchPanel.this, countOriginalTracks(state.tracks)));
                    if (tracks.isEmpty()) uiBuilder.addWithBottomMargin(box, buildEmptyView(SearchPanel.this));
                    else {
                        ViewGroup songs = uiBuilder.cardColumn();
                        // At most six songs are previewed; 10 tracks give 6 rows with 5 dividers,
                        // 2 tracks give 2 rows with 1 divider.
                        int count = Math.min(6, Math.max(0, tracks.size()));
                        for (int i = 0; i < count; i++) {
                            if (i > 0) songs.addView(uiBuilder.divider(R.dimen.space_72));
                            MusicModels.CanonicalTrack track = tracks.get(i);
                            // Rows here are created in place on each bind rather than recycled,
                            // and use kind 1 tasks, unlike the song tab's kind 0.
                            TrackRowFactory.TrackRowViews row = TrackRowFactory.createTrackRow(uiBuilder, false, false);
                            TrackRowFactory.bindTrackRow(
                                    uiBuilder,
                                    row,
                                    track,
                                    i,
                                    playerState,
                                    false,
                                    false,
                                    new TrackPlaybackTask(this, track, tracks, i, 1),
                                    null,
                                    new TrackActionTask(this, track, 1));
                            songs.addView(row.root);
                        }
                        uiBuilder.addWithBottomMargin(box, songs);
                    }
                    LinearLayout songFooter = uiBuilder.horizontalRow();
                    songFooter.setGravity(Gravity.CENTER_HORIZONTAL);
                    // The "view all songs" link runs n_2 kind 9 with this adapter.
                    songFooter.addView(uiBuilder.chevronLink(uiBuilder.context.getString(R.string.search_view_all_songs), new n_2(9, this)));
                    uiBuilder.addWithBottomMargin(box, songFooter);
                }

                if (!state.playlists.isEmpty()) {
                    box.addView(uiBuilder.sectionHeader(R.string.search_tab_playlist));
                    // At most three playlists and, below, three albums are previewed.
                    int count = Math.min(3, state.playlists.size());
                    for (int i = 0; i < count; i++) {
                        LinearLayout card = uiBuilder.verticalColumn();
                        bindPlaylist(card, state.playlists.get(i));
                        uiBuilder.addWithBottomMargin(box, card);
                    }
                }
                if (!state.albums.isEmpty()) {
                    box.addView(uiBuilder.sectionHeader(R.string.search_tab_album));
                    int count = Math.min(3, state.albums.size());
                    for (int i = 0; i < count; i++) {
                        LinearLayout card = uiBuilder.verticalColumn();
                        bindAlbum(card, state.albums.get(i));
                        uiBuilder.addWithBottomMargin(box, card);
                    }
                }
            } else if (type == VIEW_ORIGINAL_FILTER) {
                LinearLayout box = (LinearLayout) item;
                box.removeAllViews();
                uiBuilder.setPaddingRes(box, R.dimen.space_md, R.dimen.space_xs);
                box.addView(buildOriginalCountView(SearchPanel.this, countOriginalTracks(state.tracks)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (type == VIEW_EMPTY) {
                LinearLayout box = (LinearLayout) item;
                box.removeAllViews();
                uiBuilder.setPaddingRes(box, R.dimen.space_md, R.dimen.space_sm);
                box.addView(buildEmptyView(SearchPanel.this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (type == VIEW_PLAY_ALL) {
                LinearLayout box = (LinearLayout) item;
                box.removeAllViews();
                uiBuilder.setPaddingRes(box, R.dimen.space_md, R.dimen.space_sm);
                // The button label carries the filtered count, and its task gets the same list
                // with kind 0.
                List<MusicModels.CanonicalTrack> tracks = getTracks(state);
                q_2.l(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, box,
                        uiBuilder.primaryButton(uiBuilder.context.getString(R.string.play_all_count, tracks.size()), R.drawable.ic_play,
                                new ListUpdateTask(this, tracks, 0)));
            } else if (type == VIEW_TRACK) {
                List<MusicModels.CanonicalTrack> tracks = getTracks(state);
                // The filter row and the play-all row come before the tracks, so position 2 is
                // track 0 and position 6 is track 4.
                int trackIndex = position - 2;
                MusicModels.CanonicalTrack track = tracks.get(trackIndex);
                TrackRowHolder rowHolder = (TrackRowHolder) holder;
                TrackRowFactory.bindTrackRow(
                        uiBuilder,
                        rowHolder.rowViews,
                        track,
                        trackIndex,
                        playerState,
                        false,
                        false,
                        new TrackPlaybackTask(this, track, tracks, trackIndex, 0),
                        null,
                        new TrackActionTask(this, track, 0));
            } else if (type == VIEW_LOAD_MORE) {
                LinearLayout box = (LinearLayout) item;
                box.removeAllViews();
                uiBuilder.setPaddingRes(box, R.dimen.space_md, R.dimen.space_sm);
                // A load-more failure shows its error with a retry that runs ActionRunnable kind
                // 20 for this tab state; otherwise the footer shows a loading caption.
                LoadResult<?> retry = state.loadMore;
                if (retry != null)
                    box.addView(StateViews.loadMoreError(uiBuilder, retry, new ActionRunnable(this, state, 20)));
                else {
                    TextView loading = uiBuilder.captionRes(R.string.loading);
                    loading.setGravity(Gravity.CENTER);
                    box.addView(loading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } else {
                // A plain row of the playlist, artist or album tab.
                LinearLayout box = (LinearLayout) item;
                box.removeAllViews();
                uiBuilder.setPaddingRes(box, R.dimen.space_md, R.dimen.space_xs);
                // These tabs have no header rows, so the position is the list index itself.
                if (tabIndex == 2) bindPlaylist(box, state.playlists.get(position));
                else if (tabIndex == 3) bindArtist(box, state.artists.get(position));
                else if (tabIndex == 4) bindAlbum(box, state.albums.get(position));
            }
        }

        @Override
        public final int getItemViewType(int position) {
            if (tabIndex == 0) return VIEW_TAB;
            SearchTabState state = tabStates[tabIndex];
            // The footer check comes first, so the last row is the footer even on the song tab.
            if ((state.loadingMore || state.loadMore != null) && position == getItemCount() - 1) return VIEW_LOAD_MORE;
            if (tabIndex == PAGE_SONG) {
                if (position == 0) return VIEW_ORIGINAL_FILTER;
                // With nothing left after filtering, every non-footer row after the chips is the
                // empty view.
                if (getTracks(state).isEmpty()) return VIEW_EMPTY;
                if (position == 1) return VIEW_PLAY_ALL;
                return VIEW_TRACK;
            }
            return VIEW_PLAIN;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only song-tab track rows get a dedicated recyclable row; every other type uses a
            // plain column that onBindViewHolder empties and refills.
            if (viewType == VIEW_TRACK) {
                TrackRowFactory.TrackRowViews row = TrackRowFactory.createTrackRow(uiBuilder, true, false);
                row.root.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                return new TrackRowHolder(row);
            }
            LinearLayout box = uiBuilder.verticalColumn();
            box.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            return new PlainHolder(box);
        }

        /**
         * Appends a tappable playlist card: rounded cover, one-line ellipsized title, and a
         * caption of creator and track count. Tapping runs ActionRunnable kind 23 with the
         * playlist.
         */
        public final void bindPlaylist(LinearLayout container, final MusicModels.PlaylistSummary playlist) {
            LinearLayout row = uiBuilder.horizontalRow();
            uiBuilder.setPaddingRes(row, R.dimen.space_12, R.dimen.space_sm);
            row.setBackground(uiBuilder.rippleBackground(uiBuilder.roundedBackground(R.color.card, R.dimen.radius_card)));
            row.setElevation(uiBuilder.dimension(R.dimen.elevation_soft));
            ImageView cover = new ImageView(uiBuilder.context);
            int size = uiBuilder.dimension(R.dimen.track_cover_sm);
            ImageLoader.loadRounded(cover, playlist.coverUrl, uiBuilder.dimension(R.dimen.radius_cover));
            LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(size, size);
            coverParams.rightMargin = uiBuilder.dimension(R.dimen.space_12);
            row.addView(cover, coverParams);
            LinearLayout textColumn = uiBuilder.verticalColumn();
            TextView title = uiBuilder.styledText(playlist.title, R.dimen.text_track_title, R.color.text_primary);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(title);
            // With an empty creator the caption is just the track count, otherwise the creator, a
            // middle dot and the count.
            String sub = playlist.creator.isEmpty()
                    ? uiBuilder.context.getString(R.string.playlist_track_count, playlist.trackCount)
                    : playlist.creator + " · " + uiBuilder.context.getString(R.string.playlist_track_count, playlist.trackCount);
            textColumn.addView(uiBuilder.caption(sub));
            row.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(uiBuilder.tintedIcon(R.drawable.ic_chevron_right, R.color.text_muted, R.dimen.icon_sm));
            UiBuilder.makeClickable(row, new ActionRunnable(this, playlist, 23));
            container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Appends a tappable artist card with a cover clipped through CoverOutline; tapping runs
         * ActionRunnable kind 22 with the artist.
         */
        public final void bindArtist(LinearLayout container, final MusicModels.ArtistDetail artist) {
            LinearLayout row = uiBuilder.horizontalRow();
            uiBuilder.setPaddingRes(row, R.dimen.space_12, R.dimen.space_sm);
            row.setBackground(uiBuilder.rippleBackground(uiBuilder.roundedBackground(R.color.card, R.dimen.radius_card)));
            row.setElevation(uiBuilder.dimension(R.dimen.elevation_soft));
            ImageView cover = new ImageView(uiBuilder.context);
            int size = uiBuilder.dimension(R.dimen.track_cover_sm);
            String avatarUrl = artist.avatarUrl;
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setOutlineProvider(new CoverOutline());
            cover.setClipToOutline(true);
            ImageLoader.loadInto(cover, avatarUrl);
            LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(size, size);
            coverParams.rightMargin = uiBuilder.dimension(R.dimen.space_12);
            row.addView(cover, coverParams);
            LinearLayout textColumn = uiBuilder.verticalColumn();
            TextView name = uiBuilder.styledText(artist.name, R.dimen.text_track_title, R.color.text_primary);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(name);
            // The caption is the alias when there is one; without it, the album count when above
            // zero, otherwise the plain artist label.
            String sub = artist.alias.isEmpty()
                    ? (artist.albumCount > 0
                    ? uiBuilder.context.getString(R.string.search_artist_albums_count, artist.albumCount)
                    : uiBuilder.context.getString(R.string.search_artist_label))
                    : artist.alias;
            textColumn.addView(uiBuilder.caption(sub));
            row.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(uiBuilder.tintedIcon(R.drawable.ic_chevron_right, R.color.text_muted, R.dimen.icon_sm));
            UiBuilder.makeClickable(row, new ActionRunnable(this, artist, 22));
            container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Appends a tappable album card; the caption is the artist, plus a middle dot and the
         * release date when the date is not empty. Tapping runs ActionRunnable kind 21 with the
         * album.
         */
        public final void bindAlbum(LinearLayout container, final MusicModels.AlbumDetail album) {
            LinearLayout row = uiBuilder.horizontalRow();
            uiBuilder.setPaddingRes(row, R.dimen.space_12, R.dimen.space_sm);
            row.setBackground(uiBuilder.rippleBackground(uiBuilder.roundedBackground(R.color.card, R.dimen.radius_card)));
            row.setElevation(uiBuilder.dimension(R.dimen.elevation_soft));
            ImageView cover = new ImageView(uiBuilder.context);
            int size = uiBuilder.dimension(R.dimen.track_cover_sm);
            ImageLoader.loadRounded(cover, album.coverUrl, uiBuilder.dimension(R.dimen.radius_cover));
            LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(size, size);
            coverParams.rightMargin = uiBuilder.dimension(R.dimen.space_12);
            row.addView(cover, coverParams);
            LinearLayout textColumn = uiBuilder.verticalColumn();
            TextView title = uiBuilder.styledText(album.title, R.dimen.text_track_title, R.color.text_primary);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(title);
            textColumn.addView(uiBuilder.caption(album.artist + (album.releaseDate.isEmpty() ? "" : " · " + album.releaseDate)));
            row.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(uiBuilder.tintedIcon(R.drawable.ic_chevron_right, R.color.text_muted, R.dimen.icon_sm));
            UiBuilder.makeClickable(row, new ActionRunnable(this, album, 21));
            container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Returns the tab's own tracks list unfiltered, or, while originalOnly is set, a new list
         * of its non-null ORIGINAL tracks. The list is built anew on each call, and getItemCount
         * and onBindViewHolder both call it.
         */
        public final List<MusicModels.CanonicalTrack> getTracks(SearchTabState state) {
            List<MusicModels.CanonicalTrack> source = state.tracks != null && !state.tracks.isEmpty()
                    ? state.tracks : Collections.emptyList();
            if (!originalOnly) return source;
            ArrayList<MusicModels.CanonicalTrack> filtered = new ArrayList<>();
            for (MusicModels.CanonicalTrack item : source) {
                if (item != null && item.versionTag == MusicModels.VersionTag.ORIGINAL)
                    filtered.add(item);
            }
            return filtered;
        }

    }

    /**
     * Results and load flags of one tab, shared by the panel's load methods and that tab's list
     * adapter.
     */
    public static final class SearchTabState {
        public final String tab;
        public final ArrayList<MusicModels.CanonicalTrack> tracks = new ArrayList<>();
        public final ArrayList<MusicModels.PlaylistSummary> playlists = new ArrayList<>();
        public final ArrayList<MusicModels.ArtistDetail> artists = new ArrayList<>();
        public final ArrayList<MusicModels.AlbumDetail> albums = new ArrayList<>();
        /**
         * Request counter: bumped by each loadTab and each search(), and the last value handed out
         * is the id of the newest request for this tab.
         */
        public int page;
        public String query = "";
        /**
         * Page number of the last loaded page; a load-more asks for the one after it.
         */
        public int nextPage = 1;
        /**
         * Whether another page may exist; once false the scroll listener stops paging the tab.
         */
        public boolean hasMore = true;
        public boolean loading;
        public boolean loadingMore;
        /**
         * Failure of the last fresh load, shown as a full-page error only when the tab has no
         * results.
         */
        public LoadResult<?> loadError;
        /**
         * Failure of the last load-more, shown in the footer row; while set, scrolling starts no
         * further loads.
         */
        public LoadResult<?> loadMore;

        public SearchTabState(String tab) {
            this.tab = tab;
        }

        public final void clearResults() {
            tracks.clear();
            playlists.clear();
            artists.clear();
            albums.clear();
        }

        /**
         * True when all four result lists are empty, which is what selects the skeleton, error and
         * empty states in refreshPage.
         */
        public final boolean isEmpty2() {
            return tracks.isEmpty() && playlists.isEmpty() && artists.isEmpty() && albums.isEmpty();
        }
    }

    public static final class TrackRowHolder extends RecyclerView.ViewHolder {
        public final TrackRowFactory.TrackRowViews rowViews;

        public TrackRowHolder(TrackRowFactory.TrackRowViews rowViews) {
            super(rowViews.root);
            this.rowViews = rowViews;
        }
    }

    public static final class PlainHolder extends RecyclerView.ViewHolder {
        public PlainHolder(LinearLayout root) {
            super(root);
        }
    }

    // Lays children out left to right, wrapping to a new line when a row is full.
    public static final class FlowLayout extends ViewGroup {
        /**
         * Gaps between chips on a line and between lines; the constructor clamps negative values
         * to 0.
         */
        public final int horizontalSpacing;
        public final int verticalSpacing;

        public FlowLayout(Context context, int horizontalSpacing, int verticalSpacing) {
            super(context);
            this.horizontalSpacing = Math.max(0, horizontalSpacing);
            this.verticalSpacing = Math.max(0, verticalSpacing);
        }

        /**
         * Measures children one by one and wraps to a new line when the next child would pass the
         * content width. For a content width of 300 and spacing 8, children 120, 120 and 80 wide
         * give a first line of 120 + 8 + 120 = 248, and 248 + 8 + 80 = 336 sends the third to a
         * second line. The height is then both line heights plus one gap.
         */
        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // An unspecified width counts as unlimited, so every child stays on one line.
            int availableWidth = widthMode == MeasureSpec.UNSPECIFIED
                    ? Integer.MAX_VALUE
                    : Math.max(0, parentWidth);
            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            int paddingTop = getPaddingTop();
            int paddingBottom = getPaddingBottom();
            int contentWidth = availableWidth == Integer.MAX_VALUE
                    ? Integer.MAX_VALUE
                    : Math.max(0, availableWidth - paddingLeft - paddingRight);

            int lineWidth = 0;
            int lineHeight = 0;
            int maxLineWidth = 0;
            int contentHeight = 0;
            int count = getChildCount();
            for (int index = 0; index < count; index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                // Each child may be at most the content width, so one long chip is limited to the
                // line rather than measured wider.
                int childWidthSpec = contentWidth == Integer.MAX_VALUE
                        ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                        : MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST);
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // A line's width counts gaps only between children, never before the first.
                int nextLineWidth = lineWidth == 0 ? childWidth : lineWidth + horizontalSpacing + childWidth;
                // A child that does not fit moves to a new line only if the current line already
                // has something, so a child as wide as the line still gets a line of its own.
                if (lineWidth > 0 && nextLineWidth > contentWidth) {
                    maxLineWidth = Math.max(maxLineWidth, lineWidth);
                    contentHeight += lineHeight + verticalSpacing;
                    lineWidth = childWidth;
                    lineHeight = childHeight;
                } else {
                    lineWidth = nextLineWidth;
                    lineHeight = Math.max(lineHeight, childHeight);
                }
            }
            // The last line is added here because the loop only closes a line when a later child
            // wraps.
            if (lineWidth > 0 || lineHeight > 0) {
                maxLineWidth = Math.max(maxLineWidth, lineWidth);
                contentHeight += lineHeight;
            }
            // An exact width is taken as given; otherwise the widest line plus padding, capped by
            // the available width.
            int width = widthMode == MeasureSpec.EXACTLY
                    ? parentWidth
                    : Math.min(availableWidth, maxLineWidth + paddingLeft + paddingRight);
            int height = resolveSize(contentHeight + paddingTop + paddingBottom, heightMeasureSpec);
            setMeasuredDimension(width, height);
        }

        /**
         * Places children by the same wrap rule as onMeasure, so lines break where the measured
         * height assumed.
         */
        @Override
        public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            // The right limit never falls below the left padding, even when the padding is wider
            // than the view.
            int maxRight = Math.max(paddingLeft, right - left - getPaddingRight());
            int x = paddingLeft;
            int y = paddingTop;
            int lineHeight = 0;
            int count = getChildCount();
            for (int index = 0; index < count; index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // x already includes a trailing gap, so this test equals onMeasure's check of line
                // width plus gap plus child width against the content width.
                if (x > paddingLeft && x + childWidth > maxRight) {
                    x = paddingLeft;
                    y += lineHeight + verticalSpacing;
                    lineHeight = 0;
                }
                child.layout(x, y, x + childWidth, y + childHeight);
                x += childWidth + horizontalSpacing;
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }
    }
}
