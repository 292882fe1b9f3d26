// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.refactoring

import java.text.MessageFormat

object RefactoringBundle {
    private val messages = mapOf(
        "rename.title" to "Rename",
        "error.wrong.caret.position.symbol.to.rename" to "Cannot perform refactoring. Caret should be positioned at the symbol to be renamed",
    )

    @JvmStatic
    fun message(key: String, vararg params: Any?): String = MessageFormat.format(messages.getValue(key), *params)
}
