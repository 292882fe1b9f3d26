// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

interface InputValidator {
    fun checkInput(inputString: String): Boolean
}

/** Dialogs ask on the console: the question is printed and the answer is the next line of standard input. */
object Messages {
    private class TextIcon(private val text: String) : Icon {
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = g.drawString(text, x, y + iconHeight)
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
        override fun toString() = text
    }

    private val errorIcon: Icon = TextIcon("error")
    private val warningIcon: Icon = TextIcon("warning")
    private val informationIcon: Icon = TextIcon("information")

    @JvmStatic
    fun getErrorIcon() = errorIcon

    @JvmStatic
    fun getWarningIcon() = warningIcon

    @JvmStatic
    fun getInformationIcon() = informationIcon

    @JvmStatic
    fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
        println("dialog $title: $message [$initialValue]")
        val answer = readlnOrNull()?.trim() ?: return null
        return answer.ifEmpty { initialValue }.takeIf { it != null && validator?.checkInput(it) != false }
    }

    /** Returns the index of the chosen option, or -1 where none is chosen. */
    @JvmStatic
    fun showDialog(message: String?, title: String?, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        println("dialog $title: $message ${options.withIndex().joinToString { "[${it.index}] ${it.value}" }}")
        val answer = readlnOrNull()?.trim() ?: return -1
        if (answer.isEmpty()) return defaultOptionIndex
        return answer.toIntOrNull()?.takeIf { it in options.indices } ?: options.indexOf(answer)
    }
}
