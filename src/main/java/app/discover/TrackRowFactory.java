/*
 * Builds track-row view trees once and rebinds them per track, so a list can reuse the same rows.
 * createTrackRow returns a TrackRowViews holder whose index is null when showIndex is false and
 * whose favoriteButton is null when compact is true. bindTrackRow must get a holder from that
 * method, and it null-checks those two fields. Binding switches between the selection icon and the
 * index, and highlights the row whose canonical id matches the resolved track. It also rebuilds
 * the badges through addBadge, picks a subtitle fallback, and wires the favorite, more and row
 * clicks. setFavoriteIcon serves both the first bind and every later favorite tap.
 */
package app.discover;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.source.MusicModels;

import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.playback.MusicRepository;
import app.playback.ResolveResult;
import app.ui.ImageLoader;
import app.ui.LoadingBarsView;
import app.ui.UiBuilder;

/**
 * Builds and binds track rows: index or selection icon, cover, title with the
 * playing indicator, badges, subtitle, favorite button and overflow button.
 */
public final class TrackRowFactory {

    /** Views of one track row. */
    public static final class TrackRowViews {
        public final LinearLayout root;
        /**
         * Null when the row was built with showIndex false.
         */
        public final TextView index;
        public final ImageView selectIcon;
        public final ImageView cover;
        /**
         * Hidden at build; bindTrackRow shows it only on the row of the resolved track.
         */
        public final LoadingBarsView playingIndicator;
        public final TextView title;
        public final LinearLayout badges;
        public final TextView subtitle;
        /**
         * Null when the row was built compact.
         */
        public final ImageView favoriteButton;
        public final ImageView moreButton;

        public TrackRowViews(LinearLayout root, TextView index, ImageView selectIcon,
                ImageView cover, LoadingBarsView playingIndicator, TextView title,
                LinearLayout badges, TextView subtitle, ImageView favoriteButton,
                ImageView moreButton) {
            this.root = root;
            this.index = index;
            this.selectIcon = selectIcon;
            this.cover = cover;
            this.playingIndicator = playingIndicator;
            this.title = title;
            this.badges = badges;
            this.subtitle = subtitle;
            this.favoriteButton = favoriteButton;
            this.moreButton = moreButton;
        }
    }

