package com.ma.track.model

import android.os.Handler
import android.os.Looper

import com.ma.track.model.entity.EventSent

import java.util.PriorityQueue

/**
 * Sends events one at a time in time order, events of the same time in the order they came. The
 * event in flight stays at the head until remove(); after failSend it is sent again RETRY_DELAY_MS
 * later.
 */
class EventQueue(private val sender: SendNextElement) {

    interface SendNextElement {
        fun sendElement(event: EventSent)
    }

    private class Queued(val event: EventSent, val order: Long) : Comparable<Queued> {
        override fun compareTo(other: Queued) = compareValuesBy(this, other, { it.event }, { it.order })
    }

    private val queue = PriorityQueue<Queued>()
    private var added = 0L
    private var inFlight: Queued? = null
    private val handler = Handler(Looper.getMainLooper())

    @Synchronized
    fun add(event: EventSent) {
        queue.add(Queued(event, added++))
        sendNext()
    }

    @Synchronized
    fun remove() {
        inFlight?.let { queue.remove(it) }
        inFlight = null
        sendNext()
    }

    @Synchronized
    fun failSend() {
        inFlight = null
        handler.postDelayed({ synchronized(this) { sendNext() } }, RETRY_DELAY_MS)
    }

    private fun sendNext() {
        if (inFlight != null) return
        queue.peek()?.let {
            inFlight = it
            sender.sendElement(it.event)
        }
    }

    companion object {
        const val RETRY_DELAY_MS = 5000L
    }
}
