package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project

/** The language servers of a project. */
interface LanguageServerManager {
    /** The running servers that match [predicate], in the order they were started. */
    fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>>

    /**
     * One manager per project, which is the project's service.
     */
    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)
    }
}
