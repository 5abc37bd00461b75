/*
 * Filter predicate that accepts every URL list, whatever it holds.
 */
package io.live4.camera.pilot

import rx.functions.Func1

object IgnoreExistingFiles : Func1<List<String>, Boolean> {
    override fun call(urls: List<String>): Boolean = true
}
