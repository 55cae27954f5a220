/*
 * Runs the About screen's update check against the local HTTPS update server and checks each
 * outcome. A newer version is offered in a dialog, then downloaded by UpdateDownloadService and
 * handed to the installer. An up-to-date app gets a toast, and missing network or external storage
 * get their own error toasts. Before each test the phone-state permission is granted, external
 * storage is mounted and the server is started.
 */
package com.tallarex.ssknife.ruler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.tallarex.ssknife.ad.model.RulerStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phoneAsInstalled() throws Exception {
        // An installer grants the manifest's permissions of an app that targets SDK 22.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Storage is mounted by default, so only noSdCardSaysSo sees it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts the server once; later calls find it listening and return.
        UpdateServer.start();
    }

    private TallarexAbout tapUpdate() {
        TallarexAbout about = Robolectric.buildActivity(TallarexAbout.class).setup().get();
        // Clicks through the static field, which this screen's onCreate has just set.
        TallarexAbout.updateText.performClick();
        return about;
    }

    private void assertToast(int message) throws InterruptedException {
        // The check runs off the main thread, so the toast appears only once its result reaches
        // the main looper.
        Waits.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        TallarexAbout about = tapUpdate();
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the description from the server's answer.
        assertEquals("Version 2: steadier markers.", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work of the click so the service start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(about).getNextStartedService();
        assertEquals(UpdateDownloadService.class.getName(), download.getComponent().getClassName());

        // Robolectric only records started services, so the test builds the service from the
        // recorded intent and handles that intent on this thread.
        Robolectric.buildIntentService(UpdateDownloadService.class, download).create().handleIntent();
        File apk = new File(RulerStorage.rootDir, app.getPackageName() + ".apk");
        // The saved file must match the server's APK byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/ruler-2.apk")), Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's data is a file URI whose path is the downloaded APK.
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    @Test
    public void latestVersionSaysItIsTheNewest() throws Exception {
        // With the installed versionCode raised to 2, the server has nothing newer, so the check
        // gives the up-to-date toast and no dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        tapUpdate();
        assertToast(R.string.tallarex_current_newest);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noNetworkSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the check reports the network error toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapUpdate();
        assertToast(R.string.tallarex_update_Err_Knife);
    }

    @Test
    public void noSdCardSaysSo() throws Exception {
        // Overrides the mounted state set before each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tapUpdate();
        assertToast(R.string.tallarex_update_Err_Update);
    }
}
