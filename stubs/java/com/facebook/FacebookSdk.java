/* Stand-in for the Facebook SDK (attribution and analytics need Facebook's servers): keeps the app id. */
package com.facebook;

public final class FacebookSdk {
    public static volatile String applicationId;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }
}
