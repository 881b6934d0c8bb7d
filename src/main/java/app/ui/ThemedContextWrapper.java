/*
 * Wraps a base context with R.style.AppTheme while routing getAssets and getResources to a second
 * context, so lookups through this wrapper use that context's resources under the app theme.
 */
package app.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import com.zalveria.R;

public final class ThemedContextWrapper extends ContextThemeWrapper {
    public final Context resourceContext;

    public ThemedContextWrapper(Context baseContext, Context resourceContext) {
        super(baseContext, R.style.AppTheme);
        this.resourceContext = resourceContext;
    }

    @Override
    public AssetManager getAssets() {
        return resourceContext.getAssets();
    }

    @Override
    public Resources getResources() {
        return resourceContext.getResources();
    }
}
