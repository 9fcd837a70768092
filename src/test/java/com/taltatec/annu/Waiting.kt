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

/**
 * Robolectric drops the main looper's messages between tests, and with them the completion of an
 * event still in flight; so a test that sends events waits here until the SDK's queue is empty.
 */
fun waitForTrackerQueue() {
    val queue = com.ma.track.network.EventSender.eventQueue
    val events = queue.javaClass.getDeclaredField("queue").apply { isAccessible = true }.get(queue) as java.util.Queue<*>
    waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        synchronized(queue) { events.isEmpty() }
    }
}
