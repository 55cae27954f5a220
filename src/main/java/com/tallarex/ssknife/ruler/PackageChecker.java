/*
 * Reports whether a package is installed by asking the package manager for its info. Also holds an
 * intent action string and two extra-key strings for a status-bar color request.
 */
package com.tallarex.ssknife.ruler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageChecker {

    public static String setColorAction = "com.zte.mifavorlauncher.support.SET_SB_COLOR";
    public static String foreColorKey = "foreColor";
    public static String bgColorKey = "bgColor";
    public static boolean isPackageInstalled(Context context,String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        // getPackageInfo throws NameNotFoundException for an absent package, which is logged and
        // leaves packageInfo null, so null means false.
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }


}
