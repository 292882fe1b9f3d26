// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor

/** Hints print to the console. */
class HintManager private constructor() {
    /**
     * Prints, where the platform shows a popup.
     */
    fun showErrorHint(editor: Editor, text: String) = println("hint (error) in ${editor.virtualFile.name}: $text")

    companion object {
        private val instance = HintManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
