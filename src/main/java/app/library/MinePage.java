/*
 * Builds a personal library screen and keeps it in step with counters and playlist lists held in
 * its public fields. The constructor lays out a toolbar, a branded header, a three-item navigation
 * card, a favorites row, a user playlist list and a collected playlist section that starts hidden,
 * and keeps references to every view whose text or content changes later. updateUi() writes the
 * counters into those views and rebuilds playlist rows or the favorites cover only when a
 * serialized key or cover URL differs from the last one applied. loadData(), called on
 * construction and on every onResume(), hands the page and the app's services to a task on the IO
 * executor.
 */
package app.library;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.q_2;

import app.action.HostActivity;
import app.concurrent.AppExecutors;
import app.download.DownloadManager;
import app.playback.MusicRepository;
import app.ui.ImageLoader;
import app.ui.SheetContent;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.source.MusicModels;

import java.util.Collections;
import java.util.List;

/**
 * Supplies root as its SheetContent container and reacts to the onResume() and onDestroy()
 * lifecycle calls.
 */
public final class MinePage implements SheetContent {
    public final UiBuilder factory;
    public final HostActivity host;
    public final LinearLayout root;
    /**
     * These view references are assigned once in the constructor and rewritten by updateUi(),
     * which dereferences each of them, so they must all be set before it runs.
     */
    public TextView summaryText;
    public TextView localSub;
    public TextView offlineSub;
    public TextView recentSub;
    public FrameLayout favCoverHolder;
    public TextView favSub;
    public LinearLayout userPlaylistList;
    public LinearLayout collectedContainer;
    public LinearLayout collectedList;
    public TextView playlistHeader;
    /**
     * Set by onDestroy() when the page is torn down, so late loads are dropped; onResume() reloads.
     */
    public boolean refreshPending;

    /**
     * Counters read by updateUi(); they start at zero, so the first render shows the fallback
     * subtitles instead of counts.
     */
    public int trackCount;
    public int localCount;
    public int recentCount;
    public int offlineCount;
    /**
     * Last cover URL applied to favCoverHolder; it starts null, so the first updateUi() always
     * builds a cover because no computed string equals null.
     */
    public String favCoverUrl;
    /**
     * Serialized form of the last rendered user list, compared by updateUi() to skip rebuilding
     * unchanged rows; it starts null, so the first call always renders.
     */
    public String userPlaylistsKey;
    public String collectedPlaylistsKey;

    /**
     * Immutable empty lists let updateUi() call size() and isEmpty() before any load without null
     * checks.
     */
    public List<PlaylistEntity> userPlaylists = Collections.emptyList();
    public List<PlaylistEntity> collectedPlaylists = Collections.emptyList();
    public List<MusicModels.CanonicalTrack> favoriteTracks = Collections.emptyList();
    public PlaylistEntity pendingPlaylist;