    /** Builds (but does not bind) one track-row container. */
    public static TrackRowViews createTrackRow(UiBuilder ui, boolean showIndex,
            boolean compact) {
        // Children are added left to right in a fixed order: select icon, optional index, cover,
        // text column, optional favorite, more button.
        LinearLayout row = ui.horizontalRow();
        // Compact rows get the smaller minimum height and the narrower horizontal padding;
        // vertical padding is space_6 either way.
        row.setMinimumHeight(ui.dimension(compact ? R.dimen.row_height_compact
                : R.dimen.row_height));
        ui.setPaddingRes(row, compact ? R.dimen.space_12 : R.dimen.space_md,
                R.dimen.space_6);
        row.setBackground(ui.rippleBackground(ui.roundedBackground(
                R.color.transparent, R.dimen.radius_xs)));

        ImageView selectIcon = ui.tintedIcon(R.drawable.ic_check_circle,
                R.color.accent, R.dimen.icon_md);
        LinearLayout.LayoutParams selectParams = new LinearLayout.LayoutParams(
                ui.dimension(R.dimen.icon_md), ui.dimension(R.dimen.icon_md));
        selectParams.rightMargin = ui.dimension(R.dimen.space_sm);
        // Hidden until bindTrackRow runs in selection mode, so a freshly built row shows no
        // selection state.
        selectIcon.setVisibility(View.GONE);
        row.addView(selectIcon, selectParams);

        // Left null when showIndex is false; bindTrackRow checks for null before touching it.
        TextView index = null;
        if (showIndex) {
            // Empty text at build; bindTrackRow writes the one-based position.
            index = ui.styledText("", R.dimen.text_subtitle, R.color.text_muted);
            index.setTypeface(null, Typeface.BOLD);
            index.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams indexParams = new LinearLayout.LayoutParams(
                    ui.dimension(R.dimen.icon_badge), ViewGroup.LayoutParams.WRAP_CONTENT);
            indexParams.rightMargin = ui.dimension(R.dimen.space_xs);
            row.addView(index, indexParams);
        }

        Context context = ui.context;
        ImageView cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int size = ui.dimension(R.dimen.track_cover_sm);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(
                size, size);
        coverParams.rightMargin = ui.dimension(R.dimen.space_12);
        row.addView(cover, coverParams);

        LinearLayout textCol = ui.verticalColumn();
        LinearLayout titleLine = ui.horizontalRow();
        LoadingBarsView playingIndicator = new LoadingBarsView(context);
        playingIndicator.setBarColor(ui.color(R.color.accent));
        LinearLayout.LayoutParams indParams = new LinearLayout.LayoutParams(
                ui.dimension(R.dimen.icon_sm), ui.dimension(R.dimen.icon_sm));
        indParams.rightMargin = ui.dimension(R.dimen.space_6);
        playingIndicator.setVisibility(View.GONE);
        titleLine.addView(playingIndicator, indParams);
        TextView title = ui.styledText("", R.dimen.text_track_title, R.color.text_primary);
        title.setSingleLine(true);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the title take whatever the indicator leaves, ellipsized at
        // the end.
        titleLine.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textCol.addView(titleLine, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout subtitleLine = ui.horizontalRow();
        LinearLayout.LayoutParams subLineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLineParams.topMargin = ui.dimension(R.dimen.space_xxs);
        LinearLayout badges = ui.horizontalRow();
        // Badges wrap their content and sit before the subtitle, which gets the remaining width
        // through weight 1.
        subtitleLine.addView(badges, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView subtitle = ui.styledText("", R.dimen.text_caption, R.color.text_secondary);
        subtitle.setSingleLine(true);
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitleLine.addView(subtitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textCol.addView(subtitleLine, subLineParams);
        // The text column takes all width left between the cover and the fixed-size buttons, so
        // long titles shrink instead of pushing the buttons off the row.
        row.addView(textCol, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Compact rows have no favorite button, and the field stays null.
        ImageView favoriteButton = null;
        if (!compact) {
            favoriteButton = new ImageView(context);
            favoriteButton.setScaleType(ImageView.ScaleType.CENTER);
            favoriteButton.setImageResource(R.drawable.ic_heart);
            favoriteButton.setColorFilter(ui.color(R.color.text_muted));
            // Square touch target of touch_min on each side; the heart icon is centered, not
            // scaled.
            int target = ui.dimension(R.dimen.touch_min);
            favoriteButton.setBackground(ui.circleRipple(null));
            favoriteButton.setContentDescription(context.getString(R.string.player_favorite));
            row.addView(favoriteButton, new LinearLayout.LayoutParams(target, target));
        }

        ImageView moreButton = new ImageView(context);
        moreButton.setScaleType(ImageView.ScaleType.CENTER);
        moreButton.setImageResource(R.drawable.ic_more_vert);
        moreButton.setColorFilter(ui.color(R.color.text_muted));
        // Compact rows use the smaller icon_badge square for the more button instead of touch_min.
        int moreTarget = ui.dimension(compact ? R.dimen.icon_badge : R.dimen.touch_min);
        moreButton.setBackground(ui.circleRipple(null));
        moreButton.setContentDescription(context.getString(R.string.more_actions));
        row.addView(moreButton, new LinearLayout.LayoutParams(moreTarget, moreTarget));

        return new TrackRowViews(row, index, selectIcon, cover, playingIndicator, title,
                badges, subtitle, favoriteButton, moreButton);
    }

    /** Binds a track into a row built by {@link #createTrackRow}. */
    public static void bindTrackRow(UiBuilder ui, TrackRowViews views,
            MusicModels.CanonicalTrack track, int index, ResolveResult resolved,
            boolean selectionMode, boolean selected, Runnable rowClick,
            Runnable longClick, Runnable moreClick) {
        // With a null holder or track the row keeps whatever it showed before.
        if (views == null || track == null) {
            return;
        }
        int muted = R.color.text_muted;
        TextView indexView = views.index;
        ImageView selectIcon = views.selectIcon;
        // Selection mode hides the index and shows a check circle in accent when selected, or an
        // add icon in muted otherwise.
        if (selectionMode) {
            selectIcon.setVisibility(View.VISIBLE);
            selectIcon.setImageResource(selected ? R.drawable.ic_check_circle
                    : R.drawable.ic_add);
            selectIcon.setColorFilter(ui.color(selected ? R.color.accent : muted));
            if (indexView != null) {
                indexView.setVisibility(View.GONE);
            }
        } else {
            selectIcon.setVisibility(View.GONE);
            if (indexView != null) {
                indexView.setVisibility(View.VISIBLE);
                // Index is zero-based: index 0 shows "1", and index 2 shows "3" in accent, while
                // index 3 shows "4" in muted.
                indexView.setText(String.valueOf(index + 1));
                indexView.setTextColor(ui.color(index < 3 ? R.color.accent : muted));
            }
        }

        ImageView cover = views.cover;
        if (cover != null) {
            ImageLoader.loadRounded(cover, track.coverUrl, ui.dimension(R.dimen.radius_cover));
        }

        // The current track is matched by canonicalId equality, not by object identity; a null
        // resolved result or resolved track means no row is current.
        boolean current = resolved != null && resolved.track != null
                && track.canonicalId.equals(resolved.track.canonicalId);
        // An empty title is replaced by the unknown-title string; track.title is dereferenced, so
        // it must not be null.
        String title = track.title.isEmpty()
                ? ui.context.getString(R.string.player_title_unknown)
                : track.title;
        TextView titleView = views.title;
        titleView.setText(title);
        titleView.setTextColor(ui.color(current ? R.color.accent : R.color.text_primary));
        titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        LoadingBarsView playingIndicator = views.playingIndicator;
        // Only the current row shows the indicator, and its active state follows resolved.shuffle.
        // Other rows are reset to hidden and inactive, so a reused row does not keep the state
        // from its previous track.
        if (current) {
            playingIndicator.setVisibility(View.VISIBLE);
            playingIndicator.setActive(resolved.shuffle);
        } else {
            playingIndicator.setVisibility(View.GONE);
            playingIndicator.setActive(false);
        }

        LinearLayout badges = views.badges;
        // Cleared on every bind because rows are reused; without this, badges from earlier tracks
        // would pile up.
        badges.removeAllViews();
        Context c = ui.context;
        // Local-only takes precedence, so a row shows at most one of the local and offline badges.
        if (track.isLocalOnly()) {
            addBadge(ui, badges, c.getString(R.string.badge_local), R.color.success, R.color.success);
        } else if (track.offline) {
            addBadge(ui, badges, c.getString(R.string.badge_offline), R.color.success, R.color.success);
        }
        String quality = UiHelpers.qualityBadge(track);
        if (!quality.isEmpty()) {
            addBadge(ui, badges, quality, R.color.accent, R.color.badge_outline);
        }
        // Zero means no version badge; a null tag, ORIGINAL and any tag without a case leave it at
        // zero.
        int versionLabel = 0;
        if (track.versionTag != null && track.versionTag != MusicModels.VersionTag.ORIGINAL) {
            switch (track.versionTag) {
                case REMIX: versionLabel = R.string.version_tag_remix; break;
                case INSTRUMENTAL: versionLabel = R.string.version_tag_instrumental; break;
                case ACOUSTIC: versionLabel = R.string.version_tag_acoustic; break;
                case COVER: versionLabel = R.string.version_tag_cover; break;
                case LIVE: versionLabel = R.string.version_tag_live; break;
                case DJ: versionLabel = R.string.version_tag_dj; break;
                default: versionLabel = 0; break;
            }
        }
        if (versionLabel != 0) {
            addBadge(ui, badges, c.getString(versionLabel), R.color.secondary, R.color.badge_outline);
        }
        // With no badges the container is hidden and loses its right padding, so the subtitle
        // starts flush.
        boolean hasBadges = badges.getChildCount() > 0;
        badges.setVisibility(hasBadges ? View.VISIBLE : View.GONE);
        badges.setPadding(0, 0, hasBadges ? ui.dimension(R.dimen.space_xxs) : 0, 0);

        String unknownArtist = c.getString(R.string.track_artist_unknown);
        String artistAlbum = UiHelpers.artistAlbumLine(track);
        // Fallback order: artist/album line, then formatted duration when durationMs > 0, then the
        // unknown-artist string. For example, an empty artist line with durationMs 0 shows the
        // unknown-artist text.
        String subtitle = artistAlbum.isEmpty()
                ? (track.durationMs > 0 ? UiHelpers.formatDuration(track.durationMs)
                : (unknownArtist == null ? "" : unknownArtist)) : artistAlbum;
        views.subtitle.setText(subtitle);

        ImageView fav = views.favoriteButton;
        if (fav != null) {
            if (selectionMode) {
                fav.setVisibility(View.GONE);
            } else {
                fav.setVisibility(View.VISIBLE);
                // A one-element array holds the favorite flag; FlagImageUpdateTask stores the new
                // state in it after each toggle.
                final boolean[] isFav = {track.favorite};
                setFavoriteIcon(ui, fav, isFav[0]);
                // The toggle runs on io (MenuActionTask 2); the flag and icon change after it returns.
                UiBuilder.makeClickable(fav, () -> {
                    MusicRepository repo = App.instance != null ? App.instance.playbackController : null;
                    if (repo != null) AppExecutors.ioExecutor.execute(new MenuActionTask(repo, track, isFav, ui, views, null));
                });
            }
        }
        ImageView more = views.moreButton;
        // Selection mode hides the more button. Its click handler is not cleared, only the view is
        // hidden.
        if (selectionMode) {
            more.setVisibility(View.GONE);
        } else {
            more.setVisibility(View.VISIBLE);
            UiBuilder.makeClickable(more, moreClick);
        }
        // The row click is wired in both modes; rowClick itself decides what a tap means during
        // selection. A long press runs longClick when one is given.
        UiBuilder.makeClickable(views.root, rowClick);
        views.root.setOnLongClickListener(longClick == null ? null : v -> { longClick.run(); return true; });
    }

    /** Divider between track rows, inset by {@code space_72}. */
    public static View createDivider(UiBuilder ui) {
        return ui.divider(R.dimen.space_72);
    }

    public static void addBadge(UiBuilder ui, LinearLayout parent, String text,
            int textColor, int strokeColor) {
        TextView badge = ui.styledText(text, R.dimen.text_tag, textColor);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setSingleLine(true);
        badge.setMaxLines(1);
        int horizontal = ui.dimension(R.dimen.space_xs);
        // Vertical padding is at least one pixel even if hairline_height resolves to zero.
        int vertical = Math.max(1, ui.dimension(R.dimen.hairline_height));
        badge.setPadding(horizontal, vertical, horizontal, vertical);
        badge.setBackground(ui.strokedBackground(
                R.color.transparent, strokeColor, R.dimen.radius_xs));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Badges are appended in call order, each followed by a space_xs gap.
        params.rightMargin = ui.dimension(R.dimen.space_xs);
        parent.addView(badge, params);
    }

    public static void setFavoriteIcon(UiBuilder ui, ImageView favoriteButton,
            boolean favorite) {
        // Favorite shows the filled heart tinted heart_active; otherwise the outline heart in
        // muted.
        favoriteButton.setImageResource(favorite ? R.drawable.ic_heart_filled
                : R.drawable.ic_heart);
        favoriteButton.setColorFilter(ui.color(favorite
                ? R.color.heart_active : R.color.text_muted));
    }
}
