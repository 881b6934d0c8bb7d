package com.zalveria;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Host part: Android creates the manifest's content providers (WorkManager's start-up among them)
 * just before Application.onCreate; Robolectric 4.18 leaves them out. This does it at that point,
 * after the device's own media provider (MediaStoreStandIn), which is up before any app starts.
 */
@Implements(Instrumentation.class)
public class ProvidersShadow extends ShadowInstrumentation {
    @Implementation
    @SuppressWarnings("unchecked")
    protected void callApplicationOnCreate(Application app) throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo p : providers != null ? providers : new ProviderInfo[0]) {
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(p.name), p.authority);
        }
        app.onCreate();
    }
}
