/*
 * Wraps one required Result; since it is a var, result can be reassigned after construction.
 */
package com.ma.track.model.entity.gratorama

data class Response(
    var result: Result
)
