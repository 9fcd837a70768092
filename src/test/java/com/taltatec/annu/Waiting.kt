package com.taltatec.annu

import android.os.Looper

import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper while background threads (coroutines, okhttp, Rx) finish, until the
 * condition holds; fails after the timeout.
 */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