    public MinePage(HostActivity host, UiBuilder factory) {
        this.factory = factory;
        this.host = host;
        root = factory.pageColumn();

        // toolbar
        LinearLayout toolbar = factory.horizontalRow();
        toolbar.setBackgroundColor(factory.color(R.color.background));
        toolbar.setMinimumHeight(factory.dimension(R.dimen.toolbar_height));
        factory.setPaddingRes(toolbar, R.dimen.space_md, R.dimen.space_xs);

        // Each control gets an ImportActionTask bound to this page with its own integer code: 1
        // menu, 2 settings, 3 heart chip, 4 favorites row, 5 to 7 navigation items, 8 new
        // playlist, 9 import.
        ImageView menuBtn = factory.backIcon(R.drawable.ic_menu, R.string.nav_menu, new ImportActionTask(this, 1));
        LinearLayout.LayoutParams menuLp = new LinearLayout.LayoutParams(factory.dimension(R.dimen.touch_min), factory.dimension(R.dimen.touch_min));
        menuLp.rightMargin = factory.dimension(R.dimen.space_sm);
        toolbar.addView(menuBtn, menuLp);

        // Zero width with weight 1 makes the title take all free space, which pushes the settings
        // icon to the right edge.
        toolbar.addView(factory.heroTitle(factory.context.getString(R.string.mine_title)), new LinearLayout.LayoutParams(0, -2, 1f));

        toolbar.addView(factory.backIcon(R.drawable.ic_settings, R.string.settings_title, new ImportActionTask(this, 2)));
        root.addView(toolbar);

        LinearLayout contentLayout = factory.verticalColumn();
        factory.setPaddingRes(contentLayout, R.dimen.space_md, R.dimen.space_sm);
        // Height 0 with weight 1 lets the scroll view fill whatever height the toolbar leaves in
        // root.
        root.addView(factory.scrollable(contentLayout), new LinearLayout.LayoutParams(-1, 0, 1f));

        contentLayout.removeAllViews();

        // app branding banner with app icon
        GradientDrawable.Orientation angle = GradientDrawable.Orientation.LEFT_RIGHT;
        FrameLayout headerBar = factory.imageHeader(R.drawable.emilia_banner_bg, R.dimen.radius_card, 0xF4, 0xC4, 0x44, angle);
        LinearLayout headerLayout = factory.horizontalRow();
        factory.setPaddingRes(headerLayout, R.dimen.space_md, R.dimen.space_md);
        View appIcon = factory.appIconView(factory.dimension(R.dimen.brand_avatar_size), R.dimen.radius_cover);
        // Reuses the icon's own layout params, so appIconView must already have attached
        // LinearLayout.LayoutParams; otherwise the cast or the margin write fails.
        LinearLayout.LayoutParams iconLp = (LinearLayout.LayoutParams) appIcon.getLayoutParams();
        iconLp.rightMargin = factory.dimension(R.dimen.space_12);
        headerLayout.addView(appIcon, iconLp);

        LinearLayout headerTexts = factory.verticalColumn();
        headerTexts.addView(factory.heroTitle(factory.context.getString(R.string.app_name)));
        // Starts empty and receives the stats line from updateUi(); two lines at most, then
        // ellipsized.
        summaryText = factory.caption("");
        summaryText.setMaxLines(2);
        summaryText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams summaryLp = new LinearLayout.LayoutParams(-1, -2);
        summaryLp.topMargin = factory.dimension(R.dimen.space_xxs);
        headerTexts.addView(summaryText, summaryLp);
        headerLayout.addView(headerTexts, new LinearLayout.LayoutParams(0, -2, 1f));
        headerBar.addView(headerLayout, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, -2);
        headerLp.bottomMargin = factory.dimension(R.dimen.space_12);
        headerBar.setLayoutParams(headerLp);
        contentLayout.addView(headerBar);

        // quick nav card
        LinearLayout navCard = factory.horizontalRow();
        navCard.setBackground(factory.roundedBackground(R.color.card, R.dimen.radius_card));
        navCard.setElevation(factory.dimension(R.dimen.elevation_soft));
        navCard.setClipToOutline(true);
        LinearLayout.LayoutParams navLp = new LinearLayout.LayoutParams(-1, -2);
        navLp.bottomMargin = factory.dimension(R.dimen.space_12);
        navCard.setLayoutParams(navLp);

        // addNavItem returns the item's subtitle view, kept here so updateUi() can show a count or
        // a fallback text later.
        localSub = addNavItem(navCard, R.drawable.ic_local_music, R.string.mine_local, new ImportActionTask(this, 5));
        navCard.addView(newDivider());
        offlineSub = addNavItem(navCard, R.drawable.ic_offline, R.string.mine_offline, new ImportActionTask(this, 6));
        navCard.addView(newDivider());
        recentSub = addNavItem(navCard, R.drawable.ic_history, R.string.mine_recent, new ImportActionTask(this, 7));
        contentLayout.addView(navCard);

        // favorites card
        LinearLayout favRow = factory.horizontalRow();
        factory.setPaddingRes(favRow, R.dimen.space_12, R.dimen.space_12);
        favRow.setBackground(factory.rippleBackground(factory.roundedBackground(R.color.card, R.dimen.radius_card)));
        favRow.setElevation(factory.dimension(R.dimen.elevation_soft));

        // Empty frame whose child, a loaded cover or a heart icon, is chosen and swapped by
        // updateUi().
        favCoverHolder = new FrameLayout(factory.context);
        int coverSize = factory.dimension(R.dimen.mine_fav_cover_size);
        favCoverHolder.setBackground(factory.roundedBackground(R.color.primary_container, R.dimen.radius_cover));
        LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(coverSize, coverSize);
        coverLp.rightMargin = factory.dimension(R.dimen.space_12);
        favRow.addView(favCoverHolder, coverLp);

        LinearLayout favTextsColumn = factory.verticalColumn();
        TextView favLabel = factory.title(factory.context.getString(R.string.mine_favorites));
        favLabel.setMaxLines(1);
        favLabel.setEllipsize(TextUtils.TruncateAt.END);
        favTextsColumn.addView(favLabel);
        favSub = factory.caption("");
        LinearLayout.LayoutParams favSubLp = new LinearLayout.LayoutParams(-1, -2);
        favSubLp.topMargin = factory.dimension(R.dimen.space_xxs);
        favTextsColumn.addView(favSub, favSubLp);
        LinearLayout.LayoutParams favTextLp = new LinearLayout.LayoutParams(0, -2, 1f);
        favTextLp.rightMargin = factory.dimension(R.dimen.space_sm);
        favRow.addView(favTextsColumn, favTextLp);

        TextView playBtn = factory.styledText(factory.context.getString(R.string.player_mode_heart), R.dimen.text_caption, R.color.text_primary);
        // Gravity 17 is CENTER, horizontally and vertically.
        playBtn.setGravity(17);
        playBtn.setMinHeight(factory.dimension(R.dimen.chip_height));
        playBtn.setSingleLine(true);
        factory.setPaddingRes(playBtn, R.dimen.space_12, R.dimen.space_xs);
        playBtn.setBackground(factory.rippleBackground(factory.strokedBackground(R.color.transparent, R.color.outline, R.dimen.radius_pill)));
        factory.setLeadingIcon(playBtn, R.drawable.ic_heart_mode, R.color.heart_active, R.dimen.icon_sm);
        // The chip has its own listener with code 3, separate from code 4 set on the whole
        // favorites row below.
        UiBuilder.makeClickable(playBtn, new ImportActionTask(this, 3));
        favRow.addView(playBtn, new LinearLayout.LayoutParams(-2, -2));

        UiBuilder.makeClickable(favRow, new ImportActionTask(this, 4));
        LinearLayout.LayoutParams favLp = new LinearLayout.LayoutParams(-1, -2);
        favLp.bottomMargin = factory.dimension(R.dimen.space_md);
        favRow.setLayoutParams(favLp);
        contentLayout.addView(favRow);

        // playlist header row
        LinearLayout playlistHeaderRow = factory.horizontalRow();
        LinearLayout.LayoutParams headerRowLp = new LinearLayout.LayoutParams(-1, -2);
        headerRowLp.topMargin = factory.dimension(R.dimen.space_xs);
        headerRowLp.bottomMargin = factory.dimension(R.dimen.space_xs);
        playlistHeaderRow.setLayoutParams(headerRowLp);

        // Left blank here; updateUi() sets it to the label followed by the user playlist count.
        playlistHeader = factory.title("");
        playlistHeaderRow.addView(playlistHeader, new LinearLayout.LayoutParams(0, -2, 1f));

        ImageView addBtn = factory.iconButton(R.drawable.ic_add, R.color.text_secondary, R.string.mine_new_playlist, new ImportActionTask(this, 8));
        LinearLayout.LayoutParams addBtnLp = new LinearLayout.LayoutParams(factory.dimension(R.dimen.touch_min), factory.dimension(R.dimen.touch_min));
        addBtnLp.rightMargin = factory.dimension(R.dimen.space_xs);
        playlistHeaderRow.addView(addBtn, addBtnLp);

        TextView importBtn = factory.styledText(factory.context.getString(R.string.mine_import), R.dimen.text_body, R.color.text_secondary);
        importBtn.setGravity(17);
        importBtn.setMinHeight(factory.dimension(R.dimen.touch_min));
        factory.setPaddingRes(importBtn, R.dimen.space_sm, R.dimen.space_xs);
        importBtn.setBackground(factory.rippleBackground(factory.roundedBackground(R.color.transparent, R.dimen.radius_pill)));
        factory.setLeadingIcon(importBtn, R.drawable.ic_import, R.color.text_secondary, R.dimen.icon_sm);
        UiBuilder.makeClickable(importBtn, new ImportActionTask(this, 9));
        playlistHeaderRow.addView(importBtn, new LinearLayout.LayoutParams(-2, -2));
        contentLayout.addView(playlistHeaderRow);

        // user playlists list
        userPlaylistList = factory.cardColumn();
        LinearLayout.LayoutParams userListLp = new LinearLayout.LayoutParams(-1, -2);
        userListLp.bottomMargin = factory.dimension(R.dimen.space_md);
        userPlaylistList.setLayoutParams(userListLp);
        contentLayout.addView(userPlaylistList);

        // collected playlists container (hidden by default)
        collectedContainer = factory.verticalColumn();
        collectedContainer.addView(factory.title(factory.context.getText(R.string.mine_collected_playlists)));
        collectedList = factory.cardColumn();
        LinearLayout.LayoutParams collectedListLp = new LinearLayout.LayoutParams(-1, -2);
        collectedListLp.bottomMargin = factory.dimension(R.dimen.space_md);
        collectedList.setLayoutParams(collectedListLp);
        collectedContainer.addView(collectedList);
        // Visibility 8 is GONE; updateUi() switches it to VISIBLE only while collectedPlaylists is
        // non-empty.
        collectedContainer.setVisibility(8);
        contentLayout.addView(collectedContainer);

        // Must come after every view above is assigned; it fills zero counts and empty-list
        // placeholders so the page looks complete before loadData() returns anything.
        updateUi();
        loadData();
    }

