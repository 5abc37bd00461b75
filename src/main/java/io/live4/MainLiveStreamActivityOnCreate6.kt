/*
 * Negates a boolean, so a filter using it passes only false values.
 */
package io.live4

import rx.functions.Func1

internal object MainLiveStreamActivityOnCreate6 : Func1<Boolean, Boolean> {
    override fun call(b: Boolean): Boolean {
        return !b
    }
}
