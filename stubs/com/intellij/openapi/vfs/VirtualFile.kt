// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission

/** A file of the local file system; one instance a path. Changes made through it are published on [VirtualFileManager.VFS_CHANGES]. */
class VirtualFile internal constructor(path: String) {
    @Volatile
    var path: String = path
        private set

    val name: String get() = path.substringAfterLast('/')
    /**
     * A name that ends in a dot gives null here, unlike the platform, where the extension is then
     * an empty string.
     */
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val url: String get() = "file://$path"
    val isValid: Boolean get() = Files.exists(toNioPath())
    val isDirectory: Boolean get() = Files.isDirectory(toNioPath())
    val isWritable: Boolean get() = PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(toNioPath())
    val parent: VirtualFile? get() = toNioPath().parent?.let { LocalFileSystem.getInstance().findFileByPath(it.toString()) }

    fun toNioPath(): Path = Path.of(path)

    fun contentsToByteArray(): ByteArray = Files.readAllBytes(toNioPath())

    /**
     * No write action is asked for here, unlike the platform, which asserts write access before
     * changing content.
     */
    fun setBinaryContent(content: ByteArray) {
        Files.write(toNioPath(), content)
        publish(VFileContentChangeEvent(path))
    }

    fun createChildData(requestor: Any?, name: String): VirtualFile {
        val child = Files.createFile(toNioPath().resolve(name)).toString()
        publish(VFileCreateEvent(child))
        return LocalFileSystem.getInstance().findFileByPath(child)!!
    }

    fun delete(requestor: Any?) {
        Files.walk(toNioPath()).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        LocalFileSystem.getInstance().forget(path)
        publish(VFileDeleteEvent(path))
    }

    /**
     * A rename or move publishes a delete and a create event here, where the platform publishes a
     * property change event for a rename and a move event for a move.
     */
    fun rename(requestor: Any?, newName: String) = moveTo(toNioPath().resolveSibling(newName))

    fun move(requestor: Any?, newParent: VirtualFile) = moveTo(newParent.toNioPath().resolve(name))

    private fun moveTo(target: Path) {
        val oldPath = path
        Files.move(toNioPath(), target)
        path = target.toString()
        LocalFileSystem.getInstance().moved(oldPath, this)
        publish(VFileDeleteEvent(oldPath))
        publish(VFileCreateEvent(path))
    }

    private fun publish(event: VFileEvent) =
        ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(listOf(event))
}

class LocalFileSystem private constructor() {
    private val files = HashMap<String, VirtualFile>()

    fun findFileByPath(path: String): VirtualFile? {
        val normalized = Path.of(path).toAbsolutePath().normalize()
        if (!Files.exists(normalized)) return null
        return synchronized(files) { files.getOrPut(normalized.toString()) { VirtualFile(normalized.toString()) } }
    }

    internal fun forget(path: String) = synchronized(files) { files.keys.removeIf { it == path || it.startsWith("$path/") } }

    internal fun moved(oldPath: String, file: VirtualFile) = synchronized(files) {
        files.remove(oldPath)
        files[file.path] = file
    }

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance() = instance
    }
}

class VirtualFileManager private constructor() {
    fun findFileByUrl(url: String): VirtualFile? =
        url.takeIf { it.startsWith("file://") }?.let { LocalFileSystem.getInstance().findFileByPath(it.removePrefix("file://")) }

    companion object {
        @JvmField
        val VFS_CHANGES = Topic("VFS changes", BulkFileListener::class.java)
        private val instance = VirtualFileManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
