/*
 * Turns milliseconds into a clock string; minutes are padded only when hours are shown, seconds
 * always.
 */
package com.music.sharrymannsongs;

/** Formats a play time. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; 65000 → "1:05", negative → "0:00". */
    public static String format(int ms) {
        // Integer division drops the rest: 3599999 ms → 3599 s → "59:59"; zero and negatives give
        // 0.
        int totalSeconds = (ms > 0) ? ms / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        StringBuilder text = new StringBuilder();
        // 3725000 ms → 1 h, 2 min, 5 s → "1:02:05".
        if (hours > 0) {
            text.append(hours).append(':');
            if (minutes < 10) {
                text.append('0');
            }
        }
        text.append(minutes).append(':');
        if (seconds < 10) {
            text.append('0');
        }
        return text.append(seconds).toString();
    }
}
