/* Stand-in for the Facebook SDK's event names (see FacebookSdk). */
package com.facebook.appevents;

public final class AppEventsConstants {
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
    public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
    public static final String EVENT_NAME_SUBSCRIBE = "Subscribe";

    private AppEventsConstants() {
    }
}
