/*
 * Handles Firebase Cloud Messaging for the library. A new push token is forwarded through
 * EventSender as a PUSH_TOKEN event. An incoming message becomes a high-priority notification
 * whose tap opens the stored activity or the launch activity. The title and text come from the
 * notification payload, or else from the data map. An optional image is downloaded inline before
 * the notification is posted.
 */
package com.ma.track.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ma.track.MATrackBuilder
import com.ma.track.model.entity.EventSent
import com.ma.track.network.EventSender
import com.ma.track.tools.NOTIFICATION_CHANNEL_ID

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class EventFirebaseMessagingService: FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token travels under the key "push_token" so the event consumer can find it in the
        // bundle.
        val bundle: Bundle = Bundle()
        bundle.putString("push_token", token)
        EventSender.sendEvent(EventSent(EventSent.Type.PUSH_TOKEN, bundle))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.i("FIREBASE","P0 = ${message.notification}")
        val context: Context = this
        // A tap reopens the activity class given to startInit, or the app's launch activity when
        // the process has none.
        val intent = MATrackBuilder.mActivity?.let { Intent(context, it::class.java) }
            ?: packageManager.getLaunchIntentForPackage(packageName)!!
        // The value is null when the data payload has no message_id.
        intent.putExtra("message_id", message.data["message_id"])
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP drops any
        // activities above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // UPDATE_CURRENT gives a waiting notification's intent this message's extras.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels are mandatory from Android O. The channel is created again on every message,
        // and the platform accepts repeat creation of the same id.
        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_MAX).apply {
                description = "Important Notifications"
                enableLights(true)
                // The pattern waits 0 ms, vibrates 1000 ms, pauses 500 ms, then vibrates 1000 ms.
                vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(notificationChannel)
            NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
        } else {
            NotificationCompat.Builder(context)
        }

        // The notification payload takes precedence; data-only messages fall back to the "title"
        // and "body" entries.
        builder.setContentTitle(message.notification?.title ?:  message.data["title"]?.toString())
        builder.setContentText(message.notification?.body?:  message.data["body"]?.toString())

        // The host application's own icon is used.
        builder.setSmallIcon(this.packageManager.getApplicationInfo(packageName, PackageManager.GET_CONFIGURATIONS).icon)
        builder.setAutoCancel(true)
        builder.setContentIntent(pendingIntent)
        builder.priority = NotificationCompat.PRIORITY_MAX

        // The download blocks until it finishes or fails; on failure the notification is posted
        // without a picture.
        message.notification?.imageUrl?.let { url ->
            val bitmap = getBitmapFromURL(url)
            bitmap?.let {
                builder.setStyle(NotificationCompat.BigPictureStyle()
                    .bigPicture(it))
                builder.setLargeIcon(it)
            }
        }

        // The fixed id 1 makes each new message replace the previous notification instead of
        // stacking.
        notificationManager.notify(1, builder.build())
    }

    /**
     * Returns null on IOException, and also when decodeStream cannot decode the bytes. The finally
     * block disconnects whether the read succeeds or throws.
     */
    private fun getBitmapFromURL(strURL: Uri): Bitmap? {
        return try {
            val url = URL(strURL.toString())
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.doInput = true
                connection.connect()
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
