/* Stand-in for Firebase Analytics (needs Google's servers): keeps the logged events with their parameters. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    public static final List<Pair<String, Bundle>> logged = new CopyOnWriteArrayList<>();

    private FirebaseAnalytics() {
    }

    /**
     * Returns a new object on every call in this stub, while Firebase hands back one shared
     * instance.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        logged.add(new Pair<>(name, params));
    }

    public static final class Event {
        public static final String SIGN_UP = "sign_up";
        public static final String PURCHASE = "purchase";
    }

    public static final class Param {
        public static final String METHOD = "method";
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
    }
}
