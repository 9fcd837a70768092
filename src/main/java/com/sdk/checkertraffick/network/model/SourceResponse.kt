package com.sdk.checkertraffick.network.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Response of the install source check. This object contains basic analytic information.
 * Provided by server.
 */
data class SourceResponse(
    /**
     * Network source of user.
     * Default value of the parameter is an empty string.
     */
    val utm_source: String = "",

    /**
     * UTM-parameter `utm_medium`.
     * Default value of the parameter is _null_.
     */
    val utm_medium: String? = null,

    /**
     * UTM-parameter `utm_term`.
     * Default value of the parameter is _null_.
     */
    val utm_term: String? = null
) : Parcelable {
    /**
     * Reads must follow writeToParcel's order: utm_source, utm_medium, utm_term.
     */
    companion object CREATOR : Parcelable.Creator<SourceResponse> {
        override fun createFromParcel(parcel: Parcel): SourceResponse {
            // utm_source is non-null, so a parcel holding null in the first slot throws here.
            return SourceResponse(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<SourceResponse?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(utm_source)
        parcel.writeString(utm_medium)
        parcel.writeString(utm_term)
    }
}
