package app.concurrent;

import android.widget.FrameLayout;

import androidx.media3.exoplayer.source.h_2;

import com.zalveria.MainActivity;

import app.ui.UiBuilder;

import java.util.function.BiConsumer;

/**
 * Loader completion that hands the result for a page and its container back to the main thread.
 */
public final class PageLoadCallback implements BiConsumer<Void, Throwable> {

    public final MainActivity activity;
    public final UiBuilder page;
    public final FrameLayout container;

    public PageLoadCallback(MainActivity activity, UiBuilder page, FrameLayout container) {
        this.activity = activity;
        this.page = page;
        this.container = container;
    }

    @Override
    public final void accept(Void value, Throwable error) {
        // The loader's Void value is dropped. Only the error, null on success, reaches the main
        // thread with the page and container.
        AppExecutors.postToMain(new h_2(activity, error, page, container, 2));
    }
}
