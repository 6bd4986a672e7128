// Stand-in for Google's Firebase Analytics, which cannot run here: it writes each call to Logcat.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }

    public void setUserId(String id) {
        Log.i("FirebaseAnalytics", "userId " + id);
    }
}
