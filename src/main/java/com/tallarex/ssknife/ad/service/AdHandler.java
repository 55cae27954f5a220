/*
 * Runs ad loading as numbered messages on one Handler. Message 1 checks the network and leads to a
 * background server fetch (2), whose parsed ads return as message 3 and go to a new AdLoadTask;
 * failures and user actions become message 5, which reports to the AdListener. Message 8 fetches
 * the same config in the background and stores the raw string in the application, and message 9
 * later rebuilds ads from that cached string without using the network. Messages 6 and 7 stop and
 * resume through the shared active flag and the current loadTask, and fetchConfig supplies the
 * JSON array text that parseAds and fetchAds turn into AdInfo lists.
 */
package com.tallarex.ssknife.ad.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.ViewGroup;

import com.tallarex.ssknife.RulerApp;
import com.tallarex.ssknife.ad.listener.AdListener;
import com.tallarex.ssknife.ad.model.AdInfo;
import com.tallarex.ssknife.ad.model.DeviceInfo;
import com.tallarex.ssknife.ad.util.Logger;
import com.tallarex.ssknife.ad.util.NetUtils;
import com.tallarex.ssknife.ad.util.StreamUtils;
import com.tallarex.ssknife.ad.util.UtFileProvider;
import com.tallarex.ssknife.ruler.MyApplicatioin;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdHandler extends Handler {
    Activity activity;
    /**
     * isRetry and isFirstLoad are passed unchanged to every AdLoadTask, and the shown code only
     * ever sets them to false.
     */
    Boolean isRetry ;
    Boolean isFirstLoad;
    ViewGroup container;
    String adType,posId;
    /**
     * Cleared by message 6 and set again by message 7; it is volatile because it is a plain field
     * shared with the handler's looper thread.
     */
    volatile Boolean active = true;
    AdListener listener;
    String packageName;
    /**
     * Holds the task from the latest message 3 and stays null until ads arrive, so messages 4, 6,
     * 7 and the arg2 88 case check it first.
     */
    AdLoadTask loadTask;
    RulerApp app;
    /**
     * Use this constructor when loading and showing ads, because messages 4 and 5 call the
     * listener directly and message 3 passes the container to the task.
     */
    public AdHandler(Activity activity,ViewGroup container,String adType, String posId, final AdListener listener){
        isRetry = false;
        isFirstLoad = false;
        app = MyApplicatioin.getApp();
        this.activity = activity;
        this.container = container;
        this.listener = listener;
        this.adType = adType;
        this.posId = posId;
        NetUtils.init(activity.getApplicationContext());
    }
    /**
     * Leaves container and listener null, so messages 4 and 5 would fail with this instance;
     * message 8 needs neither field.
     */
    public AdHandler(Activity activity,String adType, String posId){
        isRetry = false;
        isFirstLoad = false;
        app = MyApplicatioin.getApp();
        this.activity = activity;
        this.adType = adType;
        this.posId = posId;
        NetUtils.init(activity.getApplicationContext());
    }
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what){
            // fetch the ad config in the background and cache it in the application
            case 8:
                // fetchConfig blocks on network I/O, so it runs off the handler thread, and a null
                // result from a failed fetch is stored as is.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String configStr = fetchConfig(activity, adType, posId);
                        app.setAdConfig(configStr);
                    }
                }).start();
                break;
            // check the network before requesting ads
            case 1:
                // arg1 5 marks "no network"; message 5 passes any arg1 other than 10 or 11 to
                // onAdResult(arg1, false), so the listener sees onAdResult(5, false).
                if(!NetUtils.isNetworkAvailable(activity)) {
                    Message networkMessage = Message.obtain();
                    networkMessage.what = 5;
                    networkMessage.arg1 = 5;
                    sendMessage(networkMessage);
                    System.out.println("NET DISCONNECTED !!!");
                }else {
                    sendEmptyMessage(2);
                }
                break;
            // request ads from the server
            case 2:
                // The fetch runs on its own thread, and sendMessage from there queues the result
                // back onto this handler's looper, where message 3 runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<AdInfo> ads = fetchAds();
                        // fetchAds returns an empty list rather than null when the config is
                        // missing or unparsable, so network and server errors also reach this
                        // branch; arg1 1 reaches the listener as onAdResult(1, false).
                        if (ads.size() > 0) {
                            Message message = Message.obtain();
                            message.obj = ads;
                            message.what = 3;
                            sendMessage(message);
                        }else {
                            System.out.println("Getting infos fail!!!");
                            Message message = Message.obtain();
                            message.what = 5;
                            message.arg1 = 1;
                            sendMessage(message);
                        }
                    }
                }).start();
                break;
            // load the received ads
            case 3:
                // a fetch that ends after the stop message loads nothing
                if (!active) break;
                // msg.obj must be the List<AdInfo> built by message 2 or 9; the unchecked cast
                // fails only when an element is used.
                List<AdInfo> ads = (List<AdInfo>) msg.obj;
                loadTask = new AdLoadTask(activity,container,ads,isRetry,isFirstLoad,AdHandler.this);
                loadTask.execute("");
                break;
            // downloaded apk is ready to install
            case 4:
                listener.onAdEvent(15);
                // The sender puts the apk path under "filepath" and the package name under "pkg"
                // in the message's data bundle.
                String apkPath = msg.getData().getString("filepath");
                installApkFrom(activity,apkPath);
                packageName = msg.getData().getString("pkg");
                Logger.debug("apkPkgName:"+packageName);
                // The task is resumed after the installer is launched, so ad loading continues
                // once the install screen appears.
                if(loadTask != null) {
                    loadTask.resume();
                }
                break;
            // report an ad event to the listener
            case 5:
                Boolean action = false;
                int act = msg.arg1;
                // arg1 10 and 11 are reported as successes, and arg2 then picks the follow-up: 10
                // with 88 starts the task's download, 11 with 16 opens the bundled url, and 11
                // with 14 also reports onAdResult(14, false). For example, arg1 11, arg2 16 gives
                // onAdResult(11, true), onAdEvent(16), then an ACTION_VIEW for the url.
                if(act == 10){
                    listener.onAdResult(act,true);
                    // The sender must put a Float in obj for arg1 10, because any other type
                    // throws ClassCastException on the handler thread.
                    float percent = (float)(msg.obj);
                    int param = msg.arg2;//逻辑类型
                    if(param == 88){
                        if(loadTask != null) {
                            loadTask.startDownload();
                        }
                    }
                }else if(act == 11){
                    listener.onAdResult(act,true);
                    int code = msg.arg2;
                    if(code == 16) {
                        listener.onAdEvent(code);
                        String url = msg.getData().getString("url");
                        // A null url or no app that can view it throws here, and the catch only
                        // prints the trace, so the handler keeps running.
                        try {
                            Uri uri = Uri.parse(url);
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(viewIntent);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else if(code == 14){
                        listener.onAdResult(code,false);
                    }
                }else {
                    listener.onAdResult(act,false);
                }
                break;
            // Besides stopping the task, this drops every queued message and callback on this
            // handler, so results already queued for 2, 3 or 5 are discarded. A fetch thread still
            // running can post message 3 later, which is why message 3 checks active.
            case 6:
                active = false;
                if(loadTask != null) {
                    loadTask.stop();
                }
                removeCallbacksAndMessages(null);
                break;
            // Resuming does not fetch again, so if no task exists nothing loads until another
            // message 1 or 9 is sent.
            case 7:
                active = true;
                if(loadTask != null) {
                    loadTask.resume();
                }
                break;
            // build ads from the config cached in the application
            case 9:
                // This runs on the handler thread with no network. If message 8 has not finished
                // or stored nothing usable, parseAds returns an empty list and the arg1 1 failure
                // path is taken.
                List<AdInfo> cachedAds = parseAds(app.getAdConfig());
                if (cachedAds.size() > 0) {
                    Message message = Message.obtain();
                    message.what = 3;
                    message.obj = cachedAds;
                    sendMessage(message);
                }else {
                    System.out.println("Getting infos fail!!!");
                    Message message = Message.obtain();
                    message.what = 5;
                    message.arg1 = 1;
                    sendMessage(message);
                }
                break;
        }
    }
    private void installApkFrom(Activity activity, String apkPath){
        installApk(activity, apkPath);
    }
    private void installApk(Context context,String path){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT>23){
            Uri uri = UtFileProvider.getUriForFile(context,"ut.ruler.application.fileprovider",new File(path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri,"application/vnd.android.package-archive");
        }else {
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        }

        context.startActivity(intent);
    }
    /**
     * A parse error in the outer array stops the loop and returns the ads collected so far.
     * Entries that parseAd rejects as null are skipped, and every kept ad gets style 2 and this
     * handler's adType.
     */
    public List<AdInfo> parseAds(String str){
        List<AdInfo> adInfos = new ArrayList<>();
        try {
            JSONArray ads = new JSONArray(str);
            for (int i = 0; i < ads.length(); i++) {
                AdInfo one = parseAd((ads.get(i).toString()));
                if (one != null) {
                    one.setAdStyle(2);
                    one.setAdType(this.adType);
                    adInfos.add(one);
                }
            }
        }catch (Exception e){
        }
        return adInfos;
    }
    /**
     * Parses the same way as parseAds, but on a fresh network config, so it blocks and must run
     * off the handler thread. A null config makes the JSONArray constructor throw, and an empty
     * list comes back.
     */
    public List<AdInfo> fetchAds(){
        List<AdInfo> adInfos = new ArrayList<>();
        Logger.debug("tttt:"+adType);

        String config = fetchConfig(this.activity,adType, posId);

            try {
                JSONArray ads = new JSONArray(config);
                for (int i = 0; i < ads.length(); i++) {
                    AdInfo one = parseAd((ads.get(i).toString()));
                    if (one != null) {
                        one.setAdStyle(2);
                        one.setAdType(this.adType);
                        adInfos.add(one);
                    }
                }
            }catch (Exception e){
            }
        return adInfos;
    }
    /**
     * Every key read here is required: any missing key or wrong type throws, and the method
     * returns null, so callers skip that entry. For showType "html", showContent is Base64-decoded
     * with flag 0 (DEFAULT) as UTF-8 into showSource. Any other showType uses the image URL as
     * showSource and also needs the icon, title and content text. showContent is read again after
     * the branch, so it is required in both cases.
     */
    public AdInfo parseAd(String adJson){
        AdInfo info = null;
        try {
            info = new AdInfo();
            JSONObject json = new JSONObject(adJson);
            info.setCpId(json.getString("cpId"));
            Logger.debug("cpId AD_STR:"+json.getString("cpId"));
            info.setDiffHandle(json.getBoolean("diffHandle"));
            Logger.debug("diffHandle AD_STR:"+json.getBoolean("diffHandle"));
            info.setImageRation(json.getDouble("imageRation"));
            Logger.debug("imageRation AD_STR:"+json.getDouble("imageRation"));
            info.setActionDeepLink(json.getString("actionDeepLink"));
            Logger.debug("actionDeepLink AD_STR:"+json.getString("actionDeepLink"));
            String type = json.getString("showType");
            info.setShowType(json.getString("showType"));
            info.setActionType(json.getString("actionType"));
            if(type.equals("html")){
                String encodedHtml = json.getString("showContent");
                String html = new String(Base64.decode(encodedHtml,0),"UTF-8");
                Logger.debug("showContent AD_STR0:"+html);
                info.setShowSource(html);
            }else {
                info.setShowSource(json.getString("showImageUrl"));
                info.setShowIconUrl(json.getString("showIconUrl"));
                info.setShowTitle(json.getString("showTitle"));
                info.setShowContent(json.getString("showContent"));
            }
            Logger.debug("showContent AD_STR:"+json.getString("showContent"));
            info.setImageWidth(json.getInt("imageWidth"));
            info.setImageHeight(json.getInt("imageHeight"));
            info.setActionUrl(json.getString("actionUrl"));
            // The name is the current millisecond time plus a fixed suffix, for example
            // 1700000000000utt.apk. Ads parsed within the same millisecond get the same name.
            info.setFileName(System.currentTimeMillis() + "utt.apk");
            info.setActionDownloadSize(json.getInt("actionDownloadSize"));
            info.setExpTime(json.getLong("expTime"));
            info.setAppName(json.getString("appName"));
            Logger.debug("appName AD_STR:"+json.getString("appName")+"/"+info.getAppName());
            JSONArray showUrls = json.getJSONArray("upShowUrl");
            Logger.debug("show AD_STR:"+showUrls.toString());
            info.setShowUrls(toStringList(showUrls));
            info.setClickUrls(toStringList(json.getJSONArray("upClickUrl")));
            info.setStartDownloadUrls(toStringList(json.getJSONArray("upStartDownloadUrl")));
            info.setFinishDownloadUrls(toStringList(json.getJSONArray("upFinishDownloadUrl")));
            info.setInstalledUrls(toStringList(json.getJSONArray("upInstalledUrl")));
            info.setActiveUrls(toStringList(json.getJSONArray("upActiveUrl")));

            // adExt must be present in every ad, although its fields are read only when cpId is
            // "OneMob".
            JSONObject adExt = json.getJSONObject("adExt");
            Logger.debug("ad_ext AD_STR:"+adExt.toString());
            if(info.getCpId().equals("OneMob")) {
                info.setHrefType(adExt.getInt("hrefType"));
                info.setRtp(adExt.getBoolean("rtp"));
                info.setRtp1(adExt.getBoolean("rtp1"));
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return info;
    }
    /**
     * Each element goes through toString, so numbers become their text and nested objects become
     * JSON text. The list is returned as a raw List.
     */
    public List toStringList(JSONArray jsonArray) throws Exception {
        List<String> list = new ArrayList<>();
        for (int j = 0; j < jsonArray.length(); j++) {
            list.add(jsonArray.get(j).toString());
        }
        Logger.debug("listTemp AD_STR:"+list.size());
        return list;
    }
    /**
     * Returns the raw response text on HTTP 200 when it passes the cpId check below, and null on
     * any other status, on a connection or read error, or when that check fails.
     */
    public String fetchConfig(Context context,String adType, String posId){
        String adStr = null;
        String dir1 = System.getenv("EXTERNAL_STORAGE") + "/android/resource";
        String dir = dir1 + "/config_media";
        DeviceInfo info = DeviceInfo.getInstance(context);
        // For example, a mac of "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
        String ssid = info.mac.replaceAll(":","").toUpperCase();
        NetUtils.hash(info.imsi+info.imei+ssid);
        // Whatever the prefix, op ends up as the first five characters of imsi, for example
        // "460011234567890" gives "46001". When imsi is null or empty, op stays "00000".
        String op = "00000";
        if(info.imsi!=null&&!"".equals(info.imsi)){
            op = info.imsi.startsWith("46000")||info.imsi.startsWith("46002")||info.imsi.startsWith("46007")?
                    info.imsi.substring(0,5):info.imsi.startsWith("46001")||
                    info.imsi.startsWith("46006")?info.imsi.substring(0,5):
                    info.imsi.startsWith("46003")||info.imsi.startsWith("46005")?
                                            info.imsi.substring(0,5):info.imsi.substring(0,5);
        }
        HttpURLConnection conn = null;
        try {
        // adSize, screenSize and screen_size all carry info.screenSize, longitude and latitude are
        // always "0", and netType is read from the activity field rather than the context
        // parameter.
        String url = "https://media.ad-server.example/api/getMedia?"+
                "hostPackageName="+info.hostPackageName+
                "&hostAppVersion="+info.hostAppVersion+
                "&os_version="+info.osVersion+
                "&adType="+adType+
                "&posId="+posId+
                "&adSize="+info.screenSize+
                "&os="+"android"+
                "&osLang="+ Locale.getDefault().getLanguage()+
                "&country="+ Locale.getDefault().getCountry()+
                "&screenSize="+info.screenSize+
                "&operatorCode="+op +
                "&netType="+DeviceInfo.getNetType(activity)+
                "&mac="+info.mac+
                "&sdkVersion="+"00000001"+
                "&imei="+info.imei+
                "&imsi="+info.imsi+
                "&model="+info.model+
                "&brand="+info.brand+
                "&vendor="+info.vendor+
                "&density="+info.density+
                "&screen_size="+info.screenSize+
                "&osId="+info.osId+
                "&hostId="+ "YOUR_HOST_ID"+
                "&ssid="+info.ssid+
                "&stationCode="+info.stationCode+
                "&longitude="+"0"+
                "&latitude="+"0";
        Logger.debug(url);

        URL urlObj = new URL(url);
        conn = (HttpURLConnection) urlObj.openConnection();
        conn.setRequestMethod("GET");
        // The connect and read limits are 30 seconds each, and the call blocks the calling thread
        // for up to that long.
        conn.setConnectTimeout(30 * 1000);
        conn.setReadTimeout(30 * 1000);
        conn.connect();
        // Any status other than 200 leaves adStr null, and the status is only logged.
        if (conn.getResponseCode() == 200) {
            InputStream inputStream = conn.getInputStream();
            String res = StreamUtils.readString(inputStream);
            Logger.debug("get config_STR:"+res);
            try {
                // the response is only accepted if its first entry carries a cpId
                JSONArray jArray = new JSONArray(res);
                int len = jArray.length();
                // An empty array skips the check and is returned as "[]", which parseAds and
                // fetchAds turn into an empty list. A first entry without cpId makes getString
                // throw, and res becomes null.
                if (jArray != null && len > 0) {
                    String cfg = jArray.get(0).toString();
                    JSONObject json = new JSONObject(cfg);
                    String cpId = json.getString("cpId");
                    Logger.debug("start configStr:"+cfg);

                }
            }catch (Exception e){
                e.printStackTrace();
                res = null;
            }
            inputStream.close();
            adStr = res;
            }else{
            Logger.debug("server start configStr:"+conn.getResponseCode());
            }
        }catch (Exception e){
            e.printStackTrace();
            adStr = null;
        }
        Logger.debug("ttt LOAD_AD_CONFIG");
        return adStr;
    }
}
