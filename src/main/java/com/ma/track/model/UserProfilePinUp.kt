/*
 * Holds a nine-field user profile as mutable strings and makes it Parcelable: writeToParcel writes
 * each field in constructor order, and the nested Creator reads them back positionally to rebuild
 * it. convertSexToEN rewrites the sex field in place.
 */
package com.ma.track.model

import android.os.Parcel
import android.os.Parcelable

data class UserProfilePinUp constructor(
    var last_name: String,
    var first_name: String,
    var country: String,
    var birthday: String,
    var sex: String,
    var city: String,
    var mobile_phone: String,
    var email: String,
    var address: String
): Parcelable {
    /**
     * Field order here is the wire format; any reordering, addition or removal must be matched in
     * Creator, or every later field lands in the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(last_name)
        writeString(first_name)
        writeString(country)
        writeString(birthday)
        writeString(sex)
        writeString(city)
        writeString(mobile_phone)
        writeString(email)
        writeString(address)
    }

    override fun describeContents(): Int = 0

    companion object {
        val keyLastname = "lastname"
        val keyFirstname = "firstname"
        val keyCountry = "country"
        val keyBirthday = "birthday"
        val keySex = "sex"
        val keyCity = "city"
        val keyMobilePhone = "mobilePhone"
        val keyEmail = "email"
        val keyAddress = "address"

        @JvmField
        val CREATOR = Creator()
    }

    /**
     * Only the two exact values listed map to "male" or "female"; anything else, including an
     * already converted value, becomes an empty string, so a second call clears the field.
     */
    fun convertSexToEN() {
        sex = when(sex) {
            "Мужской" -> "male"
            "Женский" -> "female"
            else -> ""
        }
    }

    class Creator : Parcelable.Creator<UserProfilePinUp> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            UserProfilePinUp(readString(), readString(), readString(), readString(),
                readString(), readString(), readString(), readString(), readString())
        }

        override fun newArray(size: Int): Array<UserProfilePinUp?> = arrayOfNulls(size)
    }
}
