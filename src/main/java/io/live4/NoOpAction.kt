/*
 * Shared do-nothing action for callers that need a no-argument lambda.
 */
package io.live4

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
