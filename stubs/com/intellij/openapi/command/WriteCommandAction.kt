// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.command

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [action] as one named command on the event thread. */
suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
    withContext(Dispatchers.EDT) { action() }
