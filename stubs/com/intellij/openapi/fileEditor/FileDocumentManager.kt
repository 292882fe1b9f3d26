// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

interface FileDocumentManagerListener {
    fun beforeDocumentSaving(document: Document) {}

    fun afterDocumentSaved(document: Document) {}

    companion object {
        @JvmField
        val TOPIC = Topic("document saving", FileDocumentManagerListener::class.java)
    }
}

/** One document a file, loaded on first request; saving writes the changed ones back to disk. */
class FileDocumentManager private constructor() {
    private val documents = LinkedHashMap<VirtualFile, Document>()
    private val savedStamps = HashMap<Document, Long>()

    /**
     * In this stub, any file, binary ones included, is decoded as UTF-8. The IntelliJ Platform
     * uses the file's charset and gives null for binary files.
     */
    fun getDocument(file: VirtualFile): Document? = synchronized(this) {
        documents[file] ?: if (!file.isValid || file.isDirectory) null else
            Document(file.contentsToByteArray().toString(Charsets.UTF_8)) { file.isWritable }.also {
                documents[file] = it
                savedStamps[it] = it.modificationStamp
            }
    }

    fun getFile(document: Document): VirtualFile? = synchronized(this) { documents.entries.firstOrNull { it.value === document }?.key }

    fun isDocumentUnsaved(document: Document): Boolean = synchronized(this) { savedStamps[document] != document.modificationStamp }

    fun saveAllDocuments() = synchronized(this) { documents.values.toList() }.forEach(::saveDocument)

    fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        if (!isDocumentUnsaved(document) || !file.isValid) return
        val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC)
        publisher.beforeDocumentSaving(document)
        val stamp = document.modificationStamp
        file.setBinaryContent(document.text.toByteArray())
        synchronized(this) { savedStamps[document] = stamp }
        publisher.afterDocumentSaved(document)
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
