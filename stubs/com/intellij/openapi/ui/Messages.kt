// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.Semaphore
import javax.swing.Icon
import kotlin.concurrent.thread

interface InputValidator

/**
 * The one reader of standard input, shared by the host's command loop and the dialogs: a line is read when one of
 * them waits for it, and a waiting dialog gets it first.
 */
object ConsoleInput {
    private val waiting = LinkedBlockingDeque<CompletableFuture<String?>>()
    private val wanted = Semaphore(0)

    init {
        thread(isDaemon = true, name = "console input") {
            while (true) {
                wanted.acquire()
                val line = readlnOrNull()
                waiting.pollFirst().complete(line)
            }
        }
    }

    /** The next line of standard input, or null at its end. */
    fun readLine(forDialog: Boolean): String? {
        val line = CompletableFuture<String?>()
        if (forDialog) waiting.addFirst(line) else waiting.addLast(line)
        wanted.release()
        return line.get()
    }
}

/** Dialogs ask on the console: the question is printed and the answer is the next line of standard input. */
object Messages {
    private class TextIcon(private val text: String) : Icon {
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = g.drawString(text, x, y + iconHeight)
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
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

    /**
     * The validator and icon are ignored here; IntelliJ's dialog shows the icon and accepts only
     * input that the validator allows.
     */
    @JvmStatic
    fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
        println("dialog $title: $message [$initialValue]")
        val answer = ConsoleInput.readLine(forDialog = true)?.trim() ?: return null
        return answer.ifEmpty { initialValue }
    }

    /** Returns the index of the chosen option, or -1 where none is chosen. */
    @JvmStatic
    fun showDialog(message: String?, title: String?, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        println("dialog $title: $message ${options.withIndex().joinToString { "[${it.index}] ${it.value}" }}")
        val answer = ConsoleInput.readLine(forDialog = true)?.trim() ?: return -1
        if (answer.isEmpty()) return defaultOptionIndex
        return answer.toIntOrNull()?.takeIf { it in options.indices } ?: options.indexOf(answer)
    }
}
