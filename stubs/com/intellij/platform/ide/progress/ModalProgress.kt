// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.awt.EventQueue
import java.awt.Toolkit

/** Runs [action] off the event thread and pumps the event queue until it is done; called on the event thread. */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    ThreadingAssertions.assertEventDispatchThread()
    // Prints the title instead of showing IntelliJ's modal progress dialog.
    println("modal progress: $title")
    val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    val result = CoroutineScope(Dispatchers.Default).async { action() }
    result.invokeOnCompletion { EventQueue.invokeLater { loop.exit() } }
    loop.enter()
    result.getCompletionExceptionOrNull()?.let { throw it }
    @Suppress("OPT_IN_USAGE")
    return result.getCompleted()
}
