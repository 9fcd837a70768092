/*
 * Defines plain integer codes: action kinds, with 0 for no action, and difficulty levels 1 to 3.
 */
package com.taltatec.annu.tools

object Constant {

    const val ACTION_NULL = 0
    const val ACTION_PAIR_BOOSTER = 1
    const val ACTION_TIMER5 = 2
    const val ACTION_TIMER10 = 3

    const val EASY = 1
    const val MEDIUM = 2
    const val HARD = 3

}
