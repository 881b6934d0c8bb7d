/*
 * Uses a plain Application, so only the packaged manifest and resources are exercised, not App's
 * start-up. It reads the package name and versions from the PackageManager and checks that
 * getString with a format argument gives the same result as String.format on the raw about_version
 * string. It also checks that AppTheme resolves windowBackground.
 */
package com.zalveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manifest, the resource apk and R made by aapt reach Robolectric and agree with the code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildResourcesTest {
    @Test
    public void manifestStringsAndThemeResolve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("com.zalveria", info.packageName);
        assertEquals("1.0.7", info.versionName);
        assertEquals(10007, info.getLongVersionCode());
        assertEquals(app.getString(R.string.about_version, "1.0.7"), String.format(app.getString(R.string.about_version), "1.0.7"));
        assertTrue(app.getString(R.string.about_version, "1.0.7").contains("1.0.7"));
        // Index 0 of the TypedArray is the single attribute requested; the array is recycled once
        // read.
        TypedArray a = new ContextThemeWrapper(app, R.style.AppTheme).obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        assertTrue(a.hasValue(0));
        a.recycle();
    }
}
