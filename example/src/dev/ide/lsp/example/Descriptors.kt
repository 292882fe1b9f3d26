package dev.ide.lsp.example

import com.google.gson.JsonObject
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File

/** Where the npm servers are installed: `node_modules/.bin` of the folder the host runs in, or `-Dlsp.servers.dir`. */
private fun serverCommand(name: String) = File(System.getProperty("lsp.servers.dir", "node_modules/.bin"), name).absolutePath

/**
 * Served only for files ending in `.py`, and started over stdin/stdout like every descriptor here.
 */
class PyrightDescriptor : LanguageServerDescriptor<LanguageServer>("pyright", LanguageServer::class.java) {
    // the client takes pushed diagnostics; pyright would otherwise wait to be asked for them
    override val initializationOptions = JsonObject().apply { addProperty("disablePullDiagnostics", true) }

    /**
     * `--stdio` makes the server speak JSON-RPC on its standard streams, which the manager
     * connects to the launcher.
     */
    override fun createCommandLine(project: Project) = listOf(serverCommand("pyright-langserver"), "--stdio")

    /**
     * The extension match is case-sensitive, so `a.PY` is not served.
     */
    override fun isSupported(file: VirtualFile) = file.extension == "py"

    override fun getLanguageId(file: VirtualFile) = "python"
}

class HtmlDescriptor : LanguageServerDescriptor<LanguageServer>("html", LanguageServer::class.java) {
    /**
     * The same npm install folder as pyright, through [serverCommand].
     */
    override fun createCommandLine(project: Project) = listOf(serverCommand("vscode-html-language-server"), "--stdio")

    override fun isSupported(file: VirtualFile) = file.extension == "html"

    override fun getLanguageId(file: VirtualFile) = "html"
}
