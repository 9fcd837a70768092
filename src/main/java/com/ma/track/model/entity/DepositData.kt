/*
 * Holds a deposit's amount, currency and payment system as strings; clear() puts back the
 * no-argument defaults.
 */
package com.ma.track.model.entity

data class DepositData(var amount: String, var currency: String, var payment_system: String) {
    constructor(): this("0", "UNKNOWN", "UNKNOWN")

    fun clear() {
        amount = "0"
        currency = "UNKNOWN"
        payment_system = "UNKNOWN"
    }
}
