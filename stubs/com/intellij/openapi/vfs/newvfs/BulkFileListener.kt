// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

/**
 * Only after exists here; IntelliJ also has before.
 */
interface BulkFileListener {
    fun after(events: List<VFileEvent>) {}
}
