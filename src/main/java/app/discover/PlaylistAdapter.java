/*
 * Binds Discover playlist summaries to card views owned by a DiscoverPage. onCreateViewHolder
 * makes a vertical column as wide as the cover. On every bind, onBindViewHolder clears that column
 * and rebuilds the rounded cover, an optional play-count pill and a title of up to two lines. Each
 * card is then made clickable with ActionRunnable action 2, which opens the playlist's detail
 * page. The list passed in is kept and read directly, so it must not be null.
 */
package app.discover;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.action.UiHelpers;
import app.ui.ImageLoader;
import app.ui.UiBuilder;

import com.zalveria.R;
import com.zalveria.source.MusicModels;

import java.util.List;

public final class PlaylistAdapter extends RecyclerView.Adapter {
    public final DiscoverPage owner;
    /**
     * Read on every count and bind. Changes to it appear only after the adapter is notified, as
     * RecyclerView requires.
     */
    public final List playlists;

    public PlaylistAdapter(DiscoverPage discoverPage, List list) {
        this.owner = discoverPage;
        this.playlists = list;
    }

    @Override
    public final int getItemCount() {
        return this.playlists.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerView.ViewHolder viewHolder = (DiscoverPage.ViewHolder) holder;
        MusicModels.PlaylistSummary playlistSummary = (MusicModels.PlaylistSummary) this.playlists.get(position);
        ViewGroup root = (LinearLayout) viewHolder.itemView;
        // Holders are reused, so the previous playlist's views are removed before the card is
        // rebuilt.
        root.removeAllViews();
        DiscoverPage discoverPage = this.owner;
        // One size, n, is used for the cover's width and height. It is also the card width set in
        // onCreateViewHolder.
        int n = discoverPage.ui.dimension(R.dimen.playlist_cover_md);
        UiBuilder ui;
        ViewGroup frameLayout = new FrameLayout((ui = discoverPage.ui).context);
        ImageView imageView = new ImageView(ui.context);
        ImageLoader.loadRounded(imageView, playlistSummary.coverUrl, ui.dimension(R.dimen.radius_cover));
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(n, n));
        // When the formatted count is empty, no pill is added and the cover stands alone.
        String string = UiHelpers.formatPlayCount(playlistSummary.playCount);
        if (!string.isEmpty()) {
            LinearLayout linearLayout2 = ui.horizontalRow();
            linearLayout2.setBackground(ui.roundedBackground(R.color.pill_scrim_soft, R.dimen.radius_pill));
            ui.setPaddingRes(linearLayout2, R.dimen.space_6, R.dimen.space_xxs);
            ImageView playIcon = ui.tintedIcon(R.drawable.ic_play, R.color.player_text, R.dimen.icon_xs);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ui.dimension(R.dimen.icon_xs),
                    ui.dimension(R.dimen.icon_xs));
            layoutParams.rightMargin = ui.dimension(R.dimen.space_xxs);
            linearLayout2.addView(playIcon, layoutParams);
            TextView countView = ui.styledText(string, R.dimen.text_tag, R.color.player_text);
            // Style 1 is Typeface.BOLD.
            countView.setTypeface(null, 1);
            countView.setMaxLines(1);
            linearLayout2.addView(countView);
            // The pill wraps its content in both directions and is inset from the cover's edge by
            // space_6 on every side.
            ViewGroup.MarginLayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, -2, 8388661);
            int n2 = ui.dimension(R.dimen.space_6);
            layoutParams2.setMargins(n2, n2, n2, n2);
            frameLayout.addView(linearLayout2, layoutParams2);
        }
        // The cover is square at playlist_cover_md, which matches the card width set in onCreateViewHolder.
        root.addView(frameLayout, new LinearLayout.LayoutParams(n, n));
        TextView titleView = ui.styledText(playlistSummary.title, R.dimen.text_caption, R.color.text_primary);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // -1 is MATCH_PARENT, so the title spans the card. Long titles stop after two lines with
        // an ellipsis.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = ui.dimension(R.dimen.space_6);
        root.addView(titleView, titleParams);
        // A tap anywhere on the card runs action 2, which opens the detail page only when the page
        // has a host.
        UiBuilder.makeClickable(root, new ActionRunnable(this, playlistSummary, 2));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DiscoverPage discoverPage = this.owner;
        LinearLayout layout = discoverPage.ui.verticalColumn();
        UiBuilder ui = discoverPage.ui;
        layout.setBackground(ui.rippleBackground(ui.roundedBackground(R.color.transparent, R.dimen.radius_cover)));
        int n2 = ui.dimension(R.dimen.playlist_cover_md);
        // The width equals the cover size and the height wraps the cover and title. The right
        // margin separates neighbouring cards.
        ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(n2, -2);
        params.rightMargin = ui.dimension(R.dimen.space_12);
        layout.setLayoutParams(params);
        return new DiscoverPage.ViewHolder(layout);
    }
}
