/*
 * Converts a Float angle from degrees to radians and returns a Float.
 */
package com.ma.loader

fun Float.toRadian() = (this * (Math.PI / 180)).toFloat()
