/*
 * Stand-in for the AppMetrica SDK (not served here; analytics needs its servers). It only keeps what
 * the app reports, so a run or a test can read it back.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import com.yandex.metrica.profile.UserProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class YandexMetrica {
    public static volatile String apiKey;
    public static volatile boolean autoTracking;
    public static final List<String> events = new CopyOnWriteArrayList<>();
    public static final List<UserProfile> profiles = new CopyOnWriteArrayList<>();

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        apiKey = config.apiKey;
    }

    public static void enableActivityAutoTracking(Application application) {
        autoTracking = true;
    }

    public static void reportEvent(String eventName) {
        events.add(eventName);
    }

    public static void reportUserProfile(UserProfile profile) {
        profiles.add(profile);
    }
}
