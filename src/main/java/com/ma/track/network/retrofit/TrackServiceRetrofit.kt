/*
 * Sends device-registration and analytics requests through APIBase.apiRequest and reduces each
 * reply to a Pair of a locally chosen status code and a message. Every call runs inside
 * safeApiCall and awaits the request, and getToken first exchanges DeviceInfo for a token. The
 * event methods pass that token as a Bearer header and reshape their EventSent arguments into a
 * payload before funnelling into the private sendEvent. The numeric codes come from the reply
 * body's status or token field, never from the HTTP response itself.
 */
package com.ma.track.network.retrofit

import android.os.Bundle
import android.os.Parcelable
import android.util.Log

import com.google.gson.Gson
import com.ma.track.model.BundleConverter
import com.ma.track.model.DataSaver
import com.ma.track.model.Partner
import com.ma.track.model.entity.DepositData
import com.ma.track.model.entity.DeviceInfo
import com.ma.track.model.entity.Event
import com.ma.track.model.entity.EventSent
import com.ma.track.model.entity.Token
import com.ma.track.model.entity.TrackResponse
import com.ma.track.network.ITrackService

import java.util.HashMap
import java.util.concurrent.TimeUnit

import org.json.JSONObject

internal object TrackServiceRetrofit : BaseService(), ITrackService {
    /**
     * Log tag for the "send:" line that each event method writes before it builds its payload.
     */
    private var RETROFIT_TAG = "WEB_SEND Response"

    override suspend fun getToken(deviceInfo: DeviceInfo): Pair<Int, String>{
        Log.i("TEST","TrackServiceRetrofit::getToken")
        // safeApiCall receives the suspending request and an error text, and its result is read
        // with null-safe access below, so a failed call can surface here as null.
        val result = safeApiCall(
            call = {
                APIBase.apiRequest.getToken(
                        deviceInfo.idfa,
                        deviceInfo.idfv,
                        deviceInfo.number,
                        deviceInfo.version,
                        deviceInfo.height,
                        deviceInfo.width,
                        deviceInfo.locale,
                        deviceInfo.appId,
                        deviceInfo.platform,
                        deviceInfo.manufacture,
                        deviceInfo.model,
                        deviceInfo.versionOs,
                        deviceInfo.sdkVersion,
                        deviceInfo.country )
                    .await()
            },
            errorMsg = "Какое то сообщение об ошибке при получении токена"
        )
        // A null result and a result without a token both become 400, so callers cannot tell a
        // transport failure from an empty reply.
        return if(result?.token==null){
            Log.i("TEST","TrackServiceRetrofit::getToken::400")
            Pair(400,"Вернулся пустой статус")
        }else{
            Log.i("TEST","TrackServiceRetrofit::getToken::200")
            Pair(200,result.token)
        }
    }

    override suspend fun sendPushToken(token: String, eventSent: EventSent): Pair<Int, String> {
        Log.i(RETROFIT_TAG,"send:"+eventSent.type.name)
        // Precondition: arguments must exist and hold a "push_token" string, otherwise this throws
        // a NullPointerException before any request is made.
        val push = eventSent.arguments!!.getString("push_token")!!
        val result = safeApiCall(
            call = {
                APIBase.apiRequest.sendPushToken(
                    "Bearer $token",
                    Token(
                        value = push
                    )
                )
                    .await()
            },
            errorMsg = "Какое то сообщение об ошибке при отправке токена"
        )
        // Maps the reply status: null gives 404, "rejected" gives 400, and any other value gives
        // 200 carrying that status text.
        return if(result?.status==null){
            Log.i("TEST","TrackServiceRetrofit::sendPushToken::404")
            Pair(404,"Вернулся пустой статус")
        }else{
            return if(result.status=="rejected"){
                Log.i("TEST","TrackServiceRetrofit::sendPushToken::400")
                Pair(400,result.status)
            }else{
                Log.i("TEST","TrackServiceRetrofit::sendPushToken::200")
                Pair(200,result.status)
            }

        }
    }

