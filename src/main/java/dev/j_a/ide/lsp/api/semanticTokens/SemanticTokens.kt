package dev.j_a.ide.lsp.api.semanticTokens

/** The token types that the client knows: those of the LSP specification. */
object SemanticTokenTypes {
    @JvmStatic
    fun registeredNames(): List<String> = constants(org.eclipse.lsp4j.SemanticTokenTypes::class.java)
}

/** The token modifiers that the client knows: those of the LSP specification. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = constants(org.eclipse.lsp4j.SemanticTokenModifiers::class.java)
}

/**
 * Reads the public static fields by reflection. Each field must hold a String, or the cast throws.
 */
private fun constants(holder: Class<*>): List<String> = holder.fields.map { it.get(null) as String }
