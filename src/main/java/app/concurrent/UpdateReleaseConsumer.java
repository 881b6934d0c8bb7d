/*
 * Calls MainActivity.refreshOnResume when an update check delivers a release. Kind 0 and every
 * other kind run the same call, and the release object itself is never read.
 */
package app.concurrent;

import com.zalveria.MainActivity;
import com.zalveria.update.UpdateClient;

import java.util.function.Consumer;

/**
 * Refreshes {@link MainActivity} when an update check delivers a release.
 */
public final class UpdateReleaseConsumer implements Consumer<UpdateClient.Release> {

    private static final int SILENT = 0;

    public final int kind;
    public final MainActivity activity;

    public UpdateReleaseConsumer(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(UpdateClient.Release release) {
        switch (kind) {
            case SILENT:
                activity.refreshOnResume();
                break;
            default:
                activity.refreshOnResume();
                break;
        }
    }
}
