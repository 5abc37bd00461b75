/*
 * Parses an XML DOM document into the list of available fps/resolution entries through Pilot.
 */
package io.live4.camera.pilot

import org.w3c.dom.Document

import rx.functions.Func1

object ParseAvailableFpsRes : Func1<Document, List<Pilot.FpsRes>> {
	override fun call(document: Document) = Pilot.parseAvailableFpsRes(document)
}
