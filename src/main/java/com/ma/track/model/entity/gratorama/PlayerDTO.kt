/*
 * Holds a player's account record as an immutable data class, with equality and copy generated
 * from every field; numeric-looking values such as balance, deposits and comp points are kept as
 * nullable strings, not parsed numbers.
 */
package com.ma.track.model.entity.gratorama

/**
 * Only language and currency must be passed; every other argument may be left out and defaults to
 * null.
 */
data class PlayerDTO(
    val strLanguage: String? = null,
    val country: String? = null,
    val externalToken: String? = null,
    val freeBonusAllowed: String? = null,
    val language: Int,
    val lifetimeCompPoints: String? = null,
    val compPoints: String? = null,
    val loggedInFromCountry: String? = null,
    val vipLevel: String? = null,
    val emailValid: String? = null,
    val balance: String? = null,
    val lastDepositAmount: String? = null,
    val totalDeposits: String? = null,
    val playingRealMoney: String? = null,
    val loginName: String? = null,
    val currency: Int,
    val registeredReal: String? = null,
    val duplicateAccount: String? = null,
    val id: Long? = null,
    val totalNumberOfDeposits: String? = null,
    val totalIssuedBonuses: String? = null,
    val email: String? = null
)
