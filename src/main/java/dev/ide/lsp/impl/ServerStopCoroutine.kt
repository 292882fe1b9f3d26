/*
 * File-private suspending helper that likewise hands the server holders to the manager's runAll.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

private suspend fun serverStop(manager: LanguageServerManager2, servers: List<ServerHolder<LanguageServer>>) {
    manager.runAll(servers)
}
