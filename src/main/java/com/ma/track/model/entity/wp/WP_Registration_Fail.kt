/*
 * Carries per-field error values for email and username, each null unless set.
 */
package com.ma.track.model.entity.wp

data class WP_Registration_Fail(
  var fos_user_registration_form_email : String? = null,
  var username : String? = null
)