    override suspend fun sendOpenEvent(token: String, eventSent: EventSent):Pair<Int, String> {
        Log.i(RETROFIT_TAG,"send:"+eventSent.type.name)
        return sendEvent(
            token = token,
            type = eventSent.type.name,
            data = eventSent.arguments,
            id = eventSent.id
        )
    }

    override suspend fun sendRegistrationEvent(token: String, eventSent: EventSent):Pair<Int, String> {
        Log.i(RETROFIT_TAG,"send:"+eventSent.type.name)
        // getRegistrationData is only called when arguments exist, so data is null both when the
        // Bundle is absent and when the converter returns null.
        val data = eventSent.arguments?.let { BundleConverter.getRegistrationData(it)}
        val sendEventResult = if(data!=null){
            sendEvent(
                token = token,
                type = eventSent.type.name,
                data = data,
                id = eventSent.id
            )
        }else{
            sendEvent(
                token = token,
                type = eventSent.type.name,
                data = null,
                id = eventSent.id
            )
        }
        // Runs after the send whatever code came back, so the registration flag is set even when
        // the event got 404 or 300.
        DataSaver.registrate()
        return sendEventResult
    }

    override suspend fun sendAuthorizationEvent(token: String, eventSent: EventSent):Pair<Int, String> {
        Log.i(RETROFIT_TAG,"send:"+eventSent.type.name)
        // Builds its payload with the same registration converter as sendRegistrationEvent and
        // also calls DataSaver.registrate afterwards.
        val data = eventSent.arguments?.let { BundleConverter.getRegistrationData(it)}
        val sendEventResult = if(data!=null){
            sendEvent(
                token = token,
                type = eventSent.type.name,
                data = data,
                id = eventSent.id
            )
        }else{
            sendEvent(
                token = token,
                type = eventSent.type.name,
                data = null,
                id = eventSent.id
            )
        }
        DataSaver.registrate()
        return sendEventResult
    }

    override suspend fun sendDepositEvent(token: String, eventSent: EventSent):Pair<Int, String> {
        Log.i(RETROFIT_TAG,"send:"+eventSent.type.name)
        // Always sends a DepositData: a default instance replaces both missing arguments and a
        // null from getDepositData.
        val data = if(eventSent.arguments!=null){
            BundleConverter.getDepositData(eventSent.arguments!!) ?: DepositData()
        }else{
            DepositData()
        }
        return sendEvent(
            token = token,
            type = eventSent.type.name,
            data = data,
            id = eventSent.id
        )
    }

    override suspend fun sendPlaceBetEvent(token: String, eventSent: EventSent):Pair<Int, String> {
        Log.i(RETROFIT_TAG,"send:"+eventSent.type.name)
        return sendEvent(
            token = token,
            type = eventSent.type.name,
            data = eventSent.arguments,
            id = eventSent.id
        )
    }

    override suspend fun sendOpenNativeEvent(token: String, eventSent: EventSent):Pair<Int, String> {
        Log.i(RETROFIT_TAG,"send:"+eventSent.type.name)
        return sendEvent(
            token = token,
            type = eventSent.type.name,
            data = eventSent.arguments,
            id = eventSent.id
        )
    }

    override suspend fun sendOpenPushEvent(token: String, eventSent: EventSent):Pair<Int, String> {
        Log.i(RETROFIT_TAG,"send:"+eventSent.type.name)
        val messageId = eventSent.arguments?.getString("message_id")
        // The key is always present, but its value is null when arguments or "message_id" are
        // missing.
        val messageData = hashMapOf(Pair("message_id",messageId))
        return sendEvent(
            token = token,
            type = eventSent.type.name,
            data = messageData,
            id = eventSent.id
        )
    }

