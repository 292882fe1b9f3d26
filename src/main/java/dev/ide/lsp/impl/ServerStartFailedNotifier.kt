/*
 * Reports a failed language server start, passing its descriptor, failure code and error to
 * subscribers of the listener topic on the project's message bus.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

internal class ServerStartFailedNotifier(
    private val manager: LanguageServerManager2,
    private val descriptor: LanguageServerDescriptor<*>,
    private val failureCode: Int,
    private val error: Throwable,
) {
    fun run() {
        // The sync publisher delivers on the calling thread, so listeners have run before run
        // returns.
        manager
            .project
            .messageBus
            .syncPublisher(LanguageServerManagerListener.TOPIC)
            .serverStartFailed(descriptor, failureCode, error)
    }
}
