/*
 * Pairs a status that defaults to -1 when unset with a required URL and raw response text.
 */
package com.ma.track.model.entity.wp

data class WP_Success (
  var status : Int = -1,
  var url : String,
  var response : String
)
