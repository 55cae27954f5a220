/*
 * Holds ruler state in static fields shared across the process: a default scale of 5.0, a changed
 * flag, and a last index and mode.
 */
package com.tallarex.ssknife.ruler;

/**
 * 尺子的状态
 */
public class RulerState {
    public static double defaultScale = 5.0;
    public static boolean changed = false;
    public static int lastIndex = -1;
    public static int mode = 0;
}
