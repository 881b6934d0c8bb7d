/*
 * Builds the player screen entirely in code and keeps it in step with the shared
 * MusicPlayerController. onCreate lays out a header, then a stage stacking the vinyl disc over the
 * hidden lyric view, followed by the lyric tool bar, error panel, action buttons, seek bar and
 * transport row. It then registers the activity as a controller listener. The controller drives
 * onResult, which refreshes text, icons, lyrics and play state and starts favorite and cover
 * loading on a track change. It also drives onProgress, which moves the seek bar and time labels.
 * Buttons and chips hand their integer index to PlayerMenuAction, and onDestroy removes the
 * listener.
 */
package com.zalveria.player;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.playback.ResolveCallback;
import app.playback.ResolveResult;
import app.player.ui.ActionListener;
import app.player.ui.EqualizerDialogs;
import app.player.ui.PlayerClickListener;
import app.player.ui.PlayerMenuAction;
import app.player.ui.PlayerSeekListener;
import app.player.ui.QueueDialogs;
import app.player.ui.TrackFavoriteTask;
import app.roam.ResultConsumer;
import app.ui.DialogUtils;
import app.ui.UiBuilder;

import com.zalveria.R;
import com.zalveria.source.MusicModels;

/**
 * Full-screen player built in code: disc or lyrics, track actions, seek bar and transport. Every
 * button runs the PlayerMenuAction of its index; the views follow the controller's state.
 */
public final class PlayerActivity extends Activity implements ResolveCallback {
    /** Lyric font scales, cycled by PlayerMenuAction 10. */
    public static final float[] SPEED_OPTIONS = {0.85f, 1f, 1.15f, 1.3f};

    public UiBuilder ui;
    public MusicPlayerController controller;
    /**
     * While seeking is true, onProgress leaves the seek bar and position label alone, so a drag in
     * progress is not overwritten.
     */
    public boolean favorite, offline, seeking;
    public int speedIndex = 1;
    /**
     * currentTrackId is the track that the favorite, download and cover state belong to, and
     * onResult compares against it to detect a track change. currentCoverUrl starts empty and then
     * holds the URL last requested for the cover.
     */
    public String currentTrackId, currentCoverUrl = "";
    public VinylDiscView coverView;
    public LyricView lyricSeekView;
    public TextView titleView, artistView, positionView, durationView, modeButton, qualityButton, errorView;
    public View qualityPanel, lyricBar;
    public LinearLayout root, lyricTools;
    public SeekBar seekBar;
    public ImageView playButton, favoriteButton, downloadButton;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ui = new UiBuilder(this, true);
        controller = MusicPlayerController.getInstance(this);
        root = ui.verticalColumn();
        ui.setPaddingRes(root, R.dimen.space_md, R.dimen.space_md);

        LinearLayout top = ui.horizontalRow();
        top.addView(ui.backIcon(R.drawable.ic_back, R.string.back, new PlayerMenuAction(this, 2)));
        LinearLayout heading = ui.verticalColumn();
        heading.addView(titleView = ui.title(""));
        heading.addView(artistView = ui.caption(""));
        // Width 0 with weight 1 lets the heading take all the space between the two icons; -2 is
        // wrap_content.
        top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(ui.backIcon(R.drawable.ic_more_vert, R.string.more_actions, new PlayerMenuAction(this, 15)));
        root.addView(top);

