/*
 * Shows a timed splash screen whose background follows an on/off toggle stored through
 * PreferenceUtils, then hands over to RulerActivity. initViews reads the stored toggle to pick the
 * background and the mini program. It then starts a request whose answer is only saved, so a
 * changed toggle takes effect on a later launch. The countdown, a skip tap and a background tap
 * all end in the timer's onFinish, which opens the main screen and closes this one. A background
 * tap also launches a WeChat mini program when WeChat is installed.
 */
package com.tallarex.ssknife.ruler;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.analytics.sdk.AnalyticsTracker;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements View.OnClickListener {
    private CountDownTimer countdownTimer;
    private TextView countdownLabel;
    /**
     * True when the stored toggle was "on"; it picks the background and the mini program id and
     * path used by onClick and openWechatMiniProgram.
     */
    private boolean jinjuTheme;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        initViews();

        //5.5 秒之后进入主界面
        countdownTimer = new CountDownTimer(5500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 5500 ms left shows "跳过(5)".
                countdownLabel.setText("跳过(" + String.valueOf(millisUntilFinished / 1000) + ")");
            }

            @Override
            public void onFinish() {
                // A second tap before this screen is gone must not open the main screen again.
                if (isFinishing()) return;
                RulerActivity.start(SplashActivity.this);
                finish();

            }
        }.start();
    }

    @Override
    protected void onResume() {
        AnalyticsTracker.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        AnalyticsTracker.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending tick or finish from touching the label or starting
        // RulerActivity after this screen is destroyed.
        countdownTimer.cancel();
    }

    private void initViews() {
        ConstraintLayout clSplash = (ConstraintLayout) findViewById(R.id.cl_splash);
        countdownLabel = (TextView) findViewById(R.id.tv_countdown);

        clSplash.setOnClickListener(this);
        countdownLabel.setOnClickListener(this);
        // This is the value saved by an earlier requestSdkConfig call; the request started below
        // does not change the background already chosen here.
        if ("on".equals(PreferenceUtils.getSdkToggle(getApplicationContext()))) {
            jinjuTheme = true;
            clSplash.setBackgroundResource(R.drawable.jinju);
        } else {
            jinjuTheme = false;
            clSplash.setBackgroundResource(R.drawable.xiyou);
        }

        requestSdkConfig();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cl_splash: {
                if (PackageChecker.isPackageInstalled(this, "com.tencent.mm")) {
                    // The timer is cancelled and onFinish is called by hand so the main screen
                    // opens at once; the mini program request below is sent after this screen has
                    // already called finish().
                    countdownTimer.cancel();
                    countdownTimer.onFinish();
                    if (jinjuTheme) {
                        AnalyticsTracker.onEvent(this, "splashWechatInstalled");
                        openWechatMiniProgram("YOUR_MINIPROGRAM_ID");
                    } else {
                        AnalyticsTracker.onEvent(this, "xiyouSuccess");
                        openWechatMiniProgram("YOUR_SECOND_MINIPROGRAM_ID");
                    }
                } else {
                    // Without WeChat, both failure events are recorded whatever the theme, and the
                    // countdown keeps running.
                    AnalyticsTracker.onEvent(this, "splashWechatNotInstalled");
                    AnalyticsTracker.onEvent(this, "xiyouError");
                    CustomToast.makeText(this, "请安装微信", 1000).show();
                }
            }
            break;
            case R.id.tv_countdown: {
                AnalyticsTracker.onEvent(this, "skip");
                countdownTimer.cancel();
                countdownTimer.onFinish();
            }
            break;
            default:
                break;
        }
    }

    private void openWechatMiniProgram(String id) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = id;
        // Only the non-jinju mini program gets a channel path; the jinju one opens with no path
        // set.
        if (!jinjuTheme) req.path = "?channel=example335";
        req.miniprogramType = 0;

        api.sendReq(req);
    }

    /**
     * 查询sdk开关状态并保存
     */
    private void requestSdkConfig() {
        RequestParams request = new RequestParams("https://update.example/api_toggle_sdk?");
        request.addParameter("package_name", getPackageName());
        try {
            // If the package lookup fails, the version parameter is left out and the request is
            // still sent.
            request.addParameter("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        request.addParameter("os_version", Build.VERSION.SDK);
        x.http().get(request, new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // getString throws JSONException when "jinjusdk" is missing or the body is not
                    // JSON; the catch then leaves the saved toggle unchanged.
                    String status = json.getString("jinjusdk");
                    Log.d("ceshi", "==" + status);
                    PreferenceUtils.saveSdkToggle(SplashActivity.this.getApplicationContext(), status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Failures are only logged, so the previously saved toggle stays in use.
                Log.d("ceshi", "==" + ex);
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {

            }
        });
    }
}
