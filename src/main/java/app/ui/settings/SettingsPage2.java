/*
 * Builds the scrolling settings sheet and refills its rows from the current app settings each time
 * rebuild runs. The constructor places a fixed toolbar above a weighted scroll area, starts a
 * cache size read in the background and draws the rows once. Each row or switch gets a
 * SettingsAction2 or SettingsToggle bound to this page, so a tap runs the matching kind, and
 * dialog callbacks come back through rebuild to redraw the labels. The lifecycle hooks share state
 * with those actions: onResume reads the cache size again and onDestroy sets the flag that kind 6
 * checks.
 */
package app.ui.settings;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.discover.ActionCallback;
import app.ui.SheetContent;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.data.AppSettings;
import com.zalveria.source.MusicModels;
import com.zalveria.update.AppUpdatePrompt;
import com.zalveria.update.UpdateClient;

import java.io.File;

public final class SettingsPage2 implements SheetContent {
    /**
     * Makes every view here and supplies the context used for strings and toasts.
     */
    public final UiBuilder builder;
    /**
     * May be null; then the toolbar gets no callback, no cache size is read, no cached release is
     * checked, and the rows tied to the host ignore taps.
     */
    public final HostActivity host;
    public final LinearLayout container;
    public final LinearLayout content;
    /**
     * Audio cache size shown on the clear-audio-cache row at the next rebuild; it starts at 0, and
     * updateCacheSize only starts a read.
     */
    public long cacheSize;
    /**
     * Set when the page is released. It stops kind 6 from showing the cache-cleared toast.
     */
    public boolean destroyed;

    public SettingsPage2(HostActivity host, UiBuilder builder) {
        this.builder = builder;
        this.host = host;
        this.container = builder.pageColumn();

        // The toolbar sits in the container itself, outside the scroll area, so it stays in place
        // while the rows scroll.
        this.container.addView(builder.toolbarRes(R.string.settings_title, host != null ? new ActionCallback(host, 9) : null));

        this.content = builder.verticalColumn();
        builder.setPaddingRes(this.content, R.dimen.space_md, R.dimen.space_sm);
        // Width -1 (match parent) with height 0 and weight 1 makes the scroll area take all the
        // height left below the toolbar.
        this.container.addView(builder.scrollable(this.content), new LinearLayout.LayoutParams(-1, 0, 1.0f));

        // The size read runs in the background, so this first rebuild shows whatever cacheSize
        // holds at this point.
        updateCacheSize();
        rebuild();
    }

