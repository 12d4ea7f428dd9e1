// Stand-in for the app's analytics SDK (com.AppTracker), written for this app's callers; it records nothing.
package com;

import android.content.Context;

public class AppTracker {
    public static void trackLaunch(Context context) {
    }
}
