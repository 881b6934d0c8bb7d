/*
 * Builds the play-queue sheet and the RecyclerView adapter that lists its tracks. showQueueDialog
 * lays out a drag handle, a mode title, a chip and a trash icon, then a list with an empty-state
 * label below. It hands those views to a ViewUpdateTask that runs once at once, and to a
 * NowPlayingUiUpdater that is registered on the player for later changes. QueueAdapter keeps its
 * own copy of the queue, the current index and a highlight flag, and update() replaces them only
 * when a snapshot differs. bindPlayModeButton maps a play mode to a label and an icon.
 */
package app.player.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.analytics.n_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalveria.R;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import app.discover.ViewUpdateTask;
import app.playback.PlayMode;
import app.playback.PlaybackController;
import app.playback.ResolveResult;
import app.ui.BottomSheets;
import app.ui.LoadingBarsView;
import app.ui.ScreenUtils;
import app.ui.UiBuilder;

import java.util.ArrayList;
import java.util.List;

public final class QueueDialogs {

    public static void bindPlayModeButton(UiBuilder ui, TextView button, PlayMode mode) {
        // A null mode is shown as sequential.
        PlayMode safeMode = mode == null ? PlayMode.SEQUENTIAL : mode;
        int textRes;
        int iconRes;
        // Mapped by the mode's declaration order
        switch (safeMode.ordinal()) {
            case 1:
                textRes = R.string.player_mode_repeat_one;
                iconRes = R.drawable.ic_repeat_one;
                break;
            case 2:
                textRes = R.string.player_mode_shuffle;
                iconRes = R.drawable.ic_shuffle;
                break;
            case 3:
                textRes = R.string.player_mode_heart;
                iconRes = R.drawable.ic_heart_mode;
                break;
            // Ordinal 0 and any ordinal past 3 get the sequential text and the repeat icon.
            default:
                textRes = R.string.player_mode_sequential;
                iconRes = R.drawable.ic_repeat;
                break;
        }
        button.setText(textRes);
        ui.setLeadingIcon(button, iconRes, R.color.accent, R.dimen.icon_sm);
    }

