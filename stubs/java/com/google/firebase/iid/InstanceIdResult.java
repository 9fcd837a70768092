/* Stand-in for Firebase's instance id result (see FirebaseInstanceId): the push token. */
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
