/*
 * Launches SplashActivity through the app's launcher intent and checks each way it can leave. A
 * countdown opens the ruler after 5.5 s, a tap on the label opens it at once, and a tap on the
 * picture needs WeChat and otherwise shows a toast. The last test starts the local update server.
 * It shows that the SDK toggle the server sends is saved while the splash is open, but changes the
 * background only on the next launch.
 */
package com.tallarex.ssknife.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This also checks that the manifest makes SplashActivity the launcher activity.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    private void assertRulerOpened(SplashActivity splash) {
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(RulerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isForeground", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void countdownOpensRulerAfterFiveAndAHalfSeconds() throws Exception {
        SplashActivity splash = launch();
        TextView label = splash.findViewById(R.id.tv_countdown);
        assertEquals("跳过(5)", label.getText().toString());
        // idleFor advances the main looper's fake clock. After 5000 ms the label shows 0, but
        // nothing has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("跳过(0)", label.getText().toString());
        assertFalse(splash.isFinishing());
        // The ruler opens only 500 ms after the label reaches 0, 5.5 s after launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertRulerOpened(splash);
    }

    @Test
    public void tappingTheLabelSkipsTheCountdown() throws Exception {
        SplashActivity splash = launch();
        // Clicking the label opens the ruler at once, with no clock advanced.
        splash.findViewById(R.id.tv_countdown).performClick();
        assertRulerOpened(splash);
    }

    @Test
    public void tappingThePictureWithoutWechatAsksToInstallIt() throws Exception {
        SplashActivity splash = launch();
        splash.findViewById(R.id.cl_splash).performClick();
        // With no WeChat package installed, the activity only shows a toast and stays open.
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void tappingThePictureWithWechatOpensRulerAndTheMiniProgram() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature("0102")};
        // The package is added to the shadow package manager before launch, so the check made on
        // the tap finds it.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        SplashActivity splash = launch();
        splash.findViewById(R.id.cl_splash).performClick();
        assertRulerOpened(splash);
        // The SDK took the request; its signature check refuses this stand-in WeChat package.
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            // The request counts as sent if any line logged under the SDK's tag starts with
            // sendReq; ShadowLog keeps android.util.Log output.
            sent |= item.msg.startsWith("sendReq");
        }
        assertTrue(sent);
    }

    @Test
    public void sdkToggleFromServerPicksTheNextLaunchBackground() throws Exception {
        // Returns at once if another test has already started the server.
        UpdateServer.start();
        SplashActivity first = launch();
        View picture = first.findViewById(R.id.cl_splash);
        assertEquals(R.drawable.xiyou, shadowOf(picture.getBackground()).getCreatedFromResId());
        // The toggle is fetched on a background thread; Waits runs the looper until it has been
        // saved as on.
        Waits.until(() -> "on".equals(PreferenceUtils.getSdkToggle(app)));
        // The open splash keeps its picture after the toggle is saved.
        assertEquals(R.drawable.xiyou, shadowOf(picture.getBackground()).getCreatedFromResId());

        View next = launch().findViewById(R.id.cl_splash);
        // A new launch reads the saved toggle and shows the other picture.
        assertEquals(R.drawable.jinju, shadowOf(next.getBackground()).getCreatedFromResId());
    }
}
