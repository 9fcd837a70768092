/*
 * Holds a user's integer id and integer balance, both required, with no defaults.
 */
package com.ma.track.model.entity.wp

data class WP_UserInfo(
  var id: Int,
  var balance: Int
)
