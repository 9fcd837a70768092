/*
 * Converts dp to pixels by multiplying by screen density and truncating, so 10 dp at density 1.5
 * gives 15 pixels.
 */
package com.taltatec.annu.tools

import com.taltatec.annu.App

class ResizeUtil {

    companion object {

        fun getPixelsFromDp(dp: Int): Int {
            return (dp * App.context!!.resources.displayMetrics.density).toInt()
        }

    }

}
