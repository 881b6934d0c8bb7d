/*
 * Does RecentSection's history work on the IO executor and posts the follow-up through
 * AppExecutors.postToMain. Action 0 clears play history through the DAO and bumps the repository's
 * interaction counter when a DAO exists. It then posts RecentClearAction action 1 to reload the
 * list, even if nothing was cleared. Any other action reads up to 100 recent tracks and posts them
 * in an ActionRunnable with code 11.
 */
package app.library;

import app.discover.ActionRunnable;
import app.concurrent.AppExecutors;
import app.playback.Content;
import app.playback.MusicRepository;

import com.zalveria.data.MusicDao;
import com.zalveria.source.MusicModels;

import java.util.List;

public final class RecentHistoryTask implements Runnable {
    public final int action;
    public final RecentSection owner;
    public final Content host;

    public RecentHistoryTask(RecentSection owner, MusicRepository controller, int action) {
        this.owner = owner;
        this.host = controller;
        this.action = action;
    }

    @Override
    public void run() {
        int action = this.action;
        Content host = this.host;
        RecentSection owner = this.owner;
        switch (action) {
            case 0: {
                MusicRepository controller = (MusicRepository) host;
                MusicDao dao = controller.dao;
                if (dao != null) {
                    dao.clearPlayHistory();
                    controller.interactionCounter.incrementAndGet();
                }
                AppExecutors.postToMain(new RecentClearAction(owner, 1));
                break;
            }
            default: {
                MusicRepository controller = (MusicRepository) host;
                List<MusicModels.CanonicalTrack> fresh = controller.getRecentTracks(100);
                AppExecutors.postToMain(new ActionRunnable(owner, fresh, 11));
                break;
            }
        }
    }
}
