/*
 * Nested listener type for receiving updated download task lists.
 */
package app.playback;

import com.zalveria.data.DownloadTaskEntity;

import java.util.List;

public interface DownloadObserver {
    interface Listener {
        void onDownloadsUpdated(List<DownloadTaskEntity> tasks);
    }
}
