// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER = Topic("file editor manager", FileEditorManagerListener::class.java)
    }
}

class OpenFileDescriptor(@Suppress("UNUSED_PARAMETER") project: Project, val file: VirtualFile, val offset: Int = 0)

/** The project's open editors, one a file. */
class FileEditorManager(private val project: Project) {
    private val editors = LinkedHashMap<VirtualFile, Editor>()

    val openFiles: Array<VirtualFile> get() = synchronized(editors) { editors.keys.toTypedArray() }

    fun getEditor(file: VirtualFile): Editor? = synchronized(editors) { editors[file] }

    /**
     * This stub ignores `focusEditor`, whereas the IntelliJ Platform moves focus to the opened
     * editor when it is true.
     */
    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val document = FileDocumentManager.getInstance().getDocument(descriptor.file) ?: return null
        var opened = false
        val editor = synchronized(editors) {
            editors[descriptor.file] ?: Editor(project, descriptor.file, document).also { editors[descriptor.file] = it; opened = true }
        }
        editor.caretModel.moveToOffset(descriptor.offset)
        if (opened) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, descriptor.file)
        return editor
    }

    fun closeFile(file: VirtualFile) {
        if (synchronized(editors) { editors.remove(file) } != null) {
            project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}
