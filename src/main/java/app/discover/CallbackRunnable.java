/*
 * Wraps one deferred action on a DailyPage adapter's page as a Runnable: action 1 plays the page's
 * tracks from index 0, while action 0 and every other value call reload(true) on the page.
 */
package app.discover;

import app.action.UiHelpers;

/**
 * Reloads the track list page of an adapter, or plays its tracks from the start (action 1).
 */
public final class CallbackRunnable implements Runnable {
    public final int action;
    public final DailyPage.DailyAdapter adapter;

    public CallbackRunnable(DailyPage.DailyAdapter adapter, int action) {
        this.action = action;
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        int action = this.action;
        DailyPage.DailyAdapter adapter = this.adapter;
        switch (action) {
            case 0:
                adapter.page.reload(true);
                return;
            case 1:
                {
                    DailyPage page = adapter.page;
                    UiHelpers.playTracks(page.uiFactory.context, page.tracks, 0);
                    return;
                }
            // Unknown action codes fall back to the same reload as action 0.
            default:
                adapter.page.reload(true);
                return;
        }
    }
}
