package dev.j_a.ide.lsp.api.features.references.usage

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration

/** A symbol of a file that usages are searched for, with the server that knows it, if any. */
open class LanguageServerUsageTargetElement(
    val configuration: LanguageServerConfiguration<*>?,
    val file: VirtualFile,
    val textRange: TextRange,
) : PsiElement
