package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

public class IntentUtils {
    /**
     * The given PendingIntent flags, with FLAG_IMMUTABLE added from API 23 on.
     */
    public static int getPendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
