/*
 * Handles each intent on the IntentService's worker thread. It takes the name and download address
 * from the extras and streams the file to <name>.apk in the storage folder. Only after a complete
 * download does it start an ACTION_VIEW intent for the package installer. An IOException is logged
 * and ends the call, so no installer opens for a partial file.
 */
package com.tallarex.ssknife.ruler;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tallarex.ssknife.ad.model.RulerStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the update that UpdateChecker found into RulerStorage.rootDir, off the main thread,
 * then opens the package installer on it. It stops itself once the work is done.
 */
public class UpdateDownloadService extends IntentService {

    public UpdateDownloadService() {
        super("UpdateDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String productId = intent.getStringExtra("sProductDisplayName");
        String webPage = intent.getStringExtra("sWebPage");
        File dir = new File(RulerStorage.rootDir);
        // mkdirs returns false when the folder already exists; the result is ignored, and a real
        // failure shows up as an IOException from FileOutputStream.
        dir.mkdirs();
        // A file of the same name is overwritten; in UpdateCheckTest the name is the app's package
        // name.
        File apk = new File(dir, productId + ".apk");
        try {
            InputStream in = new URL(webPage).openStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at the end of the stream and may fill less than the buffer,
                // so only count bytes are written each pass.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            Log.e("UpdateDownloadService", "download failed: " + webPage, e);
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // A Service has no task of its own, so starting an activity from it needs a new task.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
    }
}
