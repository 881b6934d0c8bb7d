package app.player.ui;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;

/** Wraps each DefaultHttpDataSource so HTTP(S) URLs are checked before they are opened. */
public final class UrlLoggingDataSourceFactory implements DataSource.Factory {
    public final DefaultHttpDataSource.Factory httpFactory;

    public UrlLoggingDataSourceFactory(DefaultHttpDataSource.Factory httpFactory) {
        this.httpFactory = httpFactory;
    }

    /**
     * A new wrapper is built for each source, so every HTTP(S) URL it opens goes through the check
     * in UrlLoggingDataSource.open.
     */
    @Override
    public final DataSource createDataSource() {
        return new StreamCacheManager.UrlLoggingDataSource(httpFactory.createDataSource());
    }
}
