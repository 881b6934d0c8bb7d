/*
 * Builds a bottom-sheet menu for one track: a header with cover, title and an artist/duration
 * line, followed by one tappable row per action. Each row's action is a task object created before
 * the sheet exists, so all of them share a one-element Dialog array that is filled only after the
 * sheet is created. Rows for the artist, the album and a caller-supplied removal appear only when
 * their data is present.
 */
package app.discover;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveria.R;
import com.zalveria.source.MusicModels;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.ui.BottomSheets;
import app.ui.ImageLoader;
import app.ui.UiBuilder;

/**
 * 歌曲操作菜单：展示播放下一首、加入队列、添加到歌单、下载、
 * 查看歌手/专辑等操作抽屉。
 */
public final class TrackMenu {

    /** 添加菜单项的通用工具方法 */
    public static void addMenuRow(UiBuilder uiFactory, LinearLayout root,
                                   int iconRes, String text, Runnable action) {
        // Each row is at least one row height tall, with an accent-tinted icon and a single-line
        // label that takes the remaining width and ends in an ellipsis when too long.
        LinearLayout menuItem = uiFactory.horizontalRow();
        menuItem.setMinimumHeight(uiFactory.dimension(R.dimen.row_height));
        uiFactory.setPaddingRes(menuItem, R.dimen.space_sm, R.dimen.space_sm);
        menuItem.setBackground(uiFactory.rippleBackground(uiFactory.roundedBackground(R.color.transparent, R.dimen.radius_cover)));
        ImageView icon = uiFactory.tintedIcon(iconRes, R.color.accent, R.dimen.icon_md);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(uiFactory.dimension(R.dimen.icon_md), uiFactory.dimension(R.dimen.icon_md));
        iconLp.rightMargin = uiFactory.dimension(R.dimen.space_14);
        menuItem.addView(icon, iconLp);
        TextView label = uiFactory.styledText(text, R.dimen.text_subtitle, R.color.text_primary);
        label.setTypeface(null, android.graphics.Typeface.NORMAL);
        label.setMaxLines(1);
        label.setEllipsize(android.text.TextUtils.TruncateAt.END);
        menuItem.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        UiBuilder.makeClickable(menuItem, action);
        root.addView(menuItem);
    }

    /** 关闭数组中持有的对话框（若正在显示） */
    public static void dismissDialog(android.app.Dialog[] dlgRef) {
        // A null slot, as before the sheet is assigned, or a sheet that is no longer showing, is
        // left alone.
        if (dlgRef[0] != null && dlgRef[0].isShowing()) dlgRef[0].dismiss();
    }

    /**
     * 展示歌曲操作菜单。
     * @param host 宿主 Activity，供查看歌手/专辑操作使用
     */
    public static void showTrackMenu(UiBuilder uiFactory, HostActivity host, MusicModels.CanonicalTrack track, String removeLabel, Runnable removeAction) {
        // A null factory or track shows nothing.
        if (uiFactory == null || track == null) return;
        LinearLayout root = uiFactory.verticalColumn();

        // 顶部：封面 + 歌名 + 歌手 · 时长
        LinearLayout header = uiFactory.horizontalRow();
        header.setPadding(0, 0, 0, uiFactory.dimension(R.dimen.space_12));
        ImageView cover = new ImageView(uiFactory.context);
        int coverSize = uiFactory.dimension(R.dimen.track_cover_sm);
        ImageLoader.loadRounded(cover, track.coverUrl, uiFactory.dimension(R.dimen.radius_cover));
        LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(coverSize, coverSize);
        coverLp.rightMargin = uiFactory.dimension(R.dimen.space_12);
        header.addView(cover, coverLp);
        LinearLayout info = uiFactory.verticalColumn();
        // A null or blank title falls back to the unknown-title string.
        TextView title = uiFactory.title(track.title == null || track.title.trim().isEmpty() ? uiFactory.context.getString(R.string.player_title_unknown) : track.title);
        title.setMaxLines(1);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        info.addView(title);
        String sub = UiHelpers.artistAlbumLine(track);
        // The duration is added only when positive; e.g. line "A" with duration text "D" gives "A
        // · D", and an empty line gives just "D".
        if (track.durationMs > 0) {
            String dur = UiHelpers.formatDuration(track.durationMs);
            sub = sub.isEmpty() ? dur : sub + " · " + dur;
        }
        TextView subtitle = uiFactory.caption(sub);
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        info.addView(subtitle);
        header.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        root.addView(uiFactory.hairline());

        // 持有 dialog 引用供操作后回调 dismiss
        final android.app.Dialog[] dlgRef = {null};

        // 播放下一首
        Context ctx = uiFactory.context;
        // The QueueActionTask code picks the queue action: 0 here, 1 for adding to the queue, 3
        // for download, and the three-argument form for adding to a playlist.
        addMenuRow(uiFactory, root, R.drawable.ic_play, ctx.getString(R.string.play_next),
                new QueueActionTask(dlgRef, track, uiFactory, 0));

        // 加入播放队列
        addMenuRow(uiFactory, root, R.drawable.ic_queue, ctx.getString(R.string.add_to_queue),
                new QueueActionTask(dlgRef, track, uiFactory, 1));

        // 添加到歌单
        addMenuRow(uiFactory, root, R.drawable.ic_playlist_add, ctx.getString(R.string.add_to_playlist),
                new QueueActionTask(track, uiFactory, dlgRef));

        // 下载
        addMenuRow(uiFactory, root,
                track.offline ? R.drawable.ic_check_circle : R.drawable.ic_download,
                track.offline ? ctx.getString(R.string.download_completed) : ctx.getString(R.string.mine_offline),
                new QueueActionTask(dlgRef, track, uiFactory, 3));

        // 查看歌手（有歌手名才显示）
        if (track.artist != null && !track.artist.trim().isEmpty()) {
            addMenuRow(uiFactory, root, R.drawable.ic_artist, ctx.getString(R.string.view_artist) + " · " + track.artist,
                    new TrackActionTask(dlgRef, uiFactory, host, track, 0));
        }
        // 查看专辑（有专辑名才显示）
        if (track.album != null && !track.album.trim().isEmpty()) {
            addMenuRow(uiFactory, root, R.drawable.ic_album, ctx.getString(R.string.view_album) + " · " + track.album,
                    new TrackActionTask(dlgRef, uiFactory, host, track, 1));
        }
        // 自定义操作（如删除）
        if (removeLabel != null && !removeLabel.isEmpty() && removeAction != null) {
            addMenuRow(uiFactory, root, R.drawable.ic_trash, removeLabel, new ActionRunnable(dlgRef, removeAction, 5));
        }

        // Assigned last so that all rows are in place; the sheet gets a null title.
        dlgRef[0] = BottomSheets.createSheet(uiFactory, null, root);
    }
}
