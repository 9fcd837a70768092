/*
 * Stand-in for Firebase's instance id (push tokens come from Google's servers). It issues one token
 * per process; while a run or a test marks the push server unreachable, the fetch fails.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId {
    public static volatile boolean serverReachable = true;
    public static final String token = UUID.randomUUID().toString();
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (!serverReachable) {
            return new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
        }
        return new Task<>(new InstanceIdResult(token), null);
    }
}
