/*
 * Checks the start of the app: SplashActivity passes its Intent on to Main_Activity, the answer to
 * the storage permission request is recorded in the "permission" preference, and "start_from" "2"
 * opens the world list.
 */
package com.miveno.mcredstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    // Job 1: the launcher's SplashActivity hands on to Main_Activity, which records the permission and shows the catalogue.
    @Test
    public void splashOpensCatalogue() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main_Activity.class.getName(), next.getComponent().getClassName());
        // The splash screen finishes once it has started Main_Activity.
        assertTrue(splash.isFinishing());

        // Granted before Main_Activity starts, so startup itself records "GRANTED".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main_Activity activity = Robolectric.buildActivity(Main_Activity.class, next).setup().get();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_All_Buildings);
        assertEquals(activity.getString(R.string.ab_buildings), activity.toolbar_tittle.getText().toString());
        assertEquals("GRANTED", AppTestSupport.pref("permission"));
    }

    // Main_Activity asks for storage; a refusal shows the toast, a later grant records GRANTED.
    @Test
    public void permissionAnswers() {
        // No permission is granted here, so Main_Activity asks for it, and the test answers by
        // calling the result callback itself.
        Main_Activity activity = Robolectric.buildActivity(Main_Activity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("WRITE_Denied", ShadowToast.getTextOfLatestToast());
        // A refusal shows the "WRITE_Denied" toast and stores no "permission" value at all.
        assertNull(AppTestSupport.pref("permission"));

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("GRANTED", AppTestSupport.pref("permission"));
    }

    // "start_from" "2" opens the world list once, with flag "1".
    @Test
    public void startFromTwoOpensWorldList() {
        AppTestSupport.setPref("start_from", "2");
        Main_Activity activity = AppTestSupport.startMain();
        assertTrue(AppTestSupport.current(activity) instanceof Fragment_Choose_Map);
        assertEquals("1", AppTestSupport.pref("flag"));
        // "start_from" is reset to "0", so the world list opens only on this start.
        assertEquals("0", AppTestSupport.pref("start_from"));
    }
}
