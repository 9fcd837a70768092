/*
 * Holds a seven-field user profile as mutable strings and makes it Parcelable, writing the fields
 * in constructor order and rebuilding it positionally through the nested Creator.
 */
package com.ma.track.model

import android.os.Parcel
import android.os.Parcelable

data class UserProfileVulkan constructor(
    var user_name: String,
    var email: String,
    var additional_email: String,
    var mobile_phone: String,
    var sex: String,
    var birthday: String,
    var country: String
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(user_name)
        writeString(email)
        writeString(additional_email)
        writeString(mobile_phone)
        writeString(sex)
        writeString(birthday)
        writeString(country)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator: Parcelable.Creator<UserProfileVulkan> {
        /**
         * Reads the seven strings in the order writeToParcel wrote them and passes them
         * positionally to the constructor.
         */
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            UserProfileVulkan(readString(), readString(), readString(), readString(),
                readString(), readString(), readString())
        }

        override fun newArray(size: Int): Array<UserProfileVulkan?> = arrayOfNulls(size)
    }
}