    @Override
    public final LinearLayout getContainer() {
        return root;
    }

    /**
     * Adds one equal-width column of icon, bold label and muted subtitle to parent, wires the
     * click listener and returns the subtitle for later updates.
     */
    public final TextView addNavItem(LinearLayout parent, int drawableRes, int labelRes, ImportActionTask listener) {
        UiBuilder ui = factory;
        LinearLayout item = ui.verticalColumn();
        // Gravity 1 centers the column's children horizontally.
        item.setGravity(1);
        ui.setPaddingRes(item, R.dimen.space_sm, R.dimen.space_14);
        item.setBackground(ui.rippleBackground(ui.roundedBackground(R.color.transparent, R.dimen.radius_xs)));
        item.addView(ui.tintedIcon(drawableRes, R.color.accent, R.dimen.nav_icon_size));
        TextView label = ui.styledText(ui.context.getText(labelRes), R.dimen.text_body, R.color.text_primary);
        // Style 1 is Typeface.BOLD; a null family keeps the current typeface.
        label.setTypeface(null, 1);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-2, -2);
        labelLp.topMargin = ui.dimension(R.dimen.space_6);
        item.addView(label, labelLp);
        TextView subLabel = ui.styledText("", R.dimen.text_micro, R.color.text_muted);
        subLabel.setMaxLines(1);
        subLabel.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-2, -2);
        subLp.topMargin = ui.dimension(R.dimen.space_xxs);
        item.addView(subLabel, subLp);
        UiBuilder.makeClickable(item, listener);
        // Width 0 with weight 1 splits the card evenly among the nav items; the dividers between
        // them take fixed width.
        parent.addView(item, new LinearLayout.LayoutParams(0, -2, 1f));
        return subLabel;
    }

    /**
     * Builds a thin vertical separator for the navigation card.
     */
    public final View newDivider() {
        View v = new View(factory.context);
        v.setBackgroundColor(factory.color(R.color.divider_hairline));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Math.max(1, factory.dimension(R.dimen.hairline_height)),
                factory.dimension(R.dimen.icon_badge));
        // Gravity 16 is CENTER_VERTICAL, so the short line sits in the middle of the taller nav
        // items.
        lp.gravity = 16;
        v.setLayoutParams(lp);
        return v;
    }

    @Override
    public final void onResume() {
        // Reloads on every resume so counts and lists reflect changes made on other screens.
        loadData();
    }

    @Override
    public final void onDestroy() {
        refreshPending = true;
    }

    /**
     * Replaces all of parent's children with one row per playlist, or with a single centered
     * placeholder when items is empty; items must not be null.
     */
    public final void renderPlaylists(LinearLayout parent, List<PlaylistEntity> items, boolean manageable) {
        parent.removeAllViews();
        if (items.isEmpty()) {
            LinearLayout emptyRow = factory.verticalColumn();
            factory.padCard(emptyRow);
            TextView emptyText = factory.captionRes(R.string.playlist_empty);
            emptyText.setGravity(17);
            q_2.l(-1, -2, emptyRow, emptyText);
            parent.addView(emptyRow);
            return;
        }
        for (int idx = 0; idx < items.size(); ++idx) {
            // A divider goes before every row except the first, so n playlists get n - 1 dividers;
            // for 3 playlists that is 2.
            if (idx > 0) {
                parent.addView(factory.divider(R.dimen.space_72));
            }
            PlaylistEntity playlist = items.get(idx);
            LinearLayout row = factory.horizontalRow();
            row.setMinimumHeight(factory.dimension(R.dimen.row_height));
            factory.setPaddingRes(row, R.dimen.space_12, R.dimen.space_sm);
            row.setBackground(factory.rippleBackground(factory.roundedBackground(R.color.transparent, R.dimen.radius_xs)));

            Context ctx = factory.context;
            ImageView cover = new ImageView(ctx);
            int coverSize = factory.dimension(R.dimen.track_cover_sm);
            ImageLoader.loadRounded(cover, playlist.coverUrl, factory.dimension(R.dimen.radius_cover));
            LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(coverSize, coverSize);
            coverLp.rightMargin = factory.dimension(R.dimen.space_12);
            row.addView(cover, coverLp);

            LinearLayout textColumn = factory.verticalColumn();
            LinearLayout titleRow = factory.horizontalRow();
            TextView nameText = factory.styledText(playlist.name, R.dimen.text_track_title, R.color.text_primary);
            nameText.setMaxLines(1);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            titleRow.addView(nameText, new LinearLayout.LayoutParams(0, -2, 1f));

            // The badge appears only for type exactly "IMPORTED"; calling equals on the literal
            // also handles a null type without throwing.
            if ("IMPORTED".equals(playlist.type)) {
                TextView tag = factory.badge(ctx.getString(R.string.mine_imported_tag),
                        R.color.secondary, R.color.secondary_container);
                LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(-2, -2);
                tagLp.leftMargin = factory.dimension(R.dimen.space_xs);
                titleRow.addView(tag, tagLp);
            }
            textColumn.addView(titleRow);

            String desc = playlist.description;
            // A null, empty or whitespace-only description adds no line, so such rows show only
            // the name.
            if (desc != null && !desc.trim().isEmpty()) {
                TextView descText = factory.caption(playlist.description);
                descText.setMaxLines(1);
                descText.setEllipsize(TextUtils.TruncateAt.END);
                textColumn.addView(descText);
            }
            row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1f));

            // Manageable rows (user playlists) get a delete button with code 1; others get a plain
            // chevron. Both kinds get the row click with code 2 below.
            if (manageable) {
                ImageView deleteBtn = factory.iconButton(R.drawable.ic_trash, R.color.text_muted, R.string.delete, new PlaylistClickListener(this, playlist, 1));
                row.addView(deleteBtn);
            } else {
                ImageView arrow = factory.tintedIcon(R.drawable.ic_chevron_right, R.color.text_muted, R.dimen.icon_sm);
                row.addView(arrow);
            }
            UiBuilder.makeClickable(row, new PlaylistClickListener(this, playlist, 2));
            parent.addView(row);
        }
    }

    /**
     * Builds a change-detection key for a playlist list: null or empty gives "EMPTY", null entries
     * are skipped, and each playlist adds id, name, description, coverUrl and type joined by '|'
     * and ending in a newline. For id 7, name "Road", null description, empty cover and type
     * "IMPORTED" the line is "7|Road|null||IMPORTED\n", since StringBuilder appends null as
     * "null".
     */
    public static String serializePlaylists(List<PlaylistEntity> items) {
        if (items == null || items.isEmpty()) {
            return "EMPTY";
        }
        StringBuilder sb = new StringBuilder();
        for (PlaylistEntity p : items) {
            // Skipping nulls means a list holding only nulls yields an empty string rather than
            // "EMPTY".
            if (p == null) continue;
            sb.append(p.id).append('|')
                    .append(p.name).append('|')
                    .append(p.description).append('|')
                    .append(p.coverUrl).append('|')
                    .append(p.type).append('\n');
        }
        return sb.toString();
    }

    /**
     * Writes the counters and lists into the views; it rebuilds the cover or playlist rows only
     * when their URL or serialized key differs from the last applied value.
     */
    public final void updateUi() {
        int totalPlaylists = userPlaylists.size();
        // The summary counts both kinds of playlists; 3 user plus 2 collected gives 5.
        int allPlaylists = totalPlaylists + collectedPlaylists.size();

        summaryText.setText(factory.context.getString(R.string.mine_stats_format,
                trackCount,
                allPlaylists,
                recentCount));

        // Each nav subtitle shows a formatted count only when the counter is positive; 0 falls
        // back to the item's default subtitle, for example mine_local_sub.
        localSub.setText(localCount > 0
                ? factory.context.getString(R.string.mine_count_tracks, localCount)
                : factory.context.getString(R.string.mine_local_sub));

        offlineSub.setText(offlineCount > 0
                ? factory.context.getString(R.string.mine_count_items, offlineCount)
                : factory.context.getString(R.string.mine_offline_sub));

        recentSub.setText(recentCount > 0
                ? factory.context.getString(R.string.mine_count_tracks, recentCount)
                : factory.context.getString(R.string.mine_recent_sub));

        // The favorites subtitle shows trackCount, the same counter as the summary.
        favSub.setText(factory.context.getString(R.string.playlist_track_count, trackCount));

        // fav cover from first track
        String nextCoverUrl = favoriteTracks.isEmpty()
                || favoriteTracks.get(0).coverUrl.isEmpty()
                ? "" : favoriteTracks.get(0).coverUrl;
        // Skipping the rebuild when the URL is unchanged avoids reloading the same image on every
        // refresh.
        if (!nextCoverUrl.equals(favCoverUrl)) {
            favCoverUrl = nextCoverUrl;
            favCoverHolder.removeAllViews();
            int size = factory.dimension(R.dimen.mine_fav_cover_size);
            if (!nextCoverUrl.isEmpty()) {
                ImageView coverImage = new ImageView(factory.context);
                ImageLoader.loadRounded(coverImage, nextCoverUrl, factory.dimension(R.dimen.radius_cover));
                favCoverHolder.addView(coverImage, new FrameLayout.LayoutParams(size, size));
            } else {
                ImageView heartIcon = factory.tintedIcon(R.drawable.ic_heart_filled, R.color.heart_active, R.dimen.icon_lg);
                // The heart keeps its own icon size and is centered (gravity 17) inside the larger
                // cover frame.
                favCoverHolder.addView(heartIcon, new FrameLayout.LayoutParams(factory.dimension(R.dimen.icon_lg), factory.dimension(R.dimen.icon_lg), 17));
            }
        }

        // Only user playlists are counted in this header; collected ones have their own section.
        playlistHeader.setText(factory.context.getString(R.string.mine_user_playlists) + " (" + userPlaylists.size() + ")");

        String userKey = serializePlaylists(userPlaylists);
        // Rows are rebuilt only when the key changed, so repeated refreshes with identical data
        // leave the existing rows in place.
        if (!userKey.equals(userPlaylistsKey)) {
            userPlaylistsKey = userKey;
            renderPlaylists(userPlaylistList, userPlaylists, true);
        }

        // Hiding the section clears the key, so a later non-empty list differs from it and is
        // rendered even if it matches what was shown before.
        if (collectedPlaylists.isEmpty()) {
            collectedContainer.setVisibility(8);
            collectedPlaylistsKey = "";
        } else {
            collectedContainer.setVisibility(0);
            String collectedKey = serializePlaylists(collectedPlaylists);
            if (!collectedKey.equals(collectedPlaylistsKey)) {
                collectedPlaylistsKey = collectedKey;
                renderPlaylists(collectedList, collectedPlaylists, false);
            }
        }
    }

    /**
     * Starts a background refresh; if there is no app instance or no playback repository, it
     * returns and the page keeps its current values.
     */
    public final void loadData() {
        App app = App.instance;
        MusicRepository playbackController = (app != null) ? app.playbackController : null;
        // The download manager may be null here; only a missing repository stops the load.
        DownloadManager dlManager = (app != null) ? app.downloader : null;
        if (playbackController == null) {
            return;
        }
        // Passes this page, the repository, the possibly null download manager, the app and the
        // value 8 to a task on the shared IO executor, so loadData() returns at once on the
        // calling thread.
        AppExecutors.ioExecutor.execute(new androidx.media3.exoplayer.source.h_2(this, playbackController, dlManager, app, 8));
    }
}
