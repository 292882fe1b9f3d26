/*
 * Turns plain text into HTML text by replacing each &, <, >, double quote and single quote with
 * its entity; other characters pass through unchanged.
 */
package dev.j_a.ide.lsp.api.markup

object MarkupEscaping {
    fun escapeForHtml(text: String): String = buildString {
        for (c in text) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }
}
