package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

internal class LanguageServerAction(
    private val host: LanguageServerHost,
    private val block: suspend (SuspendingIdeLanguageServer) -> Any,
) {
    // Runs the block against the host's server and hands back its result
    suspend operator fun invoke(): Any {
        return block(host.server)
    }
}
