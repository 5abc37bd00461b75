/*
 * Passes only the exact, case-sensitive string "enable720p".
 */
package io.live4

import rx.functions.Func1

object Enable720Filter : Func1<String, Boolean> {

    override fun call(s: String) : Boolean {
        return "enable720p" == s
    }
}
