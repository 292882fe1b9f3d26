// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

fun interface DataContext {
    fun getData(dataId: String): Any?
}

class DataKey<T : Any> private constructor(val name: String, private val type: Class<T>) {
    fun getData(dataContext: DataContext): T? = dataContext.getData(name)?.let(type::cast)

    companion object {
        fun <T : Any> create(name: String, type: Class<T>) = DataKey(name, type)
    }
}

object CommonDataKeys {
    @JvmField
    val PROJECT = DataKey.create("project", Project::class.java)

    @JvmField
    val EDITOR = DataKey.create("editor", Editor::class.java)

    @JvmField
    val VIRTUAL_FILE = DataKey.create("virtualFile", VirtualFile::class.java)
}