    public static void showQueueDialog(UiBuilder ui, PlaybackController controller) {
        // The dialog has no title bar; BottomSheets.showSheet receives it below with the root
        // view.
        Dialog dialog = new Dialog(ui.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = ui.verticalColumn();

        LinearLayout topPanel = ui.verticalColumn();
        View handle = new View(ui.context);
        handle.setBackground(ui.roundedBackground(R.color.outline, R.dimen.radius_pill));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                ui.dimension(R.dimen.drag_handle_width),
                ui.dimension(R.dimen.drag_handle_height));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.topMargin = ui.dimension(R.dimen.space_sm);
        topPanel.addView(handle, handleParams);

        LinearLayout actionRow = ui.horizontalRow();
        ui.setPaddingRes(actionRow, R.dimen.space_md, R.dimen.space_12);
        // Starts empty and is handed to both update tasks below.
        TextView modeLabel = ui.title("");
        modeLabel.setMaxLines(1);
        modeLabel.setEllipsize(TextUtils.TruncateAt.END);
        actionRow.addView(modeLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Starts with empty text and selected; it is passed to both update tasks below.
        TextView clearButton = ui.chip("", true, new n_2(15, controller));
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clearParams.rightMargin = ui.dimension(R.dimen.space_xs);
        actionRow.addView(clearButton, clearParams);

        // The trash icon's task receives the dialog as well as the controller.
        ImageView clearIcon = ui.backIcon(
                R.drawable.ic_trash,
                R.string.player_queue_clear,
                new UiActionTask(controller, dialog, 2));
        actionRow.addView(clearIcon);
        topPanel.addView(actionRow);
        root.addView(topPanel);
        root.addView(ui.hairline());


        Context context = ui.context;

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setClipToPadding(false);
        ui.setPaddingRes(recyclerView, R.dimen.space_xs, R.dimen.space_xs);

        TextView emptyLabel = ui.captionRes(R.string.empty_title);
        emptyLabel.setGravity(Gravity.CENTER);
        ui.setPaddingRes(emptyLabel, R.dimen.space_md, R.dimen.space_xl);

        LinearLayout listContainer = ui.verticalColumn();
        // Zero height with weight 1 lets the list take the space the empty label leaves; the
        // container takes the remaining height of the root the same way.
        listContainer.addView(recyclerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        listContainer.addView(emptyLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(listContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        QueueAdapter queueAdapter = new QueueAdapter(ui, controller);
        recyclerView.setAdapter(queueAdapter);

        // Runs once right away, before the sheet is shown, so the title, list and empty state are
        // filled on first display.
        ViewUpdateTask viewUpdateTask = new ViewUpdateTask(
                controller,
                modeLabel,
                ui,
                clearButton,
                queueAdapter,
                recyclerView,
                emptyLabel,
                clearIcon,
                1);


        // Holds the same views but no controller; it is the object registered with the player for
        // later updates.
        NowPlayingUiUpdater uiUpdater = new NowPlayingUiUpdater(
                modeLabel,
                ui,
                clearButton,
                queueAdapter,
                recyclerView,
                emptyLabel,
                clearIcon
        );

        viewUpdateTask.run();

        if (controller != null) {
            // The cast requires any non-null controller passed here to be a MusicPlayerController;
            // any other PlaybackController throws ClassCastException.
            MusicPlayerController player = (MusicPlayerController) controller;
            player.addListener(uiUpdater);
            // The dismiss listener receives the same updater that was just added to the player.
            dialog.setOnDismissListener(new PlayerDismissListener(controller, uiUpdater, 0));
            ResolveResult currentState = player.snapshotState();
            // The scroll is posted only for an index above 2 and runs from the view's message
            // queue after this setup returns.
            if (currentState.index > 2) {
                recyclerView.post(new UiActionTask(recyclerView, currentState, 3));
            }
        }

        // The sheet height is the larger of twice the illustration size and 64% of the screen; for
        // example, a 2000-pixel screen gives 1280 unless the doubled illustration is taller.
        int screenHeight = ScreenUtils.getViewHeight(context, null);
        BottomSheets.showSheet(
                ui,
                dialog,
                root,
                listContainer,
                topPanel,
                Math.max(ui.dimension(R.dimen.illustration_size) * 2,
                        Math.round((float) screenHeight * 0.64f))
        );
    }

    /**
     * Adapter whose rows come only from the tracks list, which update() replaces as a whole.
     */
    public static final class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.TrackViewHolder> {

        public final UiBuilder ui;
        public final PlaybackController controller;
        /**
         * Raw list of MusicModels.CanonicalTrack; bind and update cast each element back.
         */
        public final java.util.ArrayList tracks = new java.util.ArrayList<>();

        /**
         * At -1 no row is marked current until the first update().
         */
        public int currentIndex = -1;
        /**
         * Copied from snapshot.shuffle; the current row's indicator is set active only while it is
         * true.
         */
        public boolean highlightActive;

        public QueueAdapter(UiBuilder ui, PlaybackController controller) {
            this.ui = ui;
            this.controller = controller;
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public QueueAdapter.TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = ui.horizontalRow();
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setMinimumHeight(ui.dimension(R.dimen.row_height));
            ui.setPaddingRes(row, R.dimen.space_12, R.dimen.space_xs);

            LoadingBarsView playingIndicator = new LoadingBarsView(ui.context);
            int dim = ui.dimension(R.dimen.icon_sm);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dim, dim);
            params.rightMargin = ui.dimension(R.dimen.space_sm);
            row.addView(playingIndicator, params);

            TextView indexLabel = ui.caption("");
            indexLabel.setMinWidth(ui.dimension(R.dimen.space_lg));
            indexLabel.setGravity(android.view.Gravity.CENTER);

            LinearLayout.LayoutParams indexParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            indexParams.rightMargin = ui.dimension(R.dimen.space_sm);
            row.addView(indexLabel, indexParams);

            ViewGroup textContainer = ui.verticalColumn();
            TextView titleLabel = ui.styledText("", R.dimen.text_body, R.color.text_primary);
            titleLabel.setSingleLine(true);
            titleLabel.setEllipsize(TextUtils.TruncateAt.END);
            textContainer.addView(titleLabel);

            TextView artistLabel = ui.styledText("", R.dimen.text_micro, R.color.text_secondary);
            artistLabel.setSingleLine(true);
            artistLabel.setEllipsize(TextUtils.TruncateAt.END);
            textContainer.addView(artistLabel);

            row.addView(textContainer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            ImageView removeButton = new ImageView(ui.context);
            removeButton.setImageResource(R.drawable.ic_close);
            removeButton.setColorFilter(ui.color(R.color.text_secondary));
            removeButton.setScaleType(ImageView.ScaleType.CENTER);

            int actionSize = ui.dimension(R.dimen.touch_min);
            removeButton.setBackground(ui.rippleBackground(ui.roundedBackground(R.color.transparent, R.dimen.radius_pill)));
            row.addView(removeButton, new LinearLayout.LayoutParams(actionSize, actionSize));


            return new TrackViewHolder(row, playingIndicator, indexLabel, titleLabel, artistLabel, removeButton);
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, int position) {
            // The current row shows the playing indicator in place of its number, an accent bold
            // title and a container background; other rows show a 1-based number, so position 0
            // shows "1".
            MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) tracks.get(position);
            boolean isCurrent = position == currentIndex;

            holder.playingIndicator.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            holder.playingIndicator.setActive(isCurrent && highlightActive);
            holder.indexLabel.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
            holder.indexLabel.setText(String.valueOf(position + 1));

            // An empty title or artist is replaced with the matching unknown string.
            String displayTitle = track.title.isEmpty()
                    ? ui.context.getString(R.string.player_title_unknown) : track.title;
            holder.titleLabel.setText(displayTitle);
            holder.titleLabel.setTextColor(ui.color(isCurrent
                    ? R.color.accent : R.color.text_primary));
            holder.titleLabel.setTypeface(null, isCurrent
                    ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);

            String displayArtist = track.artist.isEmpty()
                    ? ui.context.getString(R.string.player_artist_unknown) : track.artist;
            holder.artistLabel.setText(displayArtist);

            android.graphics.drawable.Drawable background = ui.roundedBackground(
                    isCurrent ? R.color.primary_container : R.color.transparent,
                    R.dimen.radius_chip);
            holder.root.setBackground(ui.rippleBackground(background));

            // Click tasks are rebuilt on every bind with this adapter and the holder: kind 0 is
            // attached to the whole row and kind 1 to the remove button.
            UiBuilder.makeClickable(holder.root, new QueueItemTask(
                    this,
                    holder,
                    0));
            QueueItemTask removeTask = new QueueItemTask(
                    this,
                    holder,
                    1);

            UiBuilder.makeClickable(holder.removeButton, removeTask);
        }

        /**
         * ViewHolder for a queue item row.
         */
        public static final class TrackViewHolder extends RecyclerView.ViewHolder {
            public final LinearLayout root;
            public final LoadingBarsView playingIndicator;
            public final TextView indexLabel;
            public final TextView titleLabel;
            public final TextView artistLabel;
            public final ImageView removeButton;

            public TrackViewHolder(LinearLayout itemView, LoadingBarsView playingIndicator, TextView indexLabel,
                                   TextView titleLabel, TextView artistLabel, ImageView removeButton) {
                super(itemView);
                this.root = itemView;
                this.playingIndicator = playingIndicator;
                this.indexLabel = indexLabel;
                this.titleLabel = titleLabel;
                this.artistLabel = artistLabel;
                this.removeButton = removeButton;
            }
        }

        /**
         * Updates the queue contents and current playback state.
         */
        public final void update(ResolveResult snapshot) {
            List<MusicModels.CanonicalTrack> queue = snapshot.queue;
            boolean shuffle = snapshot.shuffle;
            int index = snapshot.index;

            // The queue counts as changed when the sizes differ or any position holds a different
            // canonicalId, so the same tracks in a new order count as a change.
            boolean queueChanged = tracks.size() != queue.size();
            if (!queueChanged) {
                for (int i = 0; i < tracks.size(); i++) {
                    if (!((MusicModels.CanonicalTrack) tracks.get(i)).canonicalId
                            .equals(queue.get(i).canonicalId)) {
                        queueChanged = true;
                        break;
                    }
                }
            }

            // State is replaced only when the queue, the index or the flag differs;
            // notifyDataSetChanged then redraws every row, even for a changed index alone.
            if (queueChanged || currentIndex != index || highlightActive != shuffle) {
                tracks.clear();
                tracks.addAll(queue);
                currentIndex = index;
                highlightActive = shuffle;
                notifyDataSetChanged();
            }
        }
    }
}
