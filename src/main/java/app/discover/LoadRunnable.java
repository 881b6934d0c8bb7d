/*
 * Asks the repository for one page of playlists by index and key, then posts the result with mode
 * and append to the main thread as a PlaybackErrorTask.
 */
package app.discover;

import app.concurrent.AppExecutors;
import app.result.LoadResult;
import app.playback.Content;
import app.playback.MusicRepository;

/**
 * Fetches a page in the background and hands the result to the main thread.
 */
public final class LoadRunnable implements Runnable {

    public final PlaylistPage owner;
    /**
     * Declared as Content, but always a MusicRepository, since the constructor accepts only that;
     * the cast in run relies on this.
     */
    public final Content source;
    public final String key;
    public final int index;
    public final int mode;
    public final boolean append;

    public LoadRunnable(PlaylistPage owner, MusicRepository source, String key, int index, int mode, boolean append) {
        this.owner = owner;
        this.source = source;
        this.key = key;
        this.index = index;
        this.mode = mode;
        this.append = append;
    }

    @Override
    public void run() {
        LoadResult result = ((MusicRepository) source).playlists(index, key);
        AppExecutors.postToMain(new PlaybackErrorTask(owner, mode, result, append));
    }
}
