package app.library;

import android.content.Context;

import com.zalveria.data.AppSettings;
import com.zalveria.data.MusicDao;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/** What the local-music scan reads: context, settings and DAO, plus its path and id helpers. */
public final class LibraryRepository {
    /** File extensions taken as audio when the MIME type does not say so. */
    public static final Set<String> DEFAULTS = Set.of("mp3", "flac", "m4a", "aac", "wav", "ogg", "opus", "ape", "wma", "aiff", "alac", "amr");

    public final Context context;
    public final AppSettings settings;
    public final MusicDao dao;

    public LibraryRepository(Context context, AppSettings settings, MusicDao dao) {
        this.context = context;
        this.settings = settings;
        this.dao = dao;
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** "\\Music//A/ " gives "Music/A"; blank gives "". */
    public static String normalizeFolder(String path) {
        String p = orEmpty(path).trim().replace('\\', '/').replaceAll("/+", "/");
        if (p.startsWith("/")) p = p.substring(1);
        return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    public static boolean isSupportedAudio(String displayName, String dataPath, String mime) {
        if (orEmpty(mime).toLowerCase(Locale.ROOT).startsWith("audio/")) return true;
        for (String name : new String[]{displayName, dataPath}) {
            String n = orEmpty(name);
            int dot = n.lastIndexOf('.');
            if (dot >= 0 && DEFAULTS.contains(n.substring(dot + 1).toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** True when either path is one of the folders or lies below one, ignoring case. */
    public static boolean isExcluded(String dataPath, String relativePath, List<String> folders) {
        for (String path : new String[]{normalizeFolder(dataPath), normalizeFolder(relativePath)}) {
            for (String folder : folders) {
                int n = folder.length();
                if (!path.isEmpty() && path.regionMatches(true, 0, folder, 0, n)
                        && (path.length() == n || path.charAt(n) == '/')) return true;
            }
        }
        return false;
    }

    /** The same file with the same tags gives the same id on every scan. */
    public static String trackKey(String title, String artist, long mediaId, long durationMs) {
        String tags = (orEmpty(title).trim() + '|' + orEmpty(artist).trim()).toLowerCase(Locale.ROOT) + '|' + durationMs / 1000L;
        return "local_" + mediaId + '_' + Integer.toHexString(tags.hashCode());
    }
}