        FrameLayout stage = new FrameLayout(this);
        coverView = new VinylDiscView(this);
        coverView.setOnClickListener(new PlayerClickListener(this, 0));
        coverView.setOnSwipeListener(new ActivityCallback(this));
        lyricSeekView = new LyricView(this);
        lyricSeekView.setOnClickListener(new PlayerClickListener(this, 1));
        lyricSeekView.setOnSeekListener(new ActionListener(this));
        // The disc and lyrics share one FrameLayout, each filling it (-1 is match_parent); the
        // lyrics start hidden and togglePanels swaps which one shows.
        lyricSeekView.setVisibility(View.GONE);
        stage.addView(coverView, -1, -1);
        stage.addView(lyricSeekView, -1, -1);
        // Height 0 with weight 1 gives the stage all vertical space the other rows leave.
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));

        lyricTools = ui.horizontalRow();
        HorizontalScrollView bar = new HorizontalScrollView(this);
        bar.addView(lyricTools);
        bar.setVisibility(View.GONE);
        root.addView(lyricBar = bar);

        LinearLayout panel = ui.horizontalRow();
        panel.addView(errorView = ui.styledText("", R.dimen.text_caption, R.color.error), new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(ui.chip(getString(R.string.retry), true, new PlayerMenuAction(this, 5)));
        // The error and retry panel stays hidden until onResult sees a failed result while not
        // playing.
        panel.setVisibility(View.GONE);
        root.addView(qualityPanel = panel);

        LinearLayout actions = ui.horizontalRow();
        favoriteButton = addButton(actions, R.drawable.ic_heart, R.string.player_favorite, 11);
        downloadButton = addButton(actions, R.drawable.ic_download, R.string.channel_downloads, 12);
        actions.addView(qualityButton = ui.chip("", false, new PlayerMenuAction(this, 13)));
        addButton(actions, R.drawable.ic_playlist_add, R.string.add_to_playlist, 14);
        addButton(actions, R.drawable.ic_timer, R.string.sleep_timer_title, 3);
        addButton(actions, R.drawable.ic_equalizer, R.string.equalizer_title, 4);
        root.addView(actions);

        seekBar = new SeekBar(this);
        // A fixed range of 0 to 1000 makes progress a per-mille fraction of the track, whatever
        // its length.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new PlayerSeekListener(this));
        root.addView(seekBar);
        LinearLayout times = ui.horizontalRow();
        times.addView(positionView = ui.caption("00:00"), new LinearLayout.LayoutParams(0, -2, 1));
        times.addView(durationView = ui.caption("00:00"));
        root.addView(times);

        LinearLayout transport = ui.horizontalRow();
        transport.addView(modeButton = ui.caption(""), new LinearLayout.LayoutParams(0, -2, 1));
        UiBuilder.makeClickable(modeButton, new PlayerMenuAction(this, 16));
        addButton(transport, R.drawable.ic_prev, R.string.player_prev, 17);
        playButton = addButton(transport, R.drawable.ic_play, R.string.player_play, 18);
        addButton(transport, R.drawable.ic_next, R.string.roam_next, 19);
        addButton(transport, R.drawable.ic_queue, R.string.player_queue, 20);
        root.addView(transport);

        // This has to run after root and seekBar exist, since it tints both; null gives the theme
        // colors until a cover arrives.
        applyCoverColors(null);
        setContentView(root);
        // Both read lyricSeekView, lyricTools and the action buttons, so they come after those
        // views are built.
        updateToggleStates();
        refreshActionIcons();
        AppExecutors.ioExecutor.execute(new PlayerMenuAction(this, 1));
        // Registered last, once every view exists, because onResult and onProgress write into
        // them.
        controller.addListener(this);
    }

    /**
     * Adds an icon button with equal weight in its row, with a height of touch_min, wired to the
     * given action index.
     */
    private ImageView addButton(LinearLayout row, int icon, int label, int action) {
        ImageView button = ui.backIcon(icon, label, new PlayerMenuAction(this, action));
        row.addView(button, new LinearLayout.LayoutParams(0, ui.dimension(R.dimen.touch_min), 1));
        return button;
    }

    @Override
    public void onDestroy() {
        // Unregisters so the controller no longer calls back into this destroyed activity or keeps
        // a reference to it.
        controller.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResult(ResolveResult state) {
        MusicModels.CanonicalTrack t = state.track;
        titleView.setText(t == null || t.title.isEmpty() ? getString(R.string.player_title_unknown) : t.title);
        String artist = t == null ? "" : t.artist;
        // shuffle is the playing flag and crossfade the buffering flag of the state.
        if (state.crossfade) {
            artistView.setText(getString(R.string.player_buffering) + (artist.isEmpty() ? "" : " · " + artist));
        } else {
            artistView.setText(artist.isEmpty() ? getString(R.string.player_artist_unknown) : artist);
        }
        artistView.setTextColor(ui.color(state.crossfade ? R.color.crystal_shimmer : R.color.text_secondary));
        // The error panel shows only when a result exists, it failed, and playback is not running.
        boolean failed = state.result != null && !state.result.isSuccess() && !state.shuffle;
        qualityPanel.setVisibility(failed ? View.VISIBLE : View.GONE);
        if (failed) errorView.setText(UiBuilder.errorMessage(this, state.result));
        coverView.setPlaying(state.shuffle);
        playButton.setImageResource(state.shuffle ? R.drawable.ic_pause : R.drawable.ic_play);
        // Compared by reference, so the lyric view is reset only when a new lyrics object arrives,
        // not on every state update.
        if (lyricSeekView.lyricData != state.lyrics) lyricSeekView.setLyricData(state.lyrics);
        QueueDialogs.bindPlayModeButton(ui, modeButton, state.playMode);
        qualityButton.setText(UiHelpers.qualityShortLabel(state.quality));
        onProgress(state.positionMs, state.bufferedMs);
        // Per-track work runs only when canonicalId changes. Favorite and offline state are reset
        // from the new track and refreshed on the IO executor by TrackFavoriteTask, and the cover
        // is loaded asynchronously.
        if (t != null && !t.canonicalId.equals(currentTrackId)) {
            currentTrackId = t.canonicalId;
            favorite = t.favorite;
            // A non-empty localUri marks the track as available offline, shown as a check instead
            // of the download icon.
            offline = !t.localUri.isEmpty();
            refreshActionIcons();
            AppExecutors.ioExecutor.execute(new TrackFavoriteTask(this, t, 0));
            currentCoverUrl = t.coverUrl;
            CoverArt.loadImageAsync(this, t.coverUrl, new ResultConsumer(this, t.coverUrl, 3));
        }
    }

    @Override
    public void onProgress(long positionMs, long durationMs) {
        if (!seeking) {
            positionView.setText(LyricView.formatTime(positionMs));
            // Progress is position * 1000 / duration, capped at 1000; e.g. 90,000 ms of 180,000 ms
            // gives 500. A duration of 0 or less gives 0, which avoids dividing by zero.
            seekBar.setProgress(durationMs > 0 ? (int) Math.min(1000L, positionMs * 1000L / durationMs) : 0);
        }
        durationView.setText(LyricView.formatTime(durationMs));
        lyricSeekView.syncPosition(positionMs);
    }

    public void refreshActionIcons() {
        favoriteButton.setImageResource(favorite ? R.drawable.ic_heart_filled : R.drawable.ic_heart);
        favoriteButton.setColorFilter(ui.color(favorite ? R.color.accent : R.color.text_primary));
        downloadButton.setImageResource(offline ? R.drawable.ic_check_circle : R.drawable.ic_download);
    }

    /** Rebuilds the lyric chips: translation, romanization, offset -/+0.5 s and font size. */
    public void updateToggleStates() {
        // Cleared first so each call rebuilds the chips instead of appending duplicates.
        lyricTools.removeAllViews();
        addChip(getString(R.string.player_lyrics_translate), lyricSeekView.showTranslation, 6);
        addChip(getString(R.string.player_lyrics_roma), lyricSeekView.showRomanization, 7);
        addChip("-0.5 s", false, 8);
        addChip("+0.5 s", false, 9);
        addChip(UiHelpers.scaleLabel(lyricSeekView.getFontScale()), false, 10);
    }

    private void addChip(String text, boolean selected, int action) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = ui.dimension(R.dimen.space_xs);
        lyricTools.addView(ui.chip(text, selected, new PlayerMenuAction(this, action)), lp);
    }

    /** Switches between the disc and the lyrics. */
    public void togglePanels() {
        // The new mode is the opposite of whatever the lyric view shows now, and the lyric tool
        // bar follows the lyrics.
        boolean lyrics = lyricSeekView.getVisibility() != View.VISIBLE;
        lyricSeekView.setVisibility(lyrics ? View.VISIBLE : View.GONE);
        lyricBar.setVisibility(lyrics ? View.VISIBLE : View.GONE);
        coverView.setVisibility(lyrics ? View.GONE : View.VISIBLE);
    }

    public void showQualityDialog() {
        UiHelpers.showQualityDialog(ui, R.string.quality_title, controller.quality, controller::setQuality);
    }

    public void showPlaybackSpeedDialog() {
        float[] speeds = EqualizerDialogs.PLAYBACK_SPEEDS;
        String[] labels = new String[speeds.length];
        int selected = -1;
        for (int i = 0; i < speeds.length; i++) {
            labels[i] = speeds[i] + "x";
            // Speeds are matched within 0.03 rather than by exact float equality; if none matches,
            // selected stays -1. Labels come from float concatenation, e.g. 1.0f gives "1.0x".
            if (Math.abs(speeds[i] - controller.volumeController.playbackSpeed) < 0.03f) selected = i;
        }
        DialogUtils.showSingleChoiceDialog(ui, R.string.equalizer_playback_speed, labels, selected, i -> controller.setPlaybackSpeed(speeds[i]));
    }

    /** Tints the background and the seek bar from the cover; without one, the theme colors. */
    public void applyCoverColors(Bitmap cover) {
        int base = ui.color(R.color.background);
        // The gradient runs from the scheme's background at the top to the plain theme background
        // at the bottom.
        CoverArt.ColorScheme scheme = CoverArt.extractColorScheme(cover, base, 0.24f);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{scheme.background, base}));
        // Without a cover the theme accent is used instead of the scheme's accent.
        int accent = cover == null ? ui.color(R.color.accent) : scheme.accent;
        seekBar.setProgressTintList(ColorStateList.valueOf(accent));
        seekBar.setThumbTintList(ColorStateList.valueOf(accent));
    }
}
