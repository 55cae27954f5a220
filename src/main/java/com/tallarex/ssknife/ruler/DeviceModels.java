/*
 * Keeps static lists of device model strings, one array per model group, a static on/off flag, and
 * a lookup of the screen size saved in the private "screen" preferences file.
 */
package com.tallarex.ssknife.ruler;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceModels {
    public static boolean sizeCacheEnabled = true;
    public static String[] noteModels = {"N7100","GT-N7105","SGH-T889","SHV-E250","SC-02E","SGH-N025","SCH-N719","N7102","SGH-I317","SCH-I605","SCH-R950","SPH-L900"};
    public static String[] s4Models = {"GT-I9500","I9505","E300s","SGH-I337","M919","I545","L720","R970","GT-I9502","GT-I959","SC-04E","SHV-E330","GT-I9505","GT-R970","Gt-I9506","SGH-I337","SCH-I545","SGH-M919","SGH-M919","SGH-S970","GT-I9507"};
    public static String[] s4ZoomModels = {"SM-C101","SM-C105"};
    public static String[] s3Models = {"I9300","I939","I9305","M440S","SGH-I748","SC-03E","SGH-N035"};
    public static String[] s2Models = {"I9100","I919","W999","SPH-D710","SC-02C","SHW-M250","I777","I929","SCH-W999","I9108"};

    /**
     * Returns the int stored under "screenSize", or -1 when nothing has been saved, so callers
     * must treat -1 as "no saved size".
     */
    public static int getSavedScreenSize(Context context){
        SharedPreferences prefs = context.getSharedPreferences("screen", Context.MODE_PRIVATE);
        return prefs.getInt("screenSize",-1);
    }

}
