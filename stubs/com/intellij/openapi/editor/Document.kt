// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** The text of a file as the editors see it; every change is told to its listeners and to [EditorFactory]'s. */
class Document(text: CharSequence, private val writable: () -> Boolean = { true }) {
    private val buffer = StringBuilder(text)
    private val multicaster = EditorEventMulticaster()

    @Volatile
    var modificationStamp = 0L
        private set

    val text: String get() = synchronized(buffer) { buffer.toString() }
    val charsSequence: CharSequence get() = text
    val textLength: Int get() = synchronized(buffer) { buffer.length }
    val isWritable: Boolean get() = writable()

    fun getLineNumber(offset: Int): Int = text.take(offset).count { it == '\n' }

    // In this stub, a line past the last one gives the text length, whereas the IntelliJ
    // Platform's document throws IndexOutOfBoundsException.
    fun getLineStartOffset(line: Int): Int {
        var offset = 0
        val text = text
        repeat(line) { offset = text.indexOf('\n', offset).let { i -> if (i < 0) return text.length else i + 1 } }
        return offset
    }

    fun getLineEndOffset(line: Int): Int = getLineStartOffset(line).let { start -> text.indexOf('\n', start).takeIf { it >= 0 } ?: textLength }

    fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

    fun setText(text: CharSequence) = replaceString(0, textLength, text)

    // This stub needs no write action and tells listeners only `documentChanged`. The IntelliJ
    // Platform asserts write access and sends `beforeDocumentChange` first.
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        if (!isWritable) throw ReadOnlyModificationException(this)
        val event = synchronized(buffer) {
            val old = buffer.substring(startOffset, endOffset)
            buffer.replace(startOffset, endOffset, s.toString())
            modificationStamp++
            DocumentEvent(this, startOffset, old, s.toString())
        }
        (multicaster.listeners + EditorFactory.getInstance().eventMulticaster.listeners).forEach { it.documentChanged(event) }
    }

    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) = multicaster.addDocumentListener(listener, parentDisposable)
}

class ReadOnlyModificationException(@Suppress("UNUSED_PARAMETER") document: Document) : RuntimeException("Attempt to modify a read-only document")

class CaretModel {
    @Volatile
    var offset = 0
        private set

    fun moveToOffset(offset: Int) {
        this.offset = offset
    }
}

class SelectionModel {
    var selectionStart = 0
        private set
    var selectionEnd = 0
        private set

    fun setSelection(startOffset: Int, endOffset: Int) {
        selectionStart = startOffset
        selectionEnd = endOffset
    }
}

class Editor(val project: Project?, val virtualFile: VirtualFile, val document: Document) {
    val caretModel = CaretModel()
    val selectionModel = SelectionModel()
}

class EditorEventMulticaster internal constructor() {
    internal val listeners = CopyOnWriteArrayList<DocumentListener>()

    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }
}

class EditorFactory private constructor() {
    val eventMulticaster = EditorEventMulticaster()

    companion object {
        private val instance = EditorFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
