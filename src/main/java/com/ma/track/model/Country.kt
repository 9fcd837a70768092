/*
 * A plain holder for six mutable string fields describing a country.
 */
package com.ma.track.model

class Country(
    var ISO_Code: String,
    var currency: String,
    var country: String,
    var iso: String,
    var id: String,
    var code: String,
)
