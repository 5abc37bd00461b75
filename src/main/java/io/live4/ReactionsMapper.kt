/*
 * Maps a Facebook reaction response to its list of reaction streams.
 */
package io.live4

import com.vg.util.Utils

import io.live4.facebook.FacebookReactionResponse

import rx.functions.Func1

internal object ReactionsMapper : Func1<FacebookReactionResponse, List<FacebookReactionResponse.ReactionStream>> {
    override fun call(response: FacebookReactionResponse): List<FacebookReactionResponse.ReactionStream> {
        // The list is built by Utils.list from the response's reaction_stream field.
        return Utils.list(response.reaction_stream)
    }
}
