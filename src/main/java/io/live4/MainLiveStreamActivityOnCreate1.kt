/*
 * Predicate that passes only keys exactly equal to active_account; the comparison is
 * case-sensitive.
 */
package io.live4

import rx.functions.Func1

internal object MainLiveStreamActivityOnCreate1 : Func1<String, Boolean> {
    override fun call(k: String): Boolean {
        return "active_account" == k
    }
}
