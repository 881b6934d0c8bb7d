/*
 * Stores a new count and total into a SettingsPage and redraws it, so the stats caption shows
 * them.
 */
package app.ui.settings;

public final class StatsRefresher implements Runnable {
    public final SettingsPage page;
    public final int count;
    public final int total;

    public StatsRefresher(SettingsPage page, int count, int total) {
        this.page = page;
        this.count = count;
        this.total = total;
    }

    @Override
    public final void run() {
        SettingsPage settingsPage = this.page;
        settingsPage.statsCount = count;
        settingsPage.statsTotal = total;
        // rebuild replaces views, so this has to run on the main thread.
        settingsPage.rebuild();
    }
}
