/*
 * Maps the numeric currency ids 1 to 8 to a Currency holding an ISO code in name and a display
 * label in fullName; any other id yields a placeholder.
 */
package com.ma.track.model.entity.gratorama

class CurrencyUtil {
companion object {
    fun getGratoramaCurrency (id:Int):Currency{
        return  when(id){
        1->{
            Currency(id,"USD","USD - US Dollar")
        }
        2->{
            Currency(id,"EUR","EUR - Euro")
        }
        3->{
            Currency(id,"GBP","GBP - Pound Sterling")
        }
        4->{
            Currency(id,"SEK","SEK - Swedish Krona")
        }
        5->{
            Currency(id,"NOK","NOK - Norwegian Krone")
        }
        6->{
            Currency(id,"AUD","AUD - Australian Dollar")
        }
        7->{
            Currency(id,"CAD","CAD - Canadian Dollar")
        }
        8->{
            Currency(id,"CHF","CHF - Swiss Franc")
        }
        else->{
            // An unknown id returns id 0 instead of the input, so getGratoramaCurrency(9) gives
            // Currency(0, "unexpected", "unexpected").
            Currency(0,"unexpected","unexpected")
        }
    }
}
}
    /**
     * The fields are mutable vars, and each call builds a new instance.
     */
    data class Currency(var id:Int,var name: String, var fullName:String)
}
