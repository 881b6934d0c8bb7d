/*
 * Gathers static helpers that the screens share: text formatters for file sizes, durations, play
 * counts and the current lyric lines, track filtering and quality badges, and builders for
 * settings and folder dialogs. The helpers that read the shared AppSettings on the App singleton
 * fall back to fixed defaults, such as 320k quality, a 1024 MB cache or the system theme, when the
 * singleton or its settings are absent; the folder filter dialog returns instead. Each settings
 * dialog preselects the stored value and passes the chosen index to a nested IntConsumer listener,
 * which stores the value and then runs the caller's callback.
 */
package app.action;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.concurrent.AppExecutors;
import app.discover.CollectionActionTask;
import app.playback.MusicRepository;
import app.playback.ResolveResult;
import app.ui.DialogButtonAction;
import app.ui.DialogUtils;
import app.ui.MaxWidthFrameLayout;
import app.ui.ScreenUtils;
import app.ui.SelectionUpdater;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.data.AppSettings;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;
import com.zalveria.source.MusicModels.CanonicalTrack;
import com.zalveria.source.MusicModels.LyricData;
import com.zalveria.source.MusicModels.LyricLine;
import com.zalveria.source.MusicModels.Quality;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;

public final class UiHelpers {

    /** Reports whether the track id or its flag changed since the previous call. */
    public static final class ChangeTracker {
        /**
         * Starts false, matching the flag a first call gets when it has no track and shuffle off.
         */
        public boolean lastFlag;
        /**
         * Starts empty, the same value a missing track or canonical id maps to, so a first call
         * with no track and shuffle off reports no change.
         */
        public String lastCanonicalId = "";

        /**
         * Compares, then always records the new pair, so two calls with the same result return
         * true and then false.
         */
        public final boolean hasChanged(ResolveResult resolve2) {
            // A null track and a null id both become the empty string, so switching between them
            // is not a change.
            String str = (resolve2.track == null || resolve2.track.canonicalId == null) ? "" : resolve2.track.canonicalId;
            boolean shuffle = resolve2.shuffle;
            boolean z = !str.equals(this.lastCanonicalId) || shuffle != this.lastFlag;
            this.lastCanonicalId = str;
            this.lastFlag = shuffle;
            return z;
        }
    }

    /**
     * A null context shows nothing, because the string lookup needs one.
     */
    public static void showToastResource(Context context, int i) {
        if (context == null) {
            return;
        }
        showToast(context, context.getString(i));
    }

    public static void showToast(Context context, String str) {
        // Empty or null text is dropped; the toast itself is posted to the main thread, so callers
        // on any thread may use this.
        if (context == null || android.text.TextUtils.isEmpty(str)) {
            return;
        }
        AppExecutors.postToMain(new androidx.media3.common.ToastTask(context, str, 15));
    }

    /**
     * Maps the container width in dp to a column count from 3 to 7; for example, 400dp gives 3 and
     * 1400dp or more gives 7.
     */
    public static int gridColumns(UiBuilder uiBuilder, LinearLayout linearLayout) {
        int width = ScreenUtils.getWidthDp(uiBuilder.context, linearLayout);
        // Example: a width of 600dp gives 4 columns.
        if (width < 520) {
            return 3;
        }
        if (width < 720) {
            return 4;
        }
        if (width < 960) {
            return 5;
        }
        return width < 1400 ? 6 : 7;
    }

    /**
     * The caller must pass the needle already lower-cased, since only the haystack is lower-cased
     * here; a null haystack never matches.
     */
    public static boolean containsIgnoreCase(String str, String str2) {
        return str != null && str.toLowerCase(Locale.ROOT).contains(str2);
    }

