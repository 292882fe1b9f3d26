/*
 * Mirrors typing between a server's linked editing ranges in one editor: a change inside one range
 * is repeated at the same relative offset in each other range. startEditing turns the server's
 * positions into offsets, makes this the editor's only session and starts listening.
 * documentChanged shifts the stored offsets on every change, then copies the change unless it is
 * one of its own replays. stopEditing disposes the disposable, which removes the listener.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import java.util.WeakHashMap

/**
 * Linked editing in [editor]: while it is on, an edit inside one of the target's ranges is made the same way in
 * the others. An edit outside all ranges ends it.
 */
class LinkedEditingServer(private val editor: Editor, private val target: LinkedEditingRangeTarget) : DocumentListener {
    private class Range(var start: Int, var end: Int)

    private val document = editor.document
    private val disposable = Disposer.newDisposable("linked editing")
    private var ranges = emptyList<Range>()
    private var mirroring = false

    fun startEditing() {
        val configuration = LanguageServerManager.getInstance(editor.project ?: return)
            .findServerConfigurations { it.id == target.serverId }.firstOrNull() ?: return
        ranges = target.ranges.ranges.map { configuration.positionEncoding.rangeToTextRange(document, it) }.map { Range(it.startOffset, it.endOffset) }
        // put returns the editor's previous session, which is stopped so that it no longer mirrors
        // edits.
        sessions.put(editor, this)?.stopEditing()
        document.addDocumentListener(this, disposable)
        editor.caretModel.moveToOffset(target.offset)
    }

    fun stopEditing() = Disposer.dispose(disposable)

    override fun documentChanged(event: DocumentEvent) {
        val changeEnd = event.offset + event.oldLength
        // Both ends must lie in the range, so typing just after its last character counts: with
        // ranges 1..4 and 8..11, one character inserted at 4 grows the first to 1..5, moves the
        // second to 9..12 and is replayed at 9 + 3 = 12.
        val edited = ranges.firstOrNull { event.offset >= it.start && changeEnd <= it.end }
        val delta = event.newLength - event.oldLength
        val relativeOffset = edited?.let { event.offset - it.start }
        for (range in ranges) {
            if (range === edited) {
                range.end += delta
            } else if (range.start >= changeEnd) {
                range.start += delta
                range.end += delta
            }
        }
        // Replays only shift offsets here; mirroring them too would copy each edit again without
        // end.
        if (mirroring) return
        if (edited == null || relativeOffset == null) return stopEditing()
        mirroring = true
        try {
            for (range in ranges) {
                if (range === edited) continue
                val start = range.start + relativeOffset
                // Each replace calls documentChanged at once, which shifts the later ranges before
                // the loop reads their start.
                document.replaceString(start, start + event.oldLength, event.newFragment)
            }
        } finally {
            mirroring = false
        }
    }

    private companion object {
        // one linked editing an editor: starting one ends the one before, which would mirror each edit again
        val sessions = WeakHashMap<Editor, LinkedEditingServer>()
    }
}
