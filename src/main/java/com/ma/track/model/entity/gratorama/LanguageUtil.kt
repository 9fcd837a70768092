/*
 * Maps a sparse set of numeric language ids to a Language holding a two-letter code in name and
 * the language's own name in fullName. Unknown ids yield a placeholder.
 */
package com.ma.track.model.entity.gratorama

class LanguageUtil {
    companion object {
        fun getGratoramaLanguage (id:Int):Language{
            // Each id matches at most one branch, so their unsorted order has no effect; for
            // example, id 24 returns Language(24, "sv", "Svenska"), and id 11 falls through to
            // else.
            return  when(id){
                6->{
                    Language(id,"nl","Nederlands")
                }
                7->{
                    Language(id,"en","English")
                }
                8->{
                    Language(id,"fr","Français")
                }
                9->{
                    Language(id,"de","Deutsch")
                }
                10->{
                    Language(id,"el","Ελληνικά")
                }
                29 ->{
                    Language(id,"fi","Suomi")
                }
                24 ->{
                    Language(id,"sv","Svenska")
                }
                18 ->{
                    Language(id,"no","Norsk")
                }
                27 ->{
                    Language(id,"tr","Türk")
                }
                20 ->{
                    Language(id,"pt","Português")
                }
                21 ->{
                    Language(id,"ru","Русский")
                }
                22 ->{
                    Language(id,"es","Español")
                }
                15 ->{
                    Language(id,"it","Italiano")
                }
                else->{
                    // The placeholder carries id 0 rather than the requested id, so a caller can
                    // treat a result with id 0 as an unmapped input.
                    Language(0,"unexpected","unexpected")
                }
            }
        }
    }
    /**
     * Language is nested in LanguageUtil, so outside code names it LanguageUtil.Language; its vars
     * let callers change a returned instance.
     */
    data class Language(var id:Int, var name: String, var fullName:String)
}
