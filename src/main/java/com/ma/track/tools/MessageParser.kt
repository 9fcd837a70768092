/*
 * Parses one JSON message string and exposes its url, response and data fields. setMessage must be
 * called first, because the other methods read the JSON it stores. The data field is read in two
 * ways, as a JSON object and as a key=value&... query string, and lookups try the JSON form before
 * the query pairs. Missing keys yield the literal "not found", so callers should check has()
 * first.
 */
package com.ma.track.tools

import com.google.gson.Gson
import com.ma.track.model.entity.wp.WP_Success_Responce

import org.json.JSONException
import org.json.JSONObject

class MessageParser {

    private lateinit var jsonObject: JSONObject
    private lateinit var dataDictionary: HashMap<String, String>
    private var dataObject: JSONObject? = null
    private lateinit var dataPaths: ArrayList<String>

    @Throws(JSONException::class)
    fun setMessage(message: String) {
        // Clears state from any earlier message so lookups never mix two messages.
        dataDictionary = HashMap()
        dataObject = null
        jsonObject = JSONObject(message)
        // hasData is false when data is absent or JSON null.
        if (hasData()) {

            // The data field may be either a JSON object or a query string (key=value&...)
            try {
                dataObject = JSONObject(getData())
            } catch (e: JSONException) {
                dataObject = null
            }

            try {
                // If split's result is not an ArrayList, the cast fails and the query form is
                // treated as empty.
                dataPaths = getData().split("&") as ArrayList<String>
            } catch (e: ClassCastException) {
                dataPaths = ArrayList()
            }

            dataPaths.forEach {
                val pair: List<String> = it.split("=")
                // Pieces without "=" are skipped, a later duplicate key overwrites an earlier one,
                // and "a=b=c" stores a→b; values are not URL-decoded. For example, "id=5&x" yields
                // {id: "5"}.
                if (pair.size > 1) {
                    dataDictionary[pair[0]] = pair[1]
                }
            }
        }
    }

    fun hasData(): Boolean {
        return !jsonObject.isNull(MESSAGE_DATA)
    }

    @Throws(JSONException::class)
    fun getData(): String {
        return jsonObject.getString(MESSAGE_DATA)
    }

    fun hasUrl(): Boolean {
        return !jsonObject.isNull("url")
    }

    fun hasResponse(): Boolean {
        return !jsonObject.isNull(MESSAGE_RESPONSE)
    }

    @Throws(JSONException::class)
    fun getResponceAsString(): String {
        return jsonObject.getString(MESSAGE_RESPONSE)
    }

    /**
     * Returns null when response is missing or Gson cannot map it.
     */
    fun getResponce(): WP_Success_Responce? {
        var responce: WP_Success_Responce? = null

        try {
            responce = Gson().fromJson(getResponceAsString(), WP_Success_Responce::class.java)
        } catch (e: Exception) {

        }
        return responce
    }

    /**
     * Returns true for an empty response or one whose parsed JSON has a non-null error field. It
     * returns false when the key is absent or the text is not a JSON object; for example,
     * "{\"error\":\"x\"}" gives true.
     */
    fun hasErrorOrEmpty(): Boolean {
        try {
            if (jsonObject.has(MESSAGE_RESPONSE)) {
                val responce = jsonObject.getString(MESSAGE_RESPONSE)
                return when {
                    responce.isNotEmpty() -> {
                        !JSONObject(responce).isNull(MESSAGE_ERROR)
                    }
                    else -> true
                }
            }
        } catch (e: JSONException) {

        }

        return false
    }

    fun has(key: String): Boolean {
        dataObject?.let {
            if (it.has(key)) {
                return true
            }
        }
        dataDictionary.keys.forEach {
            if (it == key) {
                return true
            }
        }
        return false
    }

    @Throws(JSONException::class)
    operator fun get(key: String): String {
        dataObject?.let {
            if (it.has(key)) {
                // Non-string values, including nested objects, come back as their JSON text.
                return it.get(key).toString()
            }
        }

        if (dataDictionary.containsKey(key)) {
            return dataDictionary[key]!!
        }
        return "not found"
    }

    @Throws(JSONException::class)
    fun getUrl(): String {
        return jsonObject.getString("url")
    }
}
