/*
 * Checks under Robolectric that the manifest, resources and application class are joined: the
 * application object is a DalnoniaApplication, the package's launcher activity and the provider
 * authority each resolve to the expected class, and app_name reads back as "Dalnonia".
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manifest, the resource table and the application class are joined as Android joins them. */
@RunWith(RobolectricTestRunner.class)
public class BuildWiringTest {
    @Test
    public void manifestAndResourcesAreWired() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(ctx instanceof DalnoniaApplication);
        PackageManager pm = ctx.getPackageManager();
        // setPackage limits resolution to this app's own package, so only its MAIN/LAUNCHER
        // activity can answer.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        ResolveInfo launcher = pm.resolveActivity(main, 0);
        assertEquals("com.dalnonia.dalnonia.ProcessImageActivity", launcher.activityInfo.name);
        // resolveContentProvider looks up by authority, so this passes only if the manifest gives
        // DataContentProvider an authority equal to its own class name.
        ProviderInfo provider = pm.resolveContentProvider("com.dalnonia.dalnonia.DataContentProvider", 0);
        assertEquals("com.dalnonia.dalnonia.DataContentProvider", provider.name);
        assertEquals("Dalnonia", ctx.getString(R.string.app_name));
    }
}
