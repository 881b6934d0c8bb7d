/*
 * Builds and redraws the main settings screen: a fixed root holding a ScrollView whose content
 * column rebuild clears and refills from the current app state every time. The constructor draws
 * once, then loadUpdateInfo either redraws directly or queues work on the I/O executor. statsCount
 * and statsTotal feed the header's stats caption and are set from outside before a rebuild, as
 * StatsRefresher does. Most rows click through SettingsAction indices, and those actions call back
 * into rebuild or releaseHandler.
 */
package app.ui.settings;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.discover.ActionRunnable;
import app.concurrent.AppExecutors;
import app.playback.MusicRepository;
import app.ui.ActivityHost;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.data.AppSettings;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;
import com.zalveria.update.AppUpdatePrompt;
import com.zalveria.update.UpdateClient;

public final class SettingsPage {
    public final UiBuilder ui;
    public final HostActivity activity;
    public final LinearLayout root;
    public int statsCount;
    public int statsTotal;
    public final LinearLayout content;

    public SettingsPage(HostActivity host, UiBuilder ui) {
        this.ui = ui;
        this.activity = host;
        this.root = ui.pageColumn();
        this.root.setBackgroundColor(ui.color(R.color.background));
        // A clickable root consumes touches, so they do not reach views behind the page.
        this.root.setClickable(true);
        this.content = ui.verticalColumn();
        ui.setPaddingRes(this.content, R.dimen.space_md, R.dimen.space_sm);
        ScrollView scroll = new ScrollView(ui.context);
        // fillViewport stretches the content to at least the viewport's height when it is shorter.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(this.content, new FrameLayout.LayoutParams(-1, -2));
        this.root.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        // The page is filled at once, with statsCount and statsTotal still 0, before
        // loadUpdateInfo runs.
        rebuild();
        loadUpdateInfo();
    }

    /**
     * Closes the main activity's slide-bar sheet when there is one. The cast assumes the host is a
     * MainActivity, and with no activity or no sheet nothing happens.
     */
    public final void releaseHandler() {
        if (this.activity != null) {
            ActivityHost.DrawerSheet sheet = ((MainActivity) this.activity).slideBar;
            if (sheet != null) {
                sheet.close();
            }
        }
    }

    public final void loadUpdateInfo() {
        App app = App.instance;
        // With no repository the page is simply rebuilt on the calling thread; otherwise the task
        // is queued on AppExecutors.ioExecutor with this page and the repository instead of
        // running on the calling thread.
        MusicRepository repository = app != null ? app.playbackController : null;
        if (repository == null) {
            rebuild();
        } else {
            AppExecutors.ioExecutor.execute(new ActionRunnable(this, repository, 24));
        }
    }