    override suspend fun sendCloseEvent(token: String, eventSent: EventSent):Pair<Int, String> {
        Log.i(RETROFIT_TAG,"send:"+eventSent.type.name)
        // Bundle.getInt returns 0 for a missing key, so an absent balance is sent as 0 and only an
        // explicit -1 becomes null; e.g. -1 gives {"balance": null} and 250 gives {"balance":
        // 250}.
        val balance = eventSent.arguments?.getInt("balance")
        val balanceData = hashMapOf(Pair("balance",if (balance == -1) null else balance))
        return sendEvent(
            token = token,
            type = eventSent.type.name,
            data = balanceData,
            id = eventSent.id
        )
    }

    override suspend fun sendWithdrawalEvent(token: String, eventSent: EventSent):Pair<Int, String> {
        Log.i(RETROFIT_TAG,"send:"+eventSent.type.name)
        return sendEvent(
            token = token,
            type = eventSent.type.name,
            data = eventSent.arguments,
            id = eventSent.id
        )
    }

    override suspend fun sendSwitchPartner(token: String, eventSent: EventSent):Pair<Int, String> {
        Log.i(RETROFIT_TAG,"send:"+eventSent.type.name)
        // Reads the old partner id under Partner.KEY.string and sends it under that same key, with
        // null when it is absent.
        val oldPartnerId = eventSent.arguments?.getString(Partner.KEY.string)
        val oldPartnerIdData = hashMapOf(Pair(Partner.KEY.string,oldPartnerId))
        return sendEvent(
            token = token,
            type = eventSent.type.name,
            data = oldPartnerIdData,
            id = eventSent.id
        )
    }

    override suspend fun sendUpdateProfile(token: String, eventSent: EventSent):Pair<Int, String> {
        Log.i(RETROFIT_TAG,"send:"+eventSent.type.name)
        val gson = Gson()
        // Requires a Parcelable under "UserProfile"; a missing one throws before serialisation.
        val profile = eventSent.arguments?.getParcelable<Parcelable>("UserProfile")!!
        val jsonObject = JSONObject(gson.toJson(profile))
        val variables = HashMap<String, String>()
        // Each top-level field is turned into a string by getString, so {"age":30} becomes "30"
        // and a nested object becomes its JSON text.
        jsonObject.keys().forEach {
            variables[it] = jsonObject.getString(it)
        }
        return sendEvent(
            token = token,
            type = eventSent.type.name,
            data = variables,
            id = eventSent.id
        )
    }

    /**
     * Common sender for every event method: wraps one Event in an array, posts it with the Bearer
     * token, and maps the reply status to a code.
     */
    private suspend fun sendEvent(token: String?, type:String, data:Any?, id:String?):Pair<Int, String>{
        Log.i("TEST","TrackServiceRetrofit::sendEvent")
        Log.i("TEST","TrackServiceRetrofit::sendEvent::type="+type)
        // Epoch time truncated to whole seconds and sent as text, e.g. 5,999 ms gives "5".
        val time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()).toString()
        val result = safeApiCall(
            call = {
                APIBase.apiRequest.sendEvent(
                    "Bearer $token",
                    arrayOf(Event(
                        type = type.lowercase(),
                        date = time,
                        data = if (data is Bundle) data.keySet().associateWith { data.get(it) } else data,
                        id = id!!
                    ))
                )
                    .await()
            },
            errorMsg = "Какое то сообщение об ошибке"
        )

        if (type == EventSent.Type.REGISTRATION.name) {
        }

        // Unlike sendPushToken, a "rejected" status here maps to 300, while null still gives 404
        // and any other status gives 200.
        return if(result?.status==null){
            Log.i("TEST","TrackServiceRetrofit::sendEvent::type="+type+"::404")
            Pair(404,"Вернулся пустой статус")
        }else{
            return if(result.status=="rejected"){
                Log.i("TEST","TrackServiceRetrofit::sendEvent::type="+type+"::300")
                Pair(300,result.status)
            }else{
                Log.i("TEST","TrackServiceRetrofit::sendEvent::type="+type+"::200")
                Pair(200,result.status)
            }
        }
    }

}
