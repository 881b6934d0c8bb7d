/*
 * Reloads the first page of a PlaylistPage by calling loadPage(1, true) when run.
 */
package app.discover;

/**
 * Every code, including unknown ones, ends in loadPage(1, true).
 */
public final class RetryRunnable implements Runnable {

    /**
     * Read only by the switch in run, where every branch makes the same call.
     */
    public final int code;
    public final PlaylistPage target;

    public RetryRunnable(PlaylistPage target, int code) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void run() {
        switch (code) {
            case 0:
                target.loadPage(1, true);
                break;
            case 1:
                target.loadPage(1, true);
                break;
            default:
                target.loadPage(1, true);
                break;
        }
    }
}
