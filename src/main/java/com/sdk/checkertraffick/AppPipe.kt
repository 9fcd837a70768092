package com.sdk.checkertraffick

import android.content.Context
import android.util.Log

import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.sdk.checkertraffick.network.APIBase
import com.sdk.checkertraffick.network.model.SourceResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * This is main class in that SDK. It contains procedures for checking installation source.
 */
class AppPipe {

    companion object {
        private const val TAG = "AppPipe"
    }

    /**
     * Entry point of that SDK.
     * Application id for request to server is obtained automatically.
     * After the first successful response, the stored result is returned instead of a new request.
     *
     * @param context context of calling activity.
     * @param idfa advertising id of device.
     * @return [LiveData] object with [SourceResponse] object
     */
    fun checkSource(context: Context, idfa: String): LiveData<SourceResponse> {
        val appID = context.packageName

        // On the network path the value stays unset until the request completes on the main
        // thread.
        val result = MutableLiveData<SourceResponse>()

        // Once a response has been stored, no request is made and the cached value is returned at
        // once; observers get it without waiting.
        if (isFirstLaunch(context).not()) {
            result.value = checkOldResult(context)
            Log.e(TAG, result.value.toString())
            return result
        }

        val api = APIBase.apiRequest
        api.getSource(appID, idfa)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Both keys are written in one edit, so "isFirst" is never cleared without a
                    // stored result.
                    val preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                    preferences.edit {
                        putBoolean("isFirst", false)
                        putString("oldResult", Gson().toJson(it))
                    }
                    result.value = it
                }, {
                    // Failures emit an empty SourceResponse and store nothing, so the next call
                    // requests again.
                    result.value = SourceResponse()
                    Log.e(TAG, it.localizedMessage ?: it.toString())
                }
            )
        return result
    }

    private fun isFirstLaunch(context: Context): Boolean {
        val preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        // Stays true until a successful response has been stored.
        return preferences.getBoolean("isFirst", true)
    }

    private fun checkOldResult(context: Context): SourceResponse? {
        val preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        val oldResult = preferences.getString("oldResult", null)
        return Gson().fromJson(oldResult, SourceResponse::class.java)
    }
}
