package dev.j_a.ide.lsp.api.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** How a position's character counts the text of its line: the encoding negotiated in `initialize`. */
enum class PositionEncoding(val value: String) {
    UTF8("utf-8"), UTF16("utf-16"), UTF32("utf-32");

    /**
     * Counts the code units of one code point. `é` (U+00E9) is 2 in UTF-8 and 1 in UTF-16. U+1F600
     * is 4 in UTF-8, 2 in UTF-16 and 1 in UTF-32.
     */
    private fun units(codePoint: Int): Int = when (this) {
        UTF8 -> when {
            codePoint < 0x80 -> 1
            codePoint < 0x800 -> 2
            codePoint < 0x10000 -> 3
            else -> 4
        }
        UTF16 -> Character.charCount(codePoint)
        UTF32 -> 1
    }

    /**
     * Counts from the start of the line. For the line `a` U+1F600 `b`, the offset of `b` gives
     * character 3 in UTF-16, 5 in UTF-8 and 2 in UTF-32.
     */
    fun offsetToPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        val text = document.charsSequence
        var character = 0
        var i = document.getLineStartOffset(line)
        while (i < offset) {
            // A whole code point is read, so a surrogate pair never splits.
            val codePoint = Character.codePointAt(text, i)
            character += units(codePoint)
            i += Character.charCount(codePoint)
        }
        return Position(line, character)
    }

    /** The offset of [position]; a line or character past the end stops at the end of the document or line. */
    fun positionToOffset(document: Document, position: Position): Int {
        val text = document.charsSequence
        // The document has one more line than the line number of its end, so any line at or past
        // that count maps to text.length.
        if (position.line >= document.getLineNumber(text.length) + 1) return text.length
        val lineEnd = document.getLineEndOffset(position.line)
        var character = 0
        var i = document.getLineStartOffset(position.line)
        // A character that falls inside a code point rounds up to just after it. For example,
        // UTF-8 character 1 on a line starting with `é` gives the offset after `é`.
        while (i < lineEnd && character < position.character) {
            val codePoint = Character.codePointAt(text, i)
            character += units(codePoint)
            i += Character.charCount(codePoint)
        }
        // A character past the line's end stops at the line's end offset, before the line
        // separator.
        return i
    }

    companion object {
        /** The server's choice; UTF-16 where it made none. */
        fun of(value: String?): PositionEncoding = entries.firstOrNull { it.value == value } ?: UTF16
    }
}

/**
 * Each end is converted on its own, so each one is clamped by the rules of positionToOffset.
 */
fun PositionEncoding.rangeToTextRange(document: Document, range: Range): TextRange =
    TextRange(positionToOffset(document, range.start), positionToOffset(document, range.end))
