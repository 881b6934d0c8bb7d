/*
 * Three unrelated background jobs share one Runnable. Each constructor fixes the mode and what
 * target, source, query and enabled mean for that mode. Modes 0 and 2 do repository calls and post
 * their result to the main thread. Mode 1 writes the equalizer settings on whichever thread runs
 * it and posts nothing.
 */
package app.roam;

import app.action.UiHelpers;

import com.zalveria.data.AppSettings;
import com.zalveria.source.MusicModels;
import com.zalveria.source.rule.RequestLogger;

import app.concurrent.AppExecutors;

import app.diag.DiagResultRunnable;
import app.diag.DiagnosticsPanel;

import java.util.Locale;

import app.result.LoadResult;

import app.playback.Content;
import app.playback.MusicRepository;

import app.player.ui.EqualizerController;

import tasks.SettingWriteTask;

/**
 * Background tasks: scene track load for the roam panel (mode 0), saving equalizer
 * settings (mode 1), or a diagnostics search that optionally resolves the play stream
 * of the first hit (mode 2).
 */
public final class SearchTask implements Runnable {

    /**
     * Set only by the constructors: 0 for the roam panel, 1 for the equalizer and 2 for
     * diagnostics.
     */
    public final int mode;
    public final Object target;
    /**
     * A MusicRepository in modes 0 and 2, and the band string in mode 1.
     */
    public final Object source;
    public final String query;
    /**
     * In mode 0 a flag passed through to the result task; in mode 1 the equalizer's on state; in
     * mode 2 whether to resolve a play stream.
     */
    public final boolean enabled;

    public SearchTask(RoamPanel panel, MusicRepository repository, String text, boolean isOk) {
        mode = 0;
        target = panel;
        source = repository;
        query = text;
        enabled = isOk;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                RoamPanel panel = (RoamPanel) target;
                Content repository = (Content) source;
                // Asks for 12 recommendations for the scene in query. The result and the flag are
                // posted together through SettingWriteTask mode 5.
                LoadResult result = ((MusicRepository) repository).recommendForScene(12, query);
                AppExecutors.postToMain(new SettingWriteTask(panel, result, enabled, 5));
                return;
            }
            case 1: {
                EqualizerController controller = (EqualizerController) target;
                String bands = (String) source;
                AppSettings settings = controller.settings;
                // The three settings are written one after another with no grouping.
                settings.putBool("equalizer_enabled", enabled);
                settings.putText("equalizer_preset", query);
                settings.putText("equalizer_bands", bands);
                return;
            }
            default: {
                DiagnosticsPanel panel = (DiagnosticsPanel) target;
                // The constructor stores a MusicRepository, so this Content cast and the casts
                // back to MusicRepository hold.
                Content row = (Content) source;
                LoadResult result;
                if (enabled) {
                    // The play quality is read before the search and used only if a hit is found.
                    MusicModels.Quality quality = UiHelpers.getPlayQuality();
                    MusicRepository repo = (MusicRepository) row;
                    LoadResult searched = repo.search(query, 1, "song");
                    Object data;
                    MusicModels.SearchBundle bundle;
                    // The stream is resolved only when the search succeeded with a value holding
                    // at least one song; otherwise the result is failure code 4.
                    if (searched.isSuccess() && (data = searched.value) != null && !(bundle = (MusicModels.SearchBundle) data).songs.isEmpty()) {
                        // Only the first hit is resolved.
                        MusicModels.CanonicalTrack track = bundle.songs.get(0);
                        LoadResult resolved = repo.resolvePlayStream(track, quality);
                        Object streamData;
                        if (resolved.isSuccess() && (streamData = resolved.value) != null) {
                            MusicModels.PlayStream stream = (MusicModels.PlayStream) streamData;
                            // Locale.ROOT keeps the number formatting independent of the device
                            // locale. Only the URL is redacted; the title, quality, format and
                            // duration are kept.
                            result = LoadResult.success(String.format(Locale.ROOT, "track=%s,quality=%s,format=%s,durationSec=%d,url=%s", track.title, stream.quality.code, stream.format, Integer.valueOf(stream.durationSec), RequestLogger.redactUrl(stream.url)));
                        } else {
                            // Keeps the resolve code and message but redacts the detail.
                            String message = RequestLogger.redactText(resolved.detail);
                            result = LoadResult.failure(resolved.code, resolved.message, message);
                        }
                    } else {
                        // Failure code 4 replaces whatever code the search itself returned.
                        result = LoadResult.failure(4);
                    }
                } else {
                    // The path without stream resolution only counts the songs and candidates.
                    LoadResult searched = ((MusicRepository) row).search(query, 1, "song");
                    if (searched.isSuccess() && searched.value != null) {
                        Object[] objArr = new Object[2];
                        MusicModels.SearchBundle bundle = (MusicModels.SearchBundle) searched.value;
                        objArr[0] = bundle.songs.size();
                        objArr[1] = bundle.candidates.size();
                        // For example, 3 songs and 7 candidates give songs=3,candidates=7, and
                        // this text also passes through redactText.
                        result = LoadResult.success(RequestLogger.redactText(String.format(Locale.ROOT, "songs=%d,candidates=%d", objArr)));
                    } else {
                        result = LoadResult.failure(searched.code, searched.message, RequestLogger.redactText(searched.detail));
                    }
                }
                // Every branch of mode 2 posts its result through DiagResultRunnable mode 2.
                AppExecutors.postToMain(new DiagResultRunnable(panel, result, 2));
                return;
            }
        }
    }

    /**
     * For the equalizer, source holds the band string and query holds the preset.
     */
    public SearchTask(EqualizerController controller, boolean enabled, String query, String bandsInput) {
        mode = 1;
        target = controller;
        this.enabled = enabled;
        this.query = query;
        this.source = bandsInput;
    }

    /**
     * The boolean named quality becomes enabled and selects the stream-resolving path in run.
     */
    public SearchTask(DiagnosticsPanel panel, boolean quality, MusicRepository repository, String query) {
        mode = 2;
        target = panel;
        enabled = quality;
        source = repository;
        this.query = query;
    }

}
