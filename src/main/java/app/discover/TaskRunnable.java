package app.discover;

/** Pull-to-refresh (0), retry (1) and empty-state refresh (2) of a ChartsPage: each reloads it. */
public final class TaskRunnable implements Runnable {
    public final ChartsPage page;

    public TaskRunnable(ChartsPage page, int kind) {
        this.page = page;
    }

    @Override
    public void run() {
        page.reload();
    }
}
