// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

class Application internal constructor() {
    /** Set by the test run (`-Didea.is.unit.test=true`). */
    val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test").toBoolean()

    val messageBus = MessageBus(null)
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

/** The IDE's event dispatch thread is Swing's. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

/**
 * No read lock here, unlike the platform's readAction.
 */
suspend fun <T> readAction(action: () -> T): T = action()
