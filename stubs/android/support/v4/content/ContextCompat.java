/*
 * Stand-in for the support library's ContextCompat, whose served version lacks
 * startForegroundService. Written from its caller; it hands on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static void startForegroundService(Context context, Intent intent) {
        // Unlike the support library, never falls back to startService below API 26.
        context.startForegroundService(intent);
    }
}
