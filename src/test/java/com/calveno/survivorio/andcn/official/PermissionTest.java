/*
 * Drives the activity's camera-permission flow under Robolectric and checks what it reports back
 * to Unity. Each test sets the shadow grant state and the rationale flag, calls requestPermission
 * or the system result callback directly, and clicks dialog buttons. It then reads the last
 * OnPermissionResult, OnPermissionAction or OnPermissionDescription message. The rationale flag
 * picks the branch: when true, the user sees an explaining dialog or a plain Denied. When false
 * after a denial, a permanent-denial dialog offers the settings screen. A later onResume reports a
 * grant made outside the app.
 */
package com.calveno.survivorio.andcn.official;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PermissionTest extends GameTestBase {
    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Sets the shadow package manager's answer to shouldShowRequestPermissionRationale for CAMERA,
     * which decides which dialog the activity shows.
     */
    private void rationale(boolean show) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, show);
    }

    /**
     * Passes only if the last system request asked for exactly CAMERA. getLastRequestedPermission
     * gives null when nothing was requested, so reading it then would throw.
     */
    private void assertSystemAsked() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
    }

    private String result() throws Exception {
        return last("OnPermissionResult").getString("param");
    }

    @Test
    public void aGrantedPermissionIsReportedAtOnce() throws Exception {
        // The shadow application starts with the permission not granted.
        assertFalse(activity.checkPermission(CAMERA));
        shadowOf(app).grantPermissions(CAMERA);
        assertTrue(activity.checkPermission(CAMERA));
        // Once granted, the request answers Granted without going to the system, which the null
        // last request below confirms.
        activity.requestPermission(CAMERA, "scan codes");
        assertEquals("Granted", result());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void theRationaleDialogAgreesRefusesOrExplains() throws Exception {
        // With the rationale flag true, the request shows the explaining dialog, whose message
        // begins with the reason passed in.
        rationale(true);
        activity.requestPermission(CAMERA, "scan codes");
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("scan codes"));
        // Agreeing goes on to the system request.
        click(AlertDialog.BUTTON_POSITIVE);
        assertSystemAsked();

        // Each request opens a fresh explaining dialog, and refusing it reports Denied.
        activity.requestPermission(CAMERA, "scan codes");
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Denied", result());

        activity.requestPermission(CAMERA, "scan codes");
        // The neutral button opens a second dialog, titled with the detailed explanation.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("权限详细说明", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void theSystemResultIsGrantedDeniedOrPermanentlyDenied() throws Exception {
        // No grant and a false rationale flag by default, so the request goes straight to the
        // system.
        activity.requestPermission(CAMERA, "scan codes");
        assertSystemAsked();
        String[] asked = {CAMERA};
        // The system's answer is simulated by calling the callback directly with request code
        // 15888 and a one-entry result.
        activity.onRequestPermissionsResult(15888, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Granted", result());

        rationale(true);
        // A denial while a rationale is still allowed is an ordinary Denied.
        activity.onRequestPermissionsResult(15888, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Denied", result());

        rationale(false);
        // A denial with no rationale allowed counts as permanent and shows a dialog; its negative
        // button reports PermanentlyDenied.
        activity.onRequestPermissionsResult(15888, asked, new int[]{PackageManager.PERMISSION_DENIED});
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("PermanentlyDenied", result());

        activity.onRequestPermissionsResult(15888, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // Its positive button reports SettingsOpened and starts the app-details settings screen.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("SettingsOpened", last("OnPermissionAction").getString("param"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(CAMERA);
        // A grant made while away is reported when the activity resumes.
        activity.onResume();
        assertEquals("Granted", result());
    }

    @Test
    public void returningFromSettingsReportsTheGrant() throws Exception {
        activity.requestPermission(CAMERA, "scan codes");
        // Resuming while still denied sends no result at all.
        activity.onResume();
        assertFalse(methods().contains("OnPermissionResult"));
        shadowOf(app).grantPermissions(CAMERA);
        activity.onResume();
        assertEquals("Granted", result());
    }

    @Test
    public void permissionDescriptionsComeFromTheTableOrTheDefault() throws Exception {
        // A known permission gets its own text; any other gets the default text, with the
        // permission name echoed in the "permission" field.
        activity.getPermissionDescription(CAMERA);
        assertEquals("相机权限用于拍照分享和头像设置功能", last("OnPermissionDescription").getString("param"));
        activity.getPermissionDescription("android.permission.NFC");
        assertEquals("此权限用于提供相关功能", last("OnPermissionDescription").getString("param"));
        assertEquals("android.permission.NFC", last("OnPermissionDescription").getString("permission"));
    }
}
