/*
 * Bundles a success flag, type and URL with a uid that defaults to -1, plus optional
 * WP_Registration_Fail field errors.
 */
package com.ma.track.model.entity.wp

data class WP_Success_Responce (
  var success : Boolean,
  var type : String,
  var url : String,
  var uid : Long = -1,
  var errors: WP_Registration_Fail? = null

)
