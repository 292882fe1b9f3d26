// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
    val oldLength: Int get() = oldFragment.length
    val newLength: Int get() = newFragment.length
}

interface DocumentListener {
    fun documentChanged(event: DocumentEvent) {}
}
