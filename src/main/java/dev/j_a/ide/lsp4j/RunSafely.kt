package dev.j_a.ide.lsp4j

/** Names the log category of failures that the client swallows so that the server's calls go on. */
object RunSafely
