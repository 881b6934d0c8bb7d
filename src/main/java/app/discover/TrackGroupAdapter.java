/*
 * Binds a list of track groups, each group itself a list of tracks, to cards on the Discover page.
 * Each bind clears the card and stacks one track row per track, with a divider between rows. Each
 * row gets the full queue and the track's position in it, and its menu action is ActionRunnable
 * action 3. The position arithmetic assumes every earlier group holds exactly three tracks.
 */
package app.discover;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zalveria.R;
import com.zalveria.source.MusicModels;

import java.util.List;

public final class TrackGroupAdapter extends RecyclerView.Adapter {
    public final List groups;
    /**
     * Used as the card width in onCreateViewHolder's layout params.
     */
    public final int columns;
    /**
     * The flat list of all tracks across groups. It is handed to each row's action together with
     * that track's index.
     */
    public final List queue;
    public final DiscoverPage owner;

    public TrackGroupAdapter(DiscoverPage discoverPage, int n, List list, List list2) {
        this.owner = discoverPage;
        this.columns = n;
        this.groups = list;
        this.queue = list2;
    }

    @Override
    public final int getItemCount() {
        return this.groups.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerView.ViewHolder viewHolder = (DiscoverPage.ViewHolder) holder;
        List list = (List) this.groups.get(position);
        ViewGroup root = (LinearLayout) viewHolder.itemView;
        root.removeAllViews();
        int row = 0;
        while (row < list.size()) {
            DiscoverPage discoverPage = this.owner;
            // A divider goes between rows only, never above the first row.
            if (row > 0) {
                root.addView(discoverPage.ui.divider(R.dimen.space_72));
            }
            MusicModels.CanonicalTrack canonicalTrack = (MusicModels.CanonicalTrack) list.get(row);
            // Each group holds three tracks; this is the track's index in the whole queue.
            int trackIndex = position * 3 + row;
            TrackRowFactory.TrackRowViews trackRowViews = TrackRowFactory.createTrackRow(discoverPage.ui, false, true);
            // The same index goes to the row and, together with the queue, to its click action.
            // The last argument opens the track menu through action 3.
            TrackRowFactory.bindTrackRow(discoverPage.ui, trackRowViews, canonicalTrack, trackIndex, discoverPage.playState, false, false,
                    new androidx.media3.common.util.b_2(this, this.queue, trackIndex, 3), null,
                    new ActionRunnable(this, canonicalTrack, 3));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            root.addView(trackRowViews.root, layoutParams);
            ++row;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DiscoverPage discoverPage = this.owner;
        LinearLayout layout = discoverPage.ui.cardColumn();
        // The card width comes from columns, and the height wraps the stacked rows.
        ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(this.columns, -2);
        params.rightMargin = discoverPage.ui.dimension(R.dimen.space_12);
        layout.setLayoutParams(params);
        return new DiscoverPage.ViewHolder(layout);
    }
}
