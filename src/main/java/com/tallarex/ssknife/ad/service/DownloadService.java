/*
 * Runs apk downloads as a started service and shows their progress in a notification. Each start
 * intent with a non-empty "key" extra carries a serialized AdDomain and a reply Messenger, and a
 * DownloadTask receives the ad's URL, file name, names, tracking URL lists and the internal
 * handler. The task reports back through messages 65538 to 65541, and the handler owns the single
 * notification builder, so 65538 must arrive before any progress, finish or error message. A
 * receiver registered for the service's lifetime turns note broadcasts into message 65542, which
 * posts an "installed" notification that opens NoteActivity.
 */
package com.tallarex.ssknife.ad.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.tallarex.ssknife.ad.model.AdDomain;
import com.tallarex.ssknife.ad.util.PrefsHelper;
import com.tallarex.ssknife.ad.util.UtFileProvider;
import com.tallarex.ssknife.ad.view.NoteActivity;
import com.tallarex.ssknife.ruler.R;

import java.io.File;

public class DownloadService extends Service {
    NotificationManager notificationManager;
    /**
     * The builder is created only by initNotification (message 65538), so it is null until then,
     * and messages 65539 to 65541 would throw if sent first.
     */
    NotificationCompat.Builder builder;
    Notification notification;
    Context context;
    Messenger replyMessenger;
    AdDomain adDomain;
    public static int notifyIntervalMs = 1000;
    NoteReceiver noteReceiver;
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        noteReceiver = new NoteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ut.activate.intent.note");
        // The connectivity action is registered, but onReceive acts only on the note action, so
        // those broadcasts are ignored.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(noteReceiver, filter);
        Log.w("onCreate", "Start new download Service");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("onStartCommand", "Start new download Service");
        // A null intent carries no download, so this start is stopped and the service asks not to
        // be recreated.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String key = intent.getStringExtra("key");
        // The key only gates the download, and its value is not used further. A start without it
        // returns without calling stopSelf.
        if(!TextUtils.isEmpty(key)){
            // Each start overwrites these fields, and the task gets its values as constructor
            // arguments at start time.
            replyMessenger = (Messenger) intent.getExtras().get("messenger");
            adDomain = (AdDomain) intent.getSerializableExtra("ad_domain");
            new DownloadTask(this,adDomain.getActionUrl(),adDomain.getFileName(),adDomain.getAppName(),
                    adDomain.getPackageName(),replyMessenger,handler).execute(adDomain.getStartDownloadUrls(), adDomain.getFinishDownloadUrls(), adDomain.getInstalledUrls(),
                    adDomain.getActiveUrls());
        }else{
            Log.w("", "Failto Start new download Service");
            return START_NOT_STICKY;
        }
        // Returns the default start mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        if(noteReceiver != null) {
            unregisterReceiver(noteReceiver);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 is the notification id for 65539 to 65541, and 65542 uses an id read from
            // preferences instead.
            int notifyId = msg.arg1;
            Bundle bundle = msg.getData();
            String name = bundle.getString("name");
            switch (msg.what) {
                // set up the download notification
                case 65538:
                    initNotification(name);
                    break;
                // download progress update
                case 65539:
                    int progress = msg.arg2;
                    // A progress of zero or less shows only the waiting text and leaves the bar
                    // where it was.
                    if(progress > 0) {
                        builder.setProgress(100, progress, false);
                        builder.setContentTitle("下载中:" + name).setContentText("下载进度:" + progress + "%");
                    }else{
                        builder.setContentTitle("下载中:" + name).setContentText("应用下载中...");
                    }
                    notification = builder.build();
                    notificationManager.notify(notifyId, notification);
                    break;
                // download finished: tapping the notification installs the apk
                case 65540:
                    // Drops queued progress updates so that a late one cannot overwrite the
                    // finished state.
                    if(handler.hasMessages(65539)) {
                        handler.removeMessages(65539);
                    }
                    String file = bundle.getString("filepath");
                    builder.setContentTitle("下载完成:" + name).setContentText("点击安装").setProgress(100, 100, false).setAutoCancel(true);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The same URI rule as in AdHandler.installApk applies: a provider content URI
                    // with read permission for SDK 24 and above, and a file URI below that.
                    if (Build.VERSION.SDK_INT>23){
                        File apkFile = new File(file);
                        Uri uri = UtFileProvider.getUriForFile(context,"ut.ruler.application.fileprovider",apkFile);
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        installIntent.setDataAndType(uri,"application/vnd.android.package-archive");
                    }else {
                        installIntent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
                    }
                    PendingIntent installPendingIntent = PendingIntent.getActivity(context, 0, installIntent, 0);
                    notification = builder.setContentIntent(installPendingIntent).build();
                    notificationManager.notify(notifyId, notification);
                    break;
                // download error
                case 65541:
                    builder.setContentTitle("下载出错:"+name).setContentText("下载出错").setAutoCancel(true);
                    notification = builder.build();
                    notificationManager.notify(notifyId, notification);
                    break;
                // app installed: tapping the notification opens the note activity
                case 65542:
                    try {
                        // Here name is a package name, and the app name and note id are read from
                        // preferences keyed by that package. A missing or non-numeric note id
                        // makes parseInt throw, and a null builder (no 65538 in this service
                        // instance) throws too. The empty catch then means no notification is
                        // shown.
                        String appName = PrefsHelper.getString(DownloadService.this.context,
                                "apps_name",name);
                        builder.setContentTitle("安装完成:"+appName).setContentText("点击打开").setProgress(100, 0, false).setAutoCancel(true);
                        Intent intent = new Intent(context, NoteActivity.class);
                        intent.putExtra("pkg",name);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String noteIdText = PrefsHelper.getString(DownloadService.this.context,
                                "apps_note",name);
                        int noteId = Integer.parseInt(noteIdText);
                        // The note id serves as both the request code and the notification id, so
                        // each package gets its own PendingIntent and notification, and
                        // FLAG_UPDATE_CURRENT refreshes its pkg extra.
                        PendingIntent pIntent = PendingIntent.getActivity(context, noteId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notification = builder.setContentIntent(pIntent).build();
                        notificationManager.notify(noteId, notification);
                    }catch (Exception e){
                    }
                    break;
            }
        }
    };
    private void initNotification(String name){
        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels are required from Android O, and creating a channel whose id
        // already exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notification_med", "simple", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        builder = new NotificationCompat.Builder(context, "notification_med");
        builder.setContentTitle("开始下载:"+name)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.note_def))
                .setSmallIcon(R.drawable.note_def)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(false)
                .setContentText("下载进度:" + 0 + "%")
                .setProgress(100, 0, false);
        notification = builder.build();
    }
    private class NoteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ut.activate.intent.note".equals(intent.getAction())) {
                String name = intent.getStringExtra("pkg");
                if(handler!=null) {
                    Message message = Message.obtain();
                    message.what = 65542;
                    // arg1 and arg2 are set, but case 65542 reads only the name from the data
                    // bundle.
                    message.arg1 = -1;
                    message.arg2 = 100;
                    Bundle data = new Bundle();
                    data.putString("name", name);
                    message.setData(data);
                    handler.sendMessage(message);
                }
            }
        }
    }
}