    /**
     * Matches the query against title, artist and album, case-insensitively and without
     * surrounding spaces; for example, "  Blue " keeps any track whose album contains "blue".
     */
    public static List filterTracks(String str, List list) {
        String lowerCase;
        if (list == null || list.isEmpty()) {
            // A null or empty input gives an immutable empty list.
            return java.util.Collections.emptyList();
        }
        if (str == null) {
            lowerCase = "";
        } else {
            lowerCase = str.trim().toLowerCase(Locale.ROOT);
        }
        if (lowerCase.isEmpty()) {
            // A blank or null query returns the same list object unfiltered, not a copy.
            return list;
        }
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            CanonicalTrack canonicalTrack = (CanonicalTrack) it.next();
            // Null entries are skipped, and a track is kept once even if several fields match.
            if (canonicalTrack != null && (containsIgnoreCase(canonicalTrack.title, lowerCase) || containsIgnoreCase(canonicalTrack.artist, lowerCase) || containsIgnoreCase(canonicalTrack.album, lowerCase))) {
                arrayList.add(canonicalTrack);
            }
        }
        return arrayList;
    }

    /**
     * Joins the trimmed artist and album with a middle dot, dropping whichever is blank; for
     * example, artist "A " and album "" give "A".
     */
    public static String artistAlbumLine(CanonicalTrack canonicalTrack) {
        String str;
        if (canonicalTrack == null) {
            return "";
        }
        if (canonicalTrack.artist == null) {
            str = "";
        } else {
            str = canonicalTrack.artist.trim();
        }
        String trim = canonicalTrack.album == null ? "" : canonicalTrack.album.trim();
        if (str.isEmpty() && trim.isEmpty()) {
            return "";
        }
        if (str.isEmpty()) {
            return trim;
        }
        return trim.isEmpty() ? str : str + " · " + trim;
    }

    /**
     * Uses 1024 steps with one decimal up to MB and two for GB; for example, 1536 gives "1.5 KB"
     * and 0 or a negative size gives "0 B".
     */
    public static String formatFileSize(long j) {
        if (j <= 0) {
            return "0 B";
        }
        if (j < 1024) {
            StringBuilder sb = new StringBuilder();
            sb.append(j);
            sb.append(" B");
            return sb.toString();
        }
        // Beyond this point the value is a double, so the KB, MB and GB checks compare fractional
        // units.
        double d = j / 1024.0d;
        if (d < 1024.0d) {
            return String.format(Locale.ROOT, "%.1f KB", Double.valueOf(d));
        }
        double d2 = d / 1024.0d;
        if (d2 < 1024.0d) {
            return String.format(Locale.ROOT, "%.1f MB", Double.valueOf(d2));
        }
        return String.format(Locale.ROOT, "%.2f GB", Double.valueOf(d2 / 1024.0d));
    }

    /**
     * Takes milliseconds and drops any remainder under a second; for example, 3725000 gives
     * "1:02:05" and 65000 gives "01:05".
     */
    public static String formatDuration(long j) {
        if (j <= 0) {
            return "00:00";
        }
        long j2 = j / 1000;
        long j3 = j2 / 3600;
        long j4 = (j2 % 3600) / 60;
        long j5 = j2 % 60;
        if (j3 > 0) {
            // The hour part is not zero-padded and has no upper limit, so 100 hours prints as
            // "100:00:00".
            return String.format(Locale.ROOT, "%d:%02d:%02d", Long.valueOf(j3), Long.valueOf(j4), Long.valueOf(j5));
        }
        return String.format(Locale.ROOT, "%02d:%02d", Long.valueOf(j4), Long.valueOf(j5));
    }

    /**
     * Returns the line to show now and the line under it; position plus the lyric offset is
     * matched against line start times, which the binary search needs in ascending order.
     */
    public static String[] currentLyricPair(LyricData lyricData, long j) {
        String str;
        String str2;
        if (lyricData != null && lyricData.lines != null && !lyricData.lines.isEmpty()) {
            // A positive offset moves the lookup later in the lyrics; for example, position 9000
            // with offset 1000 looks up time 10000.
            long j2 = j + lyricData.offsetMs;
            int i = -1;
            if (lyricData.lines != null && !lyricData.lines.isEmpty()) {
                // Binary search for the last line starting at or before the position.
                int size = lyricData.lines.size() - 1;
                int i2 = 0;
                while (i2 <= size) {
                    int i3 = (i2 + size) >>> 1;
                    if (lyricData.lines.get(i3).startMs <= j2) {
                        i = i3;
                        i2 = i3 + 1;
                    } else {
                        size = i3 - 1;
                    }
                }
            }
            // Before the first line starts, the first line is shown with the second line as the
            // preview, or an empty preview if there is only one line.
            if (i < 0) {
                LyricLine lyricLine = lyricData.lines.get(0);
                String str3 = "";
                if (lyricData.lines.size() > 1) {
                    str = lyricData.lines.get(1).text;
                    if (str != null) {
                        str3 = str.trim();
                    } else {
                        str3 = "";
                    }
                }
                String[] strArr = new String[2];
                str2 = lyricLine.text != null ? lyricLine.text.trim() : "";
                strArr[0] = str2;
                strArr[1] = str3;
                return strArr;
            }
            LyricLine lyricLine2 = lyricData.lines.get(i);
            if (lyricLine2.text == null) {
                str = "";
            } else {
                str = lyricLine2.text.trim();
            }
            // A non-blank translation of the current line takes the second slot; otherwise the
            // next line's text does, or an empty string after the last line.
            if (lyricLine2.translation == null || lyricLine2.translation.trim().isEmpty()) {
                int i4 = i + 1;
                String str4 = "";
                if (i4 < lyricData.lines.size() && lyricData.lines.get(i4).text != null) {
                    str4 = lyricData.lines.get(i4).text.trim();
                }
                str2 = str4;
            } else {
                str2 = lyricLine2.translation.trim();
            }
            return new String[]{str, str2};
        }
        // Null or empty lyrics give two empty strings, never null entries.
        return new String[]{"", ""};
    }

    /**
     * Counts under 10000 print as digits and 0 or less gives an empty string; for example, 12345
     * gives "1.2" with the ten-thousand suffix, 1234567 gives "123" with no decimal, and 150000000
     * gives "1.5" with the hundred-million suffix.
     */
    public static String formatPlayCount(long j) {
        String format;
        if (j <= 0) {
            return "";
        }
        if (j < 10000) {
            return String.valueOf(j);
        }
        if (j < 100000000) {
            double d = j / 10000.0d;
            if (d >= 100.0d) {
                format = String.format(Locale.ROOT, "%.0f万", Double.valueOf(d));
            } else {
                format = String.format(Locale.ROOT, "%.1f万", Double.valueOf(d));
            }
            return format;
        }
        return String.format(Locale.ROOT, "%.1f亿", Double.valueOf(j / 1.0E8d));
    }

    /**
     * Buckets a scale factor into four labels; for example, 0.9 hits the first branch, 1.0 falls
     * to the last, and 1.15 gets the label after the 1.08 check.
     */
    public static String scaleLabel(float f) {
        if (f < 0.92f) {
            return "较小";
        }
        if (f > 1.22f) {
            return "特大";
        }
        return f > 1.08f ? "较大" : "标准";
    }

    /**
     * Replaces the player queue with the list, starting at a clamped index; for example, with 3
     * tracks, 5 starts at 2 and -1 at 0.
     */
    public static void playTracks(Context context, List<CanonicalTrack> list, int i) {
        if (list == null || list.isEmpty()) {
            return;
        }
        App app = App.instance;
        MusicPlayerController playbackController = app != null ? app.player : null;
        // The player may not exist yet, so the user gets an "unavailable" toast instead of a
        // crash.
        if (playbackController == null) {
            showToastResource(context, R.string.error_unavailable);
        } else {
            playbackController.setQueue(list, Math.max(0, Math.min(list.size() - 1, i)));
        }
    }

    public static Quality getDownloadQuality() {
        App app = App.instance;
        if (app != null && app.settings != null) {
            // The stored code is turned into a Quality by fromCode; "320k" is used when nothing is
            // stored.
            return MusicModels.Quality.fromCode(app.settings.text("download_quality", "320k"));
        }
        return MusicModels.Quality.HIGH_320;
    }

    public static Quality getPlayQuality() {
        App app = App.instance;
        if (app != null && app.settings != null) {
            return MusicModels.Quality.fromCode(app.settings.text("play_quality", "320k"));
        }
        return MusicModels.Quality.HIGH_320;
    }

    /**
     * Picks the best quality a track offers, in the order Hi-Res, then SQ, then HQ; for example,
     * {HIGH_320, LOSSLESS_FLAC} gives "SQ", and STANDARD_128 alone gives "".
     */
    public static String qualityBadge(CanonicalTrack canonicalTrack) {
        if (canonicalTrack == null || canonicalTrack.availableQualities == null || canonicalTrack.availableQualities.isEmpty()) {
            return "";
        }
        boolean z = false;
        boolean z2 = false;
        boolean z3 = false;
        for (Quality quality : canonicalTrack.availableQualities) {
            if (quality == MusicModels.Quality.HIRES_24) {
                z = true;
            } else if (quality == MusicModels.Quality.LOSSLESS_FLAC) {
                z2 = true;
            } else if (quality == MusicModels.Quality.HIGH_320) {
                z3 = true;
            }
        }
        if (z) {
            return "Hi-Res";
        }
        if (z2) {
            return "SQ";
        }
        return z3 ? "HQ" : "";
    }

    /**
     * Null and any unlisted quality both fall back to the 320 label; the context must not be null.
     */
    public static String qualityLabel(Context context, Quality quality) {
        if (quality == null) {
            return context.getString(R.string.quality_320);
        }
        switch (quality) {
            case STANDARD_128:
                return context.getString(R.string.quality_128);
            case HIGH_320:
                return context.getString(R.string.quality_320);
            case LOSSLESS_FLAC:
                return context.getString(R.string.quality_flac);
            case HIRES_24:
                return context.getString(R.string.quality_hires);
            default:
                return context.getString(R.string.quality_320);
        }
    }

    /**
     * Null maps to "HQ", while STANDARD_128 and any unlisted quality fall to the default label.
     */
    public static String qualityShortLabel(Quality quality) {
        if (quality == null) {
            return "HQ";
        }
        switch (quality) {
            case HIRES_24:
                return "Hi-Res";
            case LOSSLESS_FLAC:
                return "SQ";
            case HIGH_320:
                return "HQ";
            default:
                return "标准";
        }
    }

    public static MaxWidthFrameLayout setupContentContainer(UiBuilder uiBuilder, ViewGroup viewGroup) {
        // Wraps the group in a container capped at the page's maximum content width.
        MaxWidthFrameLayout container = uiBuilder.constrainWidth(viewGroup, R.dimen.page_content_max_width);
        if (viewGroup.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) viewGroup.getLayoutParams()).height = -1;
            // Setting the params again makes the view pick up the changed height; editing the
            // object alone may not relayout.
            viewGroup.setLayoutParams(viewGroup.getLayoutParams());
        }
        return container;
    }

    /**
     * Builds two inputs, name then description, and hands both with the consumer to ActionHandler,
     * which the confirm dialog runs.
     */
    public static void showCreatePlaylistDialog(UiBuilder uiBuilder, java.util.function.Consumer<PlaylistEntity> consumer) {
        LinearLayout layout = uiBuilder.verticalColumn();
        EditText nameInput = uiBuilder.textField(R.string.playlist_name_hint, "");
        uiBuilder.addWithBottomMargin(layout, nameInput);
        EditText descInput = uiBuilder.textField(R.string.playlist_desc_hint, "");
        layout.addView(descInput, new LinearLayout.LayoutParams(-1, -2));
        DialogUtils.showConfirmDialog(uiBuilder, R.string.playlist_create_title, layout, new ActionHandler(nameInput, uiBuilder, descInput, consumer));
    }

    /**
     * Lists folders for the local-music filter: folders holding the given local tracks plus the
     * stored excluded ones, with excluded ones shown unchecked.
     */
    public static void showLocalFolderFilter(UiBuilder uiBuilder, List list, Runnable folderFilterCallback) {
        List list2 = null;
        AppSettings appSettings = App.instance != null ? App.instance.settings : null;
        if (appSettings == null) {
            return;
        }
        String text = appSettings.text("local_excluded_folders", "");
        // The stored exclusions are read as a JSON array of strings when the text starts with "[",
        // otherwise as a list split on newlines, ";", "|" or ",".
        if (text != null && !text.trim().isEmpty()) {
            String trim = text.trim();
            LinkedHashSet linkedHashSet = new LinkedHashSet();
            boolean z = false;
            if (trim.startsWith("[")) {
                try {
                    JSONArray jSONArray = new JSONArray(trim);
                    for (int i = 0; i < jSONArray.length(); i++) {
                        String trim2 = jSONArray.optString(i, "").trim();
                        if (!trim2.isEmpty()) {
                            linkedHashSet.add(trim2);
                        }
                    }
                    list2 = new ArrayList(linkedHashSet);
                    // Only a successful parse sets this flag; malformed JSON falls through to the
                    // split below, so text like "[/a" still gives one entry.
                    z = true;
                } catch (Exception unused) {
                }
            }
            if (!z) {
                for (String str : trim.split("[\r\n;|,]+")) {
                    String trim3 = str.trim();
                    if (!trim3.isEmpty()) {
                        // The LinkedHashSet drops blanks' duplicates and keeps first-seen order,
                        // so "/a;/b;/a" yields ["/a", "/b"].
                        linkedHashSet.add(trim3);
                    }
                }
                list2 = new ArrayList(linkedHashSet);
            }
        } else {
            list2 = java.util.Collections.emptyList();
        }
        LinkedHashSet linkedHashSet2 = new LinkedHashSet();
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                CanonicalTrack canonicalTrack = (CanonicalTrack) it.next();
                if (canonicalTrack != null && canonicalTrack.localUri != null && !canonicalTrack.localUri.isEmpty()) {
                    String str2 = canonicalTrack.localUri;
                    if (str2.startsWith("file://")) {
                        str2 = str2.substring(7);
                    }
                    if (str2.startsWith("/")) {
                        File parentFile = new File(str2).getParentFile();
                        if (parentFile != null) {
                            linkedHashSet2.add(parentFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
        if (list2 != null) {
            // Excluded folders are appended after the track folders, so they stay listed and can
            // be re-enabled even when no current track lives in them.
            linkedHashSet2.addAll(list2);
        }
        ArrayList arrayList = new ArrayList(linkedHashSet2);
        // With no folders at all, an info dialog replaces the picker.
        if (arrayList.isEmpty()) {
            DialogUtils.showInfoDialog(uiBuilder, uiBuilder.context.getString(R.string.settings_local_folder_filter_sub), uiBuilder.context.getString(R.string.helper_folder_filter_empty));
            return;
        }
        String[] strArr = new String[arrayList.size()];
        boolean[] zArr = new boolean[arrayList.size()];
        LinkedHashSet linkedHashSet3 = new LinkedHashSet(list2);
        for (int i2 = 0; i2 < arrayList.size(); i2++) {
            strArr[i2] = (String) arrayList.get(i2);
            // A true entry means the folder is included; for example, tracks in /music with "/a"
            // excluded give ["/music", "/a"] and [true, false].
            zArr[i2] = !linkedHashSet3.contains(strArr[i2]);
        }
        // The listener receives the folder list and the same checked array the rows edit, so it
        // sees the user's toggles when it runs.
        androidx.media3.exoplayer.audio.FolderFilterListener folderFilterListener = new androidx.media3.exoplayer.audio.FolderFilterListener(arrayList, zArr, appSettings, uiBuilder, folderFilterCallback, 2);
        WeakHashMap<Dialog, Runnable> dismissCallbacks = DialogUtils.pendingDialogs;
        int length = strArr.length;
        LinearLayout layout = uiBuilder.verticalColumn();
        if (length == 0) {
            layout.addView(uiBuilder.captionRes(R.string.empty_title));
        } else {
            layout.setBackground(uiBuilder.roundedBackground(R.color.surface_subtle, R.dimen.radius_card));
            layout.setClipToOutline(true);
            for (int i3 = 0; i3 < length; i3++) {
                if (i3 > 0) {
                    layout.addView(DialogUtils.createDivider(uiBuilder));
                }
                LinearLayout row = uiBuilder.horizontalRow();
                row.setMinimumHeight(uiBuilder.dimension(R.dimen.row_height));
                uiBuilder.setPaddingRes(row, R.dimen.space_14, R.dimen.space_sm);
                TextView label = uiBuilder.styledText(strArr[i3], R.dimen.text_body, R.color.text_primary);
                ImageView checkIcon = uiBuilder.tintedIcon(R.drawable.ic_check, R.color.accent, R.dimen.icon_sm);
                // The updater repaints one row from zArr[i3]; running it once now draws the
                // starting state before any click.
                SelectionUpdater selectionUpdater = new SelectionUpdater(zArr, i3, row, uiBuilder, label, checkIcon);
                row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0f));
                row.addView(checkIcon);
                selectionUpdater.run();
                // Clicking a row passes the shared array, the row index and this row's updater to
                // the toggle task.
                UiBuilder.makeClickable(row, new androidx.media3.common.util.CheckToggle(zArr, i3, selectionUpdater, 7));
                layout.addView(row);
            }
        }
        // The done button wraps the folder listener; cancel applies nothing, so zArr changes are
        // dropped unless done is pressed.
        DialogUtils.showDialog(uiBuilder, uiBuilder.context.getText(R.string.local_music_title), layout, R.string.cancel, R.string.done, false, new DialogButtonAction(0, folderFilterListener));
    }

    public static void showLyricFontSizeDialog(UiBuilder uiBuilder, Runnable runnable) {
        AppSettings appSettings = App.instance != null ? App.instance.settings : null;
        // Missing settings make the dialog open on the standard scale 1.0.
        float decimal = appSettings != null ? appSettings.decimal("lyric_font_scale", 1.0f) : 1.0f;
        float[] fArr = {0.85f, 1.0f, 1.15f, 1.3f};
        String[] strArr = {uiBuilder.context.getString(R.string.helper_scale_small), uiBuilder.context.getString(R.string.helper_scale_standard), uiBuilder.context.getString(R.string.helper_scale_large), uiBuilder.context.getString(R.string.helper_scale_xlarge)};
        int i = 1;
        int i2 = 0;
        while (true) {
            if (i2 >= 4) {
                break;
            } else if (Math.abs(fArr[i2] - decimal) < 0.05f) {
                i = i2;
                break;
            } else {
                i2++;
            }
        }
        DialogUtils.showSingleChoiceDialog(uiBuilder, R.string.player_lyrics_font_size, strArr, i, new Listener(appSettings, fArr, runnable));
    }

    public static void downloadTracks(UiBuilder uiBuilder, List list, CollectionActionTask collectionActionTask) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // The repository comes from the App singleton; without it the user gets an "unavailable"
        // toast and nothing runs.
        MusicRepository musicRepository = App.instance != null ? App.instance.playbackController : null;
        if (musicRepository == null) {
            showToastResource(uiBuilder.context, R.string.error_unavailable);
            return;
        }
        // The playlists load on the IO executor, not on the calling thread; a picker then takes the tracks.
        AppExecutors.ioExecutor.execute(new androidx.media3.exoplayer.source.DownloadTask(musicRepository, uiBuilder, list, collectionActionTask, 4));
    }

    /**
     * Lists every Quality constant in declaration order; the listener maps the chosen index back
     * through the same array.
     */
    public static void showQualityDialog(UiBuilder uiBuilder, int i, Quality quality, java.util.function.Consumer<Quality> consumer) {
        Quality[] values = Quality.values();
        String[] strArr = new String[values.length];
        // A null or unlisted current quality leaves index 1 preselected.
        int i2 = 1;
        for (int i3 = 0; i3 < values.length; i3++) {
            strArr[i3] = qualityLabel(uiBuilder.context, values[i3]);
            if (values[i3] == quality) {
                i2 = i3;
            }
        }
        DialogUtils.showSingleChoiceDialog(uiBuilder, i, strArr, i2, new QualityListener(values, consumer));
    }

    /**
     * A size of 0 stands for the cache being off; the choice is stored and the callback runs
     * through SettingsListener.
     */
    public static void showStreamCacheDialog(UiBuilder uiBuilder, Runnable runnable) {
        AppSettings appSettings = App.instance != null ? App.instance.settings : null;
        int streamCacheMb = getStreamCacheMb();
        // The sizes are in MB and line up index by index with the labels below.
        int[] iArr = {200, 500, 1024, 2048, 0};
        String[] strArr = {"200 MB", "500 MB", "1 GB", "2 GB", uiBuilder.context.getString(R.string.helper_stream_cache_off_desc)};
        // A stored size not in the list, such as 300, preselects index 2, the 1 GB entry.
        int i = 2;
        int i2 = 0;
        while (true) {
            if (i2 >= 5) {
                break;
            } else if (iArr[i2] == streamCacheMb) {
                i = i2;
                break;
            } else {
                i2++;
            }
        }
        DialogUtils.showSingleChoiceDialog(uiBuilder, R.string.settings_stream_cache, strArr, i, new SettingsListener(appSettings, iArr, uiBuilder, runnable));
    }

    /**
     * Integer division drops fractions above 1024; for example, 1536 gives "1 GB", and 0 or less
     * gives the off label.
     */
    public static String formatCacheSize(int i) {
        String str;
        if (i <= 0) {
            return "关闭";
        }
        if (i >= 1024) {
            str = (i / 1024) + " GB";
        } else {
            str = i + " MB";
        }
        return str;
    }

    public static int getStreamCacheMb() {
        App app = App.instance;
        if (app != null && app.settings != null) {
            return app.settings.integer("stream_cache_mb", 1024);
        }
        return 1024;
    }

    /**
     * Any value other than "light" or "dark", null included, gets the system label; calling equals
     * on the literal keeps a null value from throwing.
     */
    public static String themeLabel(Context context, String str) {
        if ("light".equals(str)) {
            return context.getString(R.string.theme_light);
        }
        return "dark".equals(str) ? context.getString(R.string.theme_dark) : context.getString(R.string.theme_system);
    }

    public static void showThemeDialog(UiBuilder uiBuilder, HostActivity queueRunnable, Runnable runnable) {
        AppSettings appSettings = App.instance != null ? App.instance.settings : null;
        String text = appSettings != null ? appSettings.text("theme", "system") : "system";
        String[] strArr = {"system", "light", "dark"};
        String[] strArr2 = {uiBuilder.context.getString(R.string.theme_system), uiBuilder.context.getString(R.string.theme_light), uiBuilder.context.getString(R.string.theme_dark)};
        int i = 0;
        while (true) {
            if (i >= 3) {
                // A stored value not in the list selects the system option at index 0.
                i = 0;
                break;
            } else if (strArr[i].equals(text)) {
                break;
            } else {
                i++;
            }
        }
        // The stored values and their labels share indexes, so the listener writes back
        // strArr[which].
        DialogUtils.showSingleChoiceDialog(uiBuilder, R.string.settings_theme, strArr2, i, new SettingsListener(appSettings, strArr, runnable, queueRunnable, 0));
    }

    /** The lyric font size choice: stores the picked scale, then runs the callback. */
    public static final class Listener implements IntConsumer {
        public final AppSettings settings;
        public final float[] scales;
        public final Runnable done;

        public Listener(AppSettings settings, float[] scales, Runnable done) {
            this.settings = settings;
            this.scales = scales;
            this.done = done;
        }

        @Override
        public void accept(int which) {
            // The index must be within scales; the value is stored only when settings exist, but
            // the callback runs either way.
            if (settings != null) settings.putFloat(AppSettings.KEY_LYRIC_FONT_SCALE, scales[which]);
            if (done != null) done.run();
        }
    }

    /** A quality choice: hands the picked quality to the consumer. */
    public static final class QualityListener implements IntConsumer {
        public final Quality[] values;
        public final Consumer<Quality> consumer;

        public QualityListener(Quality[] values, Consumer<Quality> consumer) {
            this.values = values;
            this.consumer = consumer;
        }

        @Override
        public void accept(int which) {
            // The consumer must not be null, as it is called without a check.
            consumer.accept(values[which]);
        }
    }

    /**
     * The stream cache size choice (sizes in MB) or the theme choice (values, then the UI is
     * rebuilt through the host): stores the picked value, then runs the callback.
     */
    public static final class SettingsListener implements IntConsumer {
        public final AppSettings settings;
        public final Object values;
        public final Runnable done;
        public final HostActivity host;

        public SettingsListener(AppSettings settings, int[] sizes, UiBuilder ui, Runnable done) {
            this(settings, sizes, done, null);
        }

        /**
         * Tied to the theme dialog; the host given here is rebuilt after the value is stored.
         */
        public SettingsListener(AppSettings settings, String[] themes, Runnable done, HostActivity host, int kind) {
            this(settings, themes, done, host);
        }

        private SettingsListener(AppSettings settings, Object values, Runnable done, HostActivity host) {
            this.settings = settings;
            this.values = values;
            this.done = done;
            this.host = host;
        }

        @Override
        public void accept(int which) {
            if (settings != null) {
                // The runtime type of values decides the key: an int array writes the cache size
                // and a String array writes the theme.
                if (values instanceof int[]) settings.putInt("stream_cache_mb", ((int[]) values)[which]);
                else settings.putText("theme", ((String[]) values)[which]);
            }
            if (done != null) done.run();
            // Runs after the callback; the cast requires the host to be a MainActivity, and the
            // cache dialog passes no host, so it skips this.
            if (host != null) ((MainActivity) host).buildUi();
        }
    }
}
