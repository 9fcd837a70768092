/*
 * Holds a Response with an optional url and status, both null by default.
 */
package com.ma.track.model.entity.gratorama

data class CreateAccount
(
    var response: Response,
    var url:String?=null,
    var status:String?=null
)