    /** Deletes everything inside a directory; the directory itself is kept. */
    public static void deleteRecursively(File dir) {
        // A path that is not a directory, or does not exist, is left alone; listFiles returns null
        // when the folder cannot be read, and then nothing is deleted.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (File child : files) {
                // Subfolders are emptied first because File.delete only removes an empty
                // directory; a child that cannot be deleted is left in place and the loop goes on.
                if (child.isDirectory()) {
                    deleteRecursively(child);
                }
                child.delete();
            }
        }
    }

    @Override
    public final LinearLayout getContainer() {
        return this.container;
    }

    @Override
    public final void onDestroy() {
        this.destroyed = true;
    }

    @Override
    public final void onResume() {
        updateCacheSize();
    }

    public final void updateCacheSize() {
        // Without a host there is nothing to query, because kind 7 calls getCacheSize on the host.
        if (this.host == null) return;
        AppExecutors.ioExecutor.execute(new SettingsAction2(this, 7));
    }

    /**
     * Removes every row and builds all five sections again, reading App.instance and its settings
     * afresh each time, so it can be called after any change; with no settings object each row
     * falls back to a fixed default.
     */
    public final void rebuild() {
        LinearLayout addWithBottomMargin = this.content;
        addWithBottomMargin.removeAllViews();

        App app = App.instance;
        AppSettings settings = (app != null) ? app.settings : null;

        UiBuilder uiBuilder = this.builder;

        addWithBottomMargin.addView(uiBuilder.sectionHeader(R.string.settings_appearance));
        ViewGroup appearanceCard = uiBuilder.cardColumn();

        // Falls back to system both when the settings object is missing and when the key is unset.
        String theme = (settings != null) ? settings.text("theme", "system") : "system";
        ViewGroup themeRow = uiBuilder.listItem(R.drawable.ic_palette, R.string.settings_theme, null, UiHelpers.themeLabel(uiBuilder.context, theme), new SettingsAction2(this, 8));
        appearanceCard.addView(themeRow);

        uiBuilder.addWithBottomMargin(addWithBottomMargin, appearanceCard);

        addWithBottomMargin.addView(uiBuilder.sectionHeader(R.string.settings_playback));
        LinearLayout playbackCard = uiBuilder.cardColumn();

        MusicModels.Quality preferredQuality = UiHelpers.getPlayQuality();
        playbackCard.addView(uiBuilder.listItem(R.drawable.ic_hq, R.string.settings_preferred_quality, null, UiHelpers.qualityLabel(uiBuilder.context, preferredQuality), new androidx.media3.exoplayer.source.h_2(this, preferredQuality, settings, app, 11)));
        playbackCard.addView(uiBuilder.divider(R.dimen.space_56));

        MusicModels.Quality downloadQuality = UiHelpers.getDownloadQuality();
        playbackCard.addView(uiBuilder.listItem(R.drawable.ic_download, R.string.settings_download_quality, null, UiHelpers.qualityLabel(uiBuilder.context, downloadQuality), new androidx.media3.common.util.d_2(this, downloadQuality, settings, 19)));
        playbackCard.addView(uiBuilder.divider(R.dimen.space_56));

        // Defaults differ by case: with settings present an unset key reads true, but with no
        // settings the switch shows off, since the && stops at null.
        uiBuilder.switchRow(playbackCard, R.drawable.ic_offline, R.string.settings_wifi_only_download, null, settings != null && settings.bool("wifi_only_download", true), new SettingsToggle(settings, 0));
        playbackCard.addView(uiBuilder.divider(R.dimen.space_56));

        // Here a missing settings object shows the switch on, which matches the key's own default
        // of true.
        uiBuilder.switchRow(playbackCard, R.drawable.ic_play, R.string.settings_auto_play_next, null, settings == null || settings.bool("auto_resume_queue", true), new SettingsToggle(settings, 1));
        playbackCard.addView(uiBuilder.divider(R.dimen.space_56));

        int streamCacheMb = UiHelpers.getStreamCacheMb();
        playbackCard.addView(uiBuilder.listItem(R.drawable.ic_offline, R.string.settings_stream_cache, null, UiHelpers.formatCacheSize(streamCacheMb), new SettingsAction2(this, 16)));
        playbackCard.addView(uiBuilder.divider(R.dimen.space_56));

        playbackCard.addView(uiBuilder.listItem(R.drawable.ic_equalizer, R.string.equalizer_title, null, null, new SettingsAction2(this, 17)));
        playbackCard.addView(uiBuilder.divider(R.dimen.space_56));

        playbackCard.addView(uiBuilder.listItem(R.drawable.ic_timer, R.string.sleep_timer_title, null, null, new SettingsAction2(this, 18)));

        uiBuilder.addWithBottomMargin(addWithBottomMargin, playbackCard);

        addWithBottomMargin.addView(uiBuilder.sectionHeader(R.string.settings_lyrics));
        LinearLayout lyricsCard = uiBuilder.cardColumn();

        uiBuilder.switchRow(lyricsCard, R.drawable.ic_translate, R.string.player_lyrics_translate, null, settings == null || settings.bool("lyric_show_translation", true), new SettingsToggle(settings, 2));
        lyricsCard.addView(uiBuilder.divider(R.dimen.space_56));

        // Romanization defaults to off in both cases, while translation above defaults to on in
        // both.
        uiBuilder.switchRow(lyricsCard, R.drawable.ic_music_note, R.string.player_lyrics_roma, null, settings != null && settings.bool("lyric_show_romanization", false), new SettingsToggle(settings, 3));
        lyricsCard.addView(uiBuilder.divider(R.dimen.space_56));

        float lyricScale = (settings != null) ? settings.decimal("lyric_font_scale", 1.0f) : 1.0f;
        lyricsCard.addView(uiBuilder.listItem(R.drawable.ic_font_size, R.string.player_lyrics_font_size, null, UiHelpers.scaleLabel(lyricScale), new SettingsAction2(this, 9)));

        uiBuilder.addWithBottomMargin(addWithBottomMargin, lyricsCard);

        addWithBottomMargin.addView(uiBuilder.sectionHeader(R.string.settings_storage));
        ViewGroup storageCard = uiBuilder.cardColumn();

        storageCard.addView(uiBuilder.listItem(R.drawable.ic_folder, R.string.local_music_title, uiBuilder.context.getString(R.string.settings_local_folder_filter_sub), null, new SettingsAction2(this, 10)));
        storageCard.addView(uiBuilder.divider(R.dimen.space_56));

        storageCard.addView(uiBuilder.listItem(R.drawable.ic_backup, R.string.settings_backup_export, null, null, new SettingsAction2(this, 11)));
        storageCard.addView(uiBuilder.divider(R.dimen.space_56));

        storageCard.addView(uiBuilder.listItem(R.drawable.ic_import, R.string.settings_backup_restore, null, null, new SettingsAction2(this, 12)));
        storageCard.addView(uiBuilder.divider(R.dimen.space_56));

        storageCard.addView(uiBuilder.listItem(R.drawable.ic_trash, R.string.settings_clear_cache, null, null, new SettingsAction2(this, 13)));
        storageCard.addView(uiBuilder.divider(R.dimen.space_56));

        // Uses the stored cacheSize rather than a fresh read, so the label is only as current as
        // the last value written to the field.
        String formattedSize = UiHelpers.formatFileSize(this.cacheSize);
        storageCard.addView(uiBuilder.listItem(R.drawable.ic_offline, R.string.settings_clear_audio_cache, null, formattedSize, new SettingsAction2(this, 14)));

        uiBuilder.addWithBottomMargin(addWithBottomMargin, storageCard);

        addWithBottomMargin.addView(uiBuilder.sectionHeader(R.string.about_title));
        ViewGroup aboutCard = uiBuilder.cardColumn();

        // Stays empty when there is no host or no cached release with a version, and then no badge
        // is added.
        String updateVersion = "";
        if (this.host != null) {
            UpdateClient.Release cachedRelease = AppUpdatePrompt.cachedRelease();
            if (cachedRelease != null) {
                String ver = cachedRelease.version;
                updateVersion = ver != null ? ver : "";
            }
        }

        // A blank version such as "  " counts as none. When there is a version the row's trailing
        // value is null and the badge shows the trimmed version instead; otherwise the row shows
        // the fixed version string.
        boolean hasUpdateVersion = !updateVersion.trim().isEmpty();
        String currentVer = hasUpdateVersion ? null : "1.0.7";

        ViewGroup updateRow = uiBuilder.listItem(R.drawable.ic_update, R.string.settings_check_update, null, currentVer, new SettingsAction2(this, 19));

        if (hasUpdateVersion) {
            // The badge goes just before the row's last child.
            int updatePromptIndex = Math.max(0, updateRow.getChildCount() - 1);
            String badgeText = uiBuilder.context.getString(R.string.update_new_badge, updateVersion.trim());
            TextView updateBadge = uiBuilder.badge(badgeText, R.color.accent, R.color.primary_container);

            // -2 is wrap content on both axes; the small side margins keep the badge apart from
            // its neighbours in the row.
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(-2, -2);
            badgeLp.leftMargin = uiBuilder.dimension(R.dimen.space_sm);
            badgeLp.rightMargin = uiBuilder.dimension(R.dimen.space_xs);
            updateRow.addView(updateBadge, updatePromptIndex, badgeLp);
        }

        aboutCard.addView(updateRow);
        aboutCard.addView(uiBuilder.divider(R.dimen.space_56));

        aboutCard.addView(uiBuilder.listItem(R.drawable.ic_info, R.string.about_title, null, "v1.0.7", new SettingsAction2(this, 15)));

        uiBuilder.addWithBottomMargin(addWithBottomMargin, aboutCard);
    }
}
