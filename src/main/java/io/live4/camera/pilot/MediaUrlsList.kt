/*
 * Collects capture group 1 of every PilotCamera.pattern match in the response, then sorts them as
 * strings; no match gives an empty list.
 */
package io.live4.camera.pilot

import rx.functions.Func1

object MediaUrlsList : Func1<String, ArrayList<String>> {

    override fun call(response: String): ArrayList<String> {
        val matcher = PilotCamera.pattern.matcher(response)
        val all = ArrayList<String>()
        while (matcher.find()) all.add(matcher.group(1))
        all.sort()
        return all
    }
}
