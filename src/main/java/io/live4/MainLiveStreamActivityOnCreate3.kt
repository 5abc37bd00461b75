/*
 * Predicate that passes a list only when it holds at least two booleans; empty or one-item lists
 * fail.
 */
package io.live4

import rx.functions.Func1

internal object MainLiveStreamActivityOnCreate3 : Func1<List<Boolean>, Boolean> {
    override fun call(booleans: List<Boolean>): Boolean {
        return booleans.size >= 2
    }
}
