/*
 * Writes a settings switch's new value under one of four keys chosen by index, the same keys
 * rebuild reads when it draws the switches. Index 3 or higher lands in the default branch. The
 * value arrives as an Object and is cast to Boolean. With no settings object, nothing is stored
 * for any index.
 */
package app.ui.settings;

import app.concurrent.AppExecutors;
import app.download.CoordinatorTask;
import app.download.DownloadManager;

import com.zalveria.App;
import com.zalveria.data.AppSettings;

import java.util.function.Consumer;

/** Stores a settings switch's new value under the key chosen by index. */
public final class SettingsToggle implements Consumer {
    /**
     * 0 is wifi_only_download, 1 is auto_resume_queue, 2 is lyric_show_translation, and any other
     * value is lyric_show_romanization.
     */
    public final int index;
    /**
     * May be null, because rebuild passes whatever App.instance held at the time.
     */
    public final AppSettings settings;

    public SettingsToggle(AppSettings settings, int index) { this.index = index; this.settings = settings; }

    @Override
    public final void accept(Object obj) {
        int index = this.index; AppSettings settings = this.settings;
        switch (index) {
            case 0: {
                Boolean enable = (Boolean) obj;
                if (settings != null) {
                    settings.putBool("wifi_only_download", enable);
                    // Switched off: downloads waiting for Wi-Fi are queued again at once.
                    DownloadManager downloads = App.instance != null ? App.instance.downloader : null;
                    // Turning the option on starts no task; work goes to the I/O executor only
                    // when it is turned off and a downloader exists.
                    if (!enable && downloads != null) AppExecutors.ioExecutor.execute(new CoordinatorTask(downloads, 5));
                    return;
                }
                return;
            }
            case 1: {
                Boolean enable = (Boolean) obj;
                if (settings != null) {
                    settings.putBool("auto_resume_queue", enable);
                    return;
                }
                return;
            }
            case 2: {
                Boolean enable = (Boolean) obj;
                if (settings != null) {
                    settings.putBool("lyric_show_translation", enable);
                    return;
                }
                return;
            }
            default: {
                Boolean enable = (Boolean) obj;
                if (settings != null) {
                    settings.putBool("lyric_show_romanization", enable);
                    return;
                }
                return;
            }
        }
    }
}
