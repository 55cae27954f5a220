/*
 * Checks a remote endpoint for a newer build on a background thread and reports through a Handler
 * bound to the looper of the thread that built the checker. The thread reads the channel, then
 * checks network, a daily throttle and external storage, and finally sends a query URL to
 * UpdateFetcher. The fetcher parses the JSON reply into the static downloadUrl and description,
 * then posts a message code. Code 65537 shows a dialog whose OK button starts
 * UpdateDownloadService. The context must be an Activity, because several methods cast it to reach
 * its preferences.
 */
package com.tallarex.ssknife.ruler;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    /**
     * When false, the daily throttle applies. When true, the throttle is skipped and a missing
     * network is reported with a toast.
     */
    private boolean silent;
    private String productId;
    private Context context;
    private int versionCode;
    private String manufacturer;
    private SharedPreferences preferences;
    private long lastUpdateTime;
    private boolean firstInstall;
    /**
     * Message code posted when external storage is not mounted, and it shows the update-error
     * toast.
     */
    private final int updateCode = 65540;
    private  String updateUrl;
    /**
     * Static and written by UpdateFetcher on the worker thread before it posts 65537, so the
     * dialog and startDownload read the values from the latest fetch.
     */
    private static String downloadUrl;
    private static String updateFlag = "";
    private static String description;
    /**
     * Runs on the constructing thread's looper, so toasts and dialogs are created there, not on
     * the worker thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted only after the reply parsed and both static fields were set.
                case 65537:
                    showUpdateDialog();
                    break;
                // Posted when the reply cannot be parsed. The about-screen text reset runs in its
                // own try block, so any failure there, such as a null static view, still lets the
                // toast show.
                case 65538:
                	try{
                		TallarexAbout.updateText.setText(context.getString(R.string.update));
            		}catch(Exception e){}
                    CustomToast.makeText(context, context.getString(R.string.tallarex_current_newest), 500).show();
                    break;
                case 65539:
                    // A missing network is only announced when the checker was made silent.
                    if (silent) {
                    	try{
                    		TallarexAbout.updateText.setText(context.getString(R.string.update));
                		}catch(Exception e){}
                        CustomToast.makeText(context, context.getString(R.string.tallarex_update_Err_Knife), 500).show();
                    }
                    break;
                case updateCode:
                    CustomToast.makeText(context, context.getString(R.string.tallarex_update_Err_Update), 500).show();
                    break;
            }
        }
    };

    static class DebugLog {
        /**
         * Writes verbose log lines under a fixed tag.
         */
        public static void log(String str) {
            Log.v("1234", str);
        }
    }
    private String marketChannel = "";
    private String productLabel = "";

    /**
     * productId is passed on to the download service under "sProductDisplayName".
     */
    public UpdateChecker(Context inContext, String inProductId, String inProductDisplayName, boolean inSilent) {
    	updateUrl = "https://update.example/api_update/index";
        context = inContext;
        silent = inSilent;
        productId = inProductId;
    }

    /**
     * Returns at once, and all results come back as handler messages.
     */
    public void checkUpdate() {
        UpdateCheckThread updateCheckThread = new UpdateCheckThread();
        updateCheckThread.start();
    }

    class UpdateCheckThread extends Thread {
        @Override
        public void run() {
            if (updateUrl == null && updateUrl.equalsIgnoreCase("")) {
                handler.sendEmptyMessage(65538);
                return;
            }
            // The channel is resolved before the network check, because it comes from local
            // preferences or assets.
            marketChannel = readMarketChannel();
            if (!isNetworkAvailable()) {
                handler.sendEmptyMessage(65539);
                return;
            }
            // A non-silent check returns with no message when shouldCheckUpdate says the last
            // check was under 24 hours ago.
            if (!silent && !shouldCheckUpdate())
                return;
            if (isSdCardMounted()) {
                fetchUpdateInfo();
            } else {
                handler.sendEmptyMessage(updateCode);
            }
        }
    }

    /**
     * Uses the value cached under "marketchannel" in the activity's preferences. Otherwise it
     * reads assets/channel.txt and caches the text after the first '='. Example: "channel=abc\n"
     * becomes "abc".
     */
    private String readMarketChannel() {
        String marketChannel;
        try {
            SharedPreferences pre = ((Activity) context).getPreferences(0);
            marketChannel = pre.getString("marketchannel", "");
            if (!marketChannel.equalsIgnoreCase("")) {
                return marketChannel;
            }
            InputStream fis = context.getAssets().open("channel.txt");
            byte[] buffer = new byte[512];
            // A single read of at most 512 bytes, so a longer file is cut off at 512.
            int count = fis.read(buffer);
            fis.close();
            // count is -1 for an empty file, which falls through to "unknown".
            if (count != -1) {
                marketChannel = new String(buffer, 0, count).trim().replaceAll("\n", "");
                marketChannel = marketChannel.split("=")[1].trim();
                SharedPreferences.Editor ed = pre.edit();
                ed.putString("marketchannel", marketChannel).commit();
                return marketChannel;
            }
        } catch (java.io.IOException e) {
        }
        // Reached on an IOException, such as a missing asset, and also when the file is empty.
        return "unknown";
    }

    private void showUpdateDialog() {
        // Skips the dialog while the download service is already running, so a second download is
        // not started.
        if (isDownloading()) {
            DebugLog.log("Update app is downloading");
            return;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(R.string.tallarex_update_available);
        // Not cancelable, so the user must press one of the two buttons. Both buttons reset the
        // about-screen text.
        alertBuilder.setMessage(description).setCancelable(false);
        alertBuilder.setPositiveButton(context.getString(R.string.tallarex_update_strOK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startDownload();
                        try{
                    		TallarexAbout.updateText.setText(context.getString(R.string.update));
                		}catch(Exception e){}
                    }
                });
        alertBuilder.setNegativeButton(context.getString(R.string.tallarex_update_strCancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	try{
                    		TallarexAbout.updateText.setText(context.getString(R.string.update));
                		}catch(Exception e){}
                    	
                    }
                });
        AlertDialog alert = null;
        // Failures while building or showing the dialog are only logged.
        try {
            alert = alertBuilder.create();
           
            alert.show();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
    }

    /**
     * Sends the product id under "sProductDisplayName" and the latest fetched downloadUrl under
     * "sWebPage" to UpdateDownloadService.
     */
    private void startDownload() {
        Intent intent = new Intent(context, UpdateDownloadService.class);
        Bundle bundle = new Bundle();
        bundle.putString("sProductDisplayName", productId);
        bundle.putString("sWebPage", downloadUrl);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Looks for a running service whose class name equals this class's package plus
     * ".UpdateDownloadService". Asking for Integer.MAX_VALUE entries returns the whole list.
     */
    private boolean isDownloading() {
        String packageName = getClass().getPackage().getName();
        DebugLog.log(packageName);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningService.size(); i++) {
            DebugLog.log(runningService.get(i).service.getClassName());
            if ((packageName + ".UpdateDownloadService").equals(runningService.get(i).service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the version code and a device id, builds the query URL and fetches it on the
     * current worker thread.
     */
    private boolean fetchUpdateInfo() {

        int screenHeight;
        int screenWidth;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        screenWidth = windowManager.getDefaultDisplay().getWidth();

        try {
            PackageManager pm = ((Activity) context).getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // If the lookup fails, versionCode keeps its previous value, which is 0 on a first
            // call.
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        preferences = ((Activity) context).getPreferences(0);
        productLabel = preferences.getString("productlabel", "");
        manufacturer = Build.MANUFACTURER.trim();
        manufacturer = manufacturer.replaceAll(" ", "");
        String smodel = android.os.Build.MODEL.trim();
        String androidversion = Build.VERSION.SDK;
        
        TelephonyManager tm=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId=tm.getDeviceId();
        // Concatenating with "" turns a null ANDROID_ID into the string "null", so unionId is
        // never null.
        String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String unionId = "";
        // Prefers the telephony device id. When that is empty or null, it falls back to
        // ANDROID_ID.
        if(TextUtils.isEmpty(deviceId)){
        	unionId =  androidId;
        }else{
        	unionId = deviceId;
        }
         // Query form: updateUrl?package=<name>&version=<code>&channel=<channel>&unionID=<id>. The
         // channel comes from getMarketChannel, not from the marketChannel field.
         String url = updateUrl + "?package=" + context.getPackageName() + "&version=" + versionCode +"&channel="+getMarketChannel(context)+"&unionID="+unionId;
        Log.e("111","url = "+url);
        // Any failure here is only logged, so the handler gets no message and the user sees
        // nothing.
        try {
            UpdateFetcher.fetch(url, handler);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (updateFlag.equals("true")) {
            return true;
        } else {
            return false;
        }
    }


	/**
     *  获取mainfest 中渠道号
     */
    public String getMarketChannel(Context context) {
        // Uses the value cached in the "MarketChannel" preferences file. Otherwise it reads the
        // CHANNEL manifest meta-data and caches it, which includes an "unknown" result.
        try {
            SharedPreferences pre = context.getSharedPreferences("MarketChannel",Context.MODE_MULTI_PROCESS );
            String channel = pre.getString("MarketChannel", "");
            if (!channel.equalsIgnoreCase("")) {
                return channel;
            }else{
                channel = getChannel(context);
                pre.edit().putString("MarketChannel", channel).commit();
                return channel;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }
    public static String getChannel(Context context) {
        String channel = readMetaData(context, "CHANNEL");
        // readMetaData returns "unknown" instead of null on failure, so that value passes straight
        // through.
        if (channel != null) {
            return channel;
        } else {
            return "unknown";
        }
    }

    /**
     * If the app has no meta-data, ai.metaData is null. The resulting exception is caught and
     * "unknown" is returned, as it is for a missing key.
     */
    private static String readMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object obj = ai.metaData.get(key);
            if (obj != null)
                return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }
    /**
     * The first run (firstInstall defaults to true) always checks. After that it returns false
     * until 24 hours have passed since the stored time, and each true result saves the current
     * time and clears firstInstall.
     */
    private boolean shouldCheckUpdate() {
        SharedPreferences preference = ((Activity) context).getPreferences(0);
        lastUpdateTime = preference.getLong("lastUpdateTime", System.currentTimeMillis());
        firstInstall = preference.getBoolean("firstInstall", true);
        // 3600000 * 24 = 86,400,000 ms, which fits in an int. Example: a check 23 hours after the
        // last one returns false.
        if (!firstInstall && lastUpdateTime + 3600000 * 24 >= System.currentTimeMillis()) {
            return false;
        }
        lastUpdateTime = System.currentTimeMillis();
        SharedPreferences.Editor edit = ((Activity) context).getPreferences(0).edit();
        edit.putLong("lastUpdateTime", lastUpdateTime);
        edit.putBoolean("firstInstall", false);
        edit.apply();
        return true;
    }

    /**
     * Returns false when there is no active network or when querying the connectivity service
     * throws.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = null;
        boolean result = false;
        try {
            connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                result = info.isAvailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean isSdCardMounted() {
        String sdCardState = Environment.getExternalStorageState();
        // Only a read-write MEDIA_MOUNTED state counts. A read-only or absent card returns false.
        if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static class UpdateFetcher {

        /**
         * Opens an HTTPS connection with CustomSSLSocketFactory and reads the whole reply. It
         * expects {"data":{"download_url":...,"des":...}}, and a missing key or bad JSON posts
         * 65538.
         */
        public static void fetch(String urlStr, Handler handler) throws MalformedURLException, IOException,
                Exception {
            URL url = new URL(urlStr);
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            CustomSSLSocketFactory sf = new CustomSSLSocketFactory();
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sf);

            // Sets process-wide connect and read timeout properties of 3000 ms.
            System.setProperty("sun.net.client.defaultConnectTimeout", "3000");
            System.setProperty("sun.net.client.defaultReadTimeout", "3000");

            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            String result = "" ;
            // Lines are joined without newlines. A read error is logged, and whatever text was
            // read so far is still parsed.
            try{
            	BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            	String line= null;
            	while((line=in.readLine())!=null){
            		result+=line;
            	}
            } catch (IOException e1) {
            	e1.printStackTrace();
			}
            
           try {
        	   JSONObject obj = new JSONObject(result);
        	   JSONObject data = obj.getJSONObject("data");
        	   downloadUrl = data.getString("download_url");
        	   description = data.getString("des");
        	   // The static fields are set before the message is posted, so handleMessage sees
        	   // this fetch's values.
        	   handler.sendEmptyMessage(65537);
           } catch (JSONException e) {
        	   e.printStackTrace();
        	   handler.sendEmptyMessage(65538);
           }
        }
    }
}
