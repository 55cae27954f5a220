/*
 * Holds the ruler folder path under the external storage root.
 */
package com.tallarex.ssknife.ad.model;

import android.os.Environment;

public class RulerStorage {
    public static String rootDir = Environment.getExternalStorageDirectory()+ "/ruler/";

}
