// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.vfs.newvfs.events

/** A change of the file system at [path]; a move is published as a delete and a create. */
sealed class VFileEvent(val path: String)

class VFileCreateEvent(path: String) : VFileEvent(path)

class VFileContentChangeEvent(path: String) : VFileEvent(path)

class VFileDeleteEvent(path: String) : VFileEvent(path)
