package app.discover;

/**
 * Reloads a track list page: action 0 reloads with {@code true}, any other action with {@code false}.
 */
public final class ToggleRunnable implements Runnable {
    public final int action;
    public final DailyPage page;

    public ToggleRunnable(DailyPage page, int action) {
        this.action = action;
        this.page = page;
    }

    @Override
    public final void run() {
        int action = this.action;
        DailyPage page = this.page;
        // Only 0 reloads with true. Every other value, including negatives, reloads with false.
        switch (action) {
            case 0:
                page.reload(true);
                return;
            default:
                page.reload(false);
                return;
        }
    }
}
