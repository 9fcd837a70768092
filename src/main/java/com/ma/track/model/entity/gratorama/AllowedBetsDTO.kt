/*
 * Holds game bets and a nested bet table as string arrays. Equality and hashing are overridden to
 * compare array contents, because data-class defaults compare array references.
 */
package com.ma.track.model.entity.gratorama

data class AllowedBetsDTO(val gameBets:Array<String>,val bets:Array<Array<String>>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AllowedBetsDTO

        if (!gameBets.contentEquals(other.gameBets)) return false
        // bets is nested, so compare it deeply
        if (!bets.contentDeepEquals(other.bets)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = gameBets.contentHashCode()
        // Combines both content hashes with the multiplier 31, so objects that are equal under
        // equals also get equal hash codes.
        result = 31 * result + bets.contentDeepHashCode()
        return result
    }
}
