package androidx.media3.exoplayer.audio;

import app.ui.UiBuilder;

import com.zalveria.data.AppSettings;

import java.util.List;

import org.json.JSONArray;

/**
 * The folder filter's done button (kind 2): the folders whose flag is off are stored as a JSON
 * array in "local_excluded_folders", then the callback (a rescan) runs when there is one.
 */
public final class FolderFilterListener implements Runnable {
    public final List<String> folders;
    public final boolean[] included;
    public final AppSettings settings;
    public final Runnable callback;

    public FolderFilterListener(List<String> folders, boolean[] included, AppSettings settings, UiBuilder ui, Runnable callback, int kind) {
        this.folders = folders;
        this.included = included;
        this.settings = settings;
        this.callback = callback;
    }

    @Override
    public void run() {
        JSONArray excluded = new JSONArray();
        for (int i = 0; i < folders.size(); i++) {
            if (!included[i]) excluded.put(folders.get(i));
        }
        settings.putText("local_excluded_folders", excluded.toString());
        if (callback != null) callback.run();
    }
}
