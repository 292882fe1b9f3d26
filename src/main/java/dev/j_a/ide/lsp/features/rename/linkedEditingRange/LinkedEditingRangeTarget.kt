package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges

/** What linked editing starts from: the text of the first range at [offset] of the document, and the server's ranges. */
class LinkedEditingRangeTarget(
    val initialText: String,
    val uri: DocumentUri,
    val offset: Int,
    val serverId: String,
    val ranges: LinkedEditingRanges,
)
