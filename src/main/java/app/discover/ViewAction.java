/*
 * Runs one discover-page action chosen by an integer code, so a single Runnable type serves many
 * buttons. Codes 0, 1, 2 and 5 force a feed reload, and code 0 skips it once the page is
 * destroyed. The other codes open a page or change the UI through the host, cast to MainActivity,
 * and do nothing when the host is null.
 */
package app.discover;

import com.zalveria.MainActivity;
import app.search.SearchPanel;

public final class ViewAction implements Runnable {
    public final int action;
    public final DiscoverPage owner;

    public ViewAction(DiscoverPage owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    public final void run() {
        int action = this.action;
        var owner = this.owner;
        // Codes 3 and 10 both open the playlist page, and code 4 and the default both open the
        // charts page.
        switch (action) {
            case 0: {
                // Only this code checks for destruction, so a delayed callback does not reload a
                // page that is gone.
                if (!owner.destroyed) {
                    owner.loadFeed(true, false);
                }
                return;
            }
            case 1: {
                owner.loadFeed(true, false);
                return;
            }
            case 2: {
                owner.loadFeed(true, false);
                return;
            }
            case 3: {
                var host = owner.host;
                // Each push builds a new page from the discover page's host and UI builder.
                if (host != null) ((MainActivity)host).pushPage(new PlaylistPage(host, owner.ui));
                return;
            }
            case 4: {
                var host = owner.host;
                if (host != null) ((MainActivity)host).pushPage(new ChartsPage(host, owner.ui));
                return;
            }
            case 5: {
                owner.loadFeed(true, false);
                return;
            }
            case 6: {
                var h = owner.host;
                if (h != null) ((MainActivity)h).showSearchBar();
                return;
            }
            case 7: {
                var host = owner.host;
                if (host != null) ((MainActivity)host).pushPage(new SearchPanel(host, owner.ui));
                return;
            }
            case 8: {
                var host = owner.host;
                if (host != null) ((MainActivity)host).pushPage(new DailyPage(host, owner.ui));
                return;
            }
            case 9: {
                var host = owner.host;
                // Switches the host to tab index 1 instead of pushing a page.
                if (host != null) ((MainActivity)host).selectTab(1);
                return;
            }
            case 10: {
                var host = owner.host;
                if (host != null) ((MainActivity)host).pushPage(new PlaylistPage(host, owner.ui));
                return;
            }
            // Any code above 10, or a negative one, lands here and opens the charts page.
            default: {
                var host = owner.host;
                if (host != null) ((MainActivity)host).pushPage(new ChartsPage(host, owner.ui));
                return;
            }
        }
    }
}
