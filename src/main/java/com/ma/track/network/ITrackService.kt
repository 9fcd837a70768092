/*
 * Declares the suspend calls the tracker client can make. Each returns an Int paired with a
 * nullable String. getToken is the only call that takes a DeviceInfo and no token string. Each of
 * the twelve send methods takes a token string plus an EventSent, so any token they need has to be
 * obtained before they are called.
 */
package com.ma.track.network

import com.ma.track.model.entity.DeviceInfo
import com.ma.track.model.entity.EventSent

import kotlin.Pair

internal interface ITrackService {
    suspend fun getToken(deviceInfo: DeviceInfo): Pair<Int, String?>
    suspend fun sendPushToken(token: String, eventSent: EventSent): Pair<Int, String?>
    suspend fun sendRegistrationEvent(token: String, eventSent: EventSent): Pair<Int, String?>
    suspend fun sendAuthorizationEvent(token: String, eventSent: EventSent): Pair<Int, String?>
    suspend fun sendUpdateProfile(token: String, eventSent: EventSent): Pair<Int, String?>
    suspend fun sendSwitchPartner(token: String, eventSent: EventSent): Pair<Int, String?>
    suspend fun sendOpenEvent(token: String, eventSent: EventSent): Pair<Int, String?>
    suspend fun sendCloseEvent(token: String, eventSent: EventSent): Pair<Int, String?>
    suspend fun sendOpenNativeEvent(token: String, eventSent: EventSent): Pair<Int, String?>
    suspend fun sendOpenPushEvent(token: String, eventSent: EventSent): Pair<Int, String?>
    suspend fun sendDepositEvent(token: String, eventSent: EventSent): Pair<Int, String?>
    suspend fun sendWithdrawalEvent(token: String, eventSent: EventSent): Pair<Int, String?>
    suspend fun sendPlaceBetEvent(token: String, eventSent: EventSent): Pair<Int, String?>
}
