// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
}
