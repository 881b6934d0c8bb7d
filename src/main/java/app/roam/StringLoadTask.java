/*
 * Repository work for the roam panel, keyed by one string and meant to run off the main thread.
 * Mode 0 checks whether the string is a favorite, and every other mode loads scene
 * recommendations. Each mode posts its outcome to the main thread inside a task that also carries
 * the panel.
 */
package app.roam;

import app.concurrent.AppExecutors;

import app.discover.ActionRunnable;

import app.result.LoadResult;

import app.playback.Content;
import app.playback.MusicRepository;

import tasks.SettingWriteTask;

/**
 * Roam panel async task keyed by a string: favorite check (mode 0), or
 * scene track load for the list dialog (mode 1).
 */
public final class StringLoadTask implements Runnable {

    public final int mode;
    public final RoamPanel owner;
    /**
     * Declared as Content, but the constructor accepts only a MusicRepository, so the casts hold.
     */
    public final Content repository;
    public final String text;

    public StringLoadTask(RoamPanel panel, MusicRepository repository, String text, int mode) {
        this.mode = mode;
        owner = panel;
        this.repository = repository;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                boolean favorite = ((MusicRepository) repository).isFavorite(text);
                // The string is posted back with the answer, so the main-thread task knows which
                // item the flag belongs to.
                AppExecutors.postToMain(new SettingWriteTask(owner, text, favorite, 4));
                return;
            }
            default: {
                // Asks for 10 recommendations for the scene and posts them through ActionRunnable
                // mode 16.
                LoadResult result = ((MusicRepository) repository).recommendForScene(10, text);
                AppExecutors.postToMain(new ActionRunnable(owner, result, 16));
                return;
            }
        }
    }

}
