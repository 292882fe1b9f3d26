/*
 * Runs a suspending block on partial-result params; if it throws anything, the channel is closed
 * before the error is rethrown.
 */
package dev.ide.lsp.impl

import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

private suspend fun partialResult(block: suspend (PartialResultParams) -> Unit, params: PartialResultParams, channel: Channel<*>) {
    try {
        block(params)
    } catch(thr: Throwable) {
        channel.close()
        throw thr
    }
}