    public final void rebuild() {
        // Clearing first makes each call a full redraw that recreates every card and listener, so
        // no view from an earlier pass survives. Like all view work, this belongs on the main
        // thread.
        this.content.removeAllViews();
        UiBuilder uiBuilder = this.ui;
        FrameLayout header = uiBuilder.imageHeader(R.drawable.emilia_banner_bg, R.dimen.radius_card, 246, 208, 96, GradientDrawable.Orientation.LEFT_RIGHT);

        ViewGroup hero = uiBuilder.verticalColumn();
        uiBuilder.setPaddingRes(hero, R.dimen.space_md, R.dimen.space_md);

        ViewGroup heroRow = uiBuilder.horizontalRow();
        View icon = uiBuilder.appIconView(uiBuilder.dimension(R.dimen.drawer_avatar_size), R.dimen.radius_cover);

        // The margin is set on the params appIconView already attached; the cast throws
        // ClassCastException if those are not LinearLayout params.
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
        iconParams.rightMargin = uiBuilder.dimension(R.dimen.space_12);
        heroRow.addView(icon, iconParams);

        ViewGroup texts = uiBuilder.verticalColumn();

        TextView appName = uiBuilder.heroTitle(uiBuilder.context.getString(R.string.app_name));
        appName.setMaxLines(1);
        appName.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(appName);

        TextView badge = uiBuilder.badge("v1.0.7", R.color.accent, R.color.primary_container);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
        badgeParams.topMargin = uiBuilder.dimension(R.dimen.space_xxs);
        texts.addView(badge, badgeParams);
        // Width 0 with weight 1 gives the name and badge column the space between the icon and the
        // theme button. Together with one line and an end ellipsis on the name, this keeps a long
        // name from pushing the button out.
        heroRow.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0f));

        // Index 9 flips between light and dark based on the current night mode, unlike the theme
        // row below (index 4), which opens the theme dialog.
        View themeButton = uiBuilder.iconButton(R.drawable.ic_palette, R.color.accent, R.string.settings_theme, new SettingsAction(this, 9));
        themeButton.setBackground(uiBuilder.circleRipple(uiBuilder.ovalStroke(R.color.card, R.color.outline_soft, R.dimen.stroke_width)));
        themeButton.setElevation(uiBuilder.dimension(R.dimen.elevation_card));

        LinearLayout.LayoutParams themeParams = new LinearLayout.LayoutParams(uiBuilder.dimension(R.dimen.touch_min), uiBuilder.dimension(R.dimen.touch_min));
        themeParams.leftMargin = uiBuilder.dimension(R.dimen.space_sm);
        heroRow.addView(themeButton, themeParams);

        hero.addView(heroRow);

        // Before any refresh both counters are 0, so the caption is formatted with 0 and 0.
        TextView stats = uiBuilder.caption(uiBuilder.context.getString(R.string.drawer_stats_format, this.statsCount, this.statsTotal));
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(-1, -2);
        statsParams.topMargin = uiBuilder.dimension(R.dimen.space_12);
        hero.addView(stats, statsParams);

        header.addView(hero, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams heroCardParams = new LinearLayout.LayoutParams(-1, -2);
        heroCardParams.bottomMargin = uiBuilder.dimension(R.dimen.space_12);
        header.setLayoutParams(heroCardParams);
        this.content.addView(header);

        App app = App.instance;
        AppSettings settings = app != null ? app.settings : null;
        // With no App or settings the theme falls back to "system", which sets the theme row's
        // label.
        String themeMode = settings != null ? settings.text("theme", "system") : "system";
        MusicModels.Quality quality = UiHelpers.getPlayQuality();
        int cacheMb = UiHelpers.getStreamCacheMb();

        ViewGroup utilCard = uiBuilder.cardColumn();
        // The sleep row's trailing label stays empty unless the player's snapshot has options with
        // allowStale set; in that case it shows ttlMs formatted as a duration. snapshotState is
        // called again for every check.
        String sleepLabel = "";
        if (app != null) {
            MusicPlayerController player = app.player;
            if (player != null) {
                player.snapshotState();
                if (player.snapshotState().options != null && player.snapshotState().options.allowStale) {
                    sleepLabel = UiHelpers.formatDuration(player.snapshotState().options.ttlMs);
                }
            }
        }

        // The sleep timer, equalizer, stream cache and lyrics rows use SettingsAction indices 0,
        // 1, 2 and 3; only the quality row uses a different handler.
        utilCard.addView(uiBuilder.listItem(R.drawable.ic_timer, R.string.sleep_timer_title, null, sleepLabel, new SettingsAction(this, 0)));
        utilCard.addView(uiBuilder.divider(R.dimen.space_56));
        utilCard.addView(uiBuilder.listItem(R.drawable.ic_hq, R.string.quality_title, null, UiHelpers.qualityShortLabel(quality),
                new androidx.media3.exoplayer.source.h_2(this, quality, settings, app, 10)));
        utilCard.addView(uiBuilder.divider(R.dimen.space_56));
        utilCard.addView(uiBuilder.listItem(R.drawable.ic_equalizer, R.string.equalizer_title, null, null, new SettingsAction(this, 1)));
        utilCard.addView(uiBuilder.divider(R.dimen.space_56));
        utilCard.addView(uiBuilder.listItem(R.drawable.ic_offline, R.string.settings_stream_cache, null, UiHelpers.formatCacheSize(cacheMb), new SettingsAction(this, 2)));
        utilCard.addView(uiBuilder.divider(R.dimen.space_56));
        utilCard.addView(uiBuilder.listItem(R.drawable.ic_translate, R.string.settings_lyrics, uiBuilder.context.getString(R.string.settings_lyrics_sub), null, new SettingsAction(this, 3)));
        uiBuilder.addWithBottomMargin(this.content, utilCard);

        ViewGroup libraryCard = uiBuilder.cardColumn();
        // In this card the theme row opens the theme dialog (4), the local music row pushes the
        // album list page (5) and the storage row opens the backup export/restore list (6).
        libraryCard.addView(uiBuilder.listItem(R.drawable.ic_palette, R.string.settings_theme, null, UiHelpers.themeLabel(uiBuilder.context, themeMode), new SettingsAction(this, 4)));
        libraryCard.addView(uiBuilder.divider(R.dimen.space_56));
        libraryCard.addView(uiBuilder.listItem(R.drawable.ic_folder, R.string.local_music_title, uiBuilder.context.getString(R.string.settings_local_folder_filter_sub), null, new SettingsAction(this, 5)));
        libraryCard.addView(uiBuilder.divider(R.dimen.space_56));
        libraryCard.addView(uiBuilder.listItem(R.drawable.ic_backup, R.string.settings_storage, uiBuilder.context.getString(R.string.settings_backup_sub), null, new SettingsAction(this, 6)));
        uiBuilder.addWithBottomMargin(this.content, libraryCard);

        ViewGroup moreCard = uiBuilder.cardColumn();
        moreCard.addView(uiBuilder.listItem(R.drawable.ic_settings, R.string.settings_title, null, null, new SettingsAction(this, 7)));
        moreCard.addView(uiBuilder.divider(R.dimen.space_56));

        String version = "";
        if (this.activity != null) {
            // The cached release is checked only when an activity is present; without one, or with
            // no cached version, version stays empty.
            UpdateClient.Release release = AppUpdatePrompt.cachedRelease();
            if (release != null && release.version != null) {
                version = release.version;
            }
        }
        // A version made only of spaces trims to empty and counts as no update.
        boolean hasUpdate = !version.trim().isEmpty();

        ViewGroup updateRow;
        if (!hasUpdate) {
            updateRow = uiBuilder.listItem(R.drawable.ic_update, R.string.settings_check_update, null, null, new SettingsAction(this, 10));
        } else {
            updateRow = uiBuilder.listItem(R.drawable.ic_update, R.string.settings_check_update, null, null, new SettingsAction(this, 11));
            // Insert the badge before the row's trailing child.
            int trailingIndex = Math.max(0, updateRow.getChildCount() - 1);
            TextView updateBadge = uiBuilder.badge(uiBuilder.context.getString(R.string.update_new_badge, version.trim()), R.color.accent, R.color.primary_container);
            LinearLayout.LayoutParams updateBadgeParams = new LinearLayout.LayoutParams(-2, -2);
            updateBadgeParams.leftMargin = uiBuilder.dimension(R.dimen.space_sm);
            updateBadgeParams.rightMargin = uiBuilder.dimension(R.dimen.space_xs);
            // With 3 children in the row, trailingIndex is 2, so the badge becomes child 2 and the
            // old last child moves to 3. An empty row gives max(0, -1) = 0, and the badge becomes
            // its only child.
            updateRow.addView(updateBadge, trailingIndex, updateBadgeParams);
        }
        moreCard.addView(updateRow);

        moreCard.addView(uiBuilder.divider(R.dimen.space_56));
        // The About row pushes AboutPage through SettingsAction index 8.
        moreCard.addView(uiBuilder.listItem(R.drawable.ic_info, R.string.about_title, null, null, new SettingsAction(this, 8)));
        uiBuilder.addWithBottomMargin(this.content, moreCard);
    }

}
