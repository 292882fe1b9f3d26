package dev.j_a.ide.lsp.lsp4j

/** The client's own work-done tokens, whole numbers; no request of the client's makes one yet. */
class IntWorkDoneSequence
