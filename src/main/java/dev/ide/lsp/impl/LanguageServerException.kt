/*
 * Internal exception type; a null message falls back to a companion default.
 */
package dev.ide.lsp.impl

internal class LanguageServerException(
    message: String? = null
): Exception(message ?: defaultMessage) {
    private companion object {

        private const val defaultMessage = ""
    }
}
