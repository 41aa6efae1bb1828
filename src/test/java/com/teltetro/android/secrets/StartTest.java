/*
 * Resolves the launcher activity declared in the manifest through the package manager, as the
 * system does at launch. On a first start with no password set, that activity must forward to
 * ActivityInit.
 */
package com.teltetro.android.secrets;

import static com.teltetro.android.secrets.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does: the launcher activity of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartOpensInit() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().resolveActivity(main, 0);
        AppDriver.serveSecret(null);
        // The resolved class is loaded by name, so the test follows whichever activity the
        // manifest marks as launcher.
        Activity a = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        assertEquals(ActivityInit.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
