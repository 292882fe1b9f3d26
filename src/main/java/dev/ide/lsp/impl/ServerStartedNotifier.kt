/*
 * Tells one listener that a host's server came up, choosing serverStarted for attempt 1 or below,
 * including zero or negative, and serverRestarted for attempt 2 onward.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener

internal class ServerStartedNotifier(
    private val attempt: Int,
    private val listener: LanguageServerManagerListener,
    private val configuration: LanguageServerHost,
) {
    fun run() {
        // Any attempt after the first counts as a restart
        if (attempt > 1) {
            listener.serverRestarted(configuration)
        } else {
            listener.serverStarted(configuration)
        }
    }
}
