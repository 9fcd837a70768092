/*
 * Stand-in for the Facebook SDK's deferred app links (see FacebookSdk). The answer comes on another
 * thread, as from the server, and carries no link unless a run or a test has set deferredTargetUrl.
 */
package com.facebook.applinks;

import android.content.Context;
import android.os.Bundle;

public final class AppLinkData {
    public static volatile String deferredTargetUrl;

    private final Bundle argumentBundle;

    private AppLinkData(Bundle argumentBundle) {
        this.argumentBundle = argumentBundle;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        final String url = deferredTargetUrl;
        new Thread(() -> {
            AppLinkData data = null;
            if (url != null) {
                Bundle bundle = new Bundle();
                bundle.putString("target_url", url);
                data = new AppLinkData(bundle);
            }
            handler.onDeferredAppLinkDataFetched(data);
        }).start();
    }

    public Bundle getArgumentBundle() {
        return argumentBundle;
    }
}
