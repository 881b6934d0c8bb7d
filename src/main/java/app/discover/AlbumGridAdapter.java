/*
 * Supplies album cards for a collection section, reading albums and the UI builder from the
 * DetailPage reached through the TrackAdapter. getItemCount returns the album count,
 * onCreateViewHolder builds an empty fixed-width column wrapped in EmptyHolder, and
 * onBindViewHolder fills that column for one position. Each
 * bind rebuilds the card's content from scratch, so any holder can show any album.
 */
package app.discover;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalveria.R;
import com.zalveria.source.MusicModels;

import app.ui.ImageLoader;
import app.ui.UiBuilder;

public final class AlbumGridAdapter extends RecyclerView.Adapter<DetailPage.EmptyHolder> {
    public final DetailPage.TrackAdapter adapter;

    public AlbumGridAdapter(DetailPage.TrackAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final int getItemCount() {
        return this.adapter.section.albums.size();
    }

    @Override
    public final void onBindViewHolder(DetailPage.EmptyHolder emptyHolder, int position) {
        DetailPage.TrackAdapter trackAdapter = this.adapter;
        MusicModels.AlbumSummary album = trackAdapter.section.albums.get(position);
        LinearLayout card = (LinearLayout) emptyHolder.itemView;
        // Holders are reused, so the previous album's cover, title and date are removed before the
        // new views are added.
        card.removeAllViews();
        DetailPage collectionSection = trackAdapter.section;
        int size = collectionSection.uiFactory.dimension(R.dimen.playlist_cover_md);
        UiBuilder uiBuilder = collectionSection.uiFactory;
        ImageView cover = new ImageView(uiBuilder.context);
        ImageLoader.loadRounded(cover, album.coverUrl, collectionSection.uiFactory.dimension(R.dimen.radius_cover));
        card.addView(cover, new LinearLayout.LayoutParams(size, size));
        UiBuilder ui = collectionSection.uiFactory;
        TextView titleView = ui.styledText(album.title, R.dimen.text_caption, R.color.text_primary);
        // Style 1 is Typeface.BOLD; titles wrap to at most two lines and then ellipsize.
        titleView.setTypeface(null, 1);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the title spans the card width and wraps
        // its height.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = collectionSection.uiFactory.dimension(R.dimen.space_6);
        card.addView(titleView, titleParams);
        // The release-date caption is added only when the date is non-empty; releaseDate must not
        // be null.
        if (!album.releaseDate.isEmpty()) {
            card.addView(collectionSection.uiFactory.caption(album.releaseDate));
        }
        // The click handler is built from this adapter and the album and attached to the whole
        // card.
        androidx.media3.common.f onClick = new androidx.media3.common.f(this, album, 24);
        UiBuilder.makeClickable(card, onClick);
    }

    @Override
    public final DetailPage.EmptyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DetailPage.TrackAdapter trackAdapter = this.adapter;
        DetailPage collectionSection = trackAdapter.section;
        LinearLayout column = collectionSection.uiFactory.verticalColumn();
        DetailPage section = trackAdapter.section;
        int size = section.uiFactory.dimension(R.dimen.playlist_cover_md);
        // The card is as wide as the cover, so the title wraps beneath it. Height wraps content,
        // and the right margin spaces neighbouring cards by space_12.
        ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(size, -2);
        layoutParams.rightMargin = section.uiFactory.dimension(R.dimen.space_12);
        column.setLayoutParams(layoutParams);
        return new DetailPage.EmptyHolder(column);
    }
}
