/* Stand-in for the Facebook SDK's event logger (see FacebookSdk): keeps the logged event names. */
package com.facebook.appevents;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppEventsLogger {
    public static final List<String> logged = new CopyOnWriteArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logged.add(eventName);
    }
}
