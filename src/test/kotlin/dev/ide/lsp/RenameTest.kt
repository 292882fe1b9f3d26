/*
 * Runs the IDE's Rename action through Renamer with a data context for an opened editor, and reads
 * what the renamers printed to standard output, where dialogs and hints appear in tests. The cases
 * use pyright on Python files, the recording server for failing renames, and an HTML server for
 * linked editing of tag names. The last test checks where usage descriptions come from.
 */
package dev.ide.lsp

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.TextRange
import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.ElementDescriptionUtil
import com.intellij.psi.PsiElement
import com.intellij.refactoring.rename.Renamer
import com.intellij.usageView.UsageViewTypeLocation
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.FindUsagesSupport
import dev.j_a.ide.lsp.api.descriptor.customization.LanguageServerClientCustomization
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.features.references.usage.LanguageServerElementDescriptionProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

class RenameTest {
    private val python = arrayOf("a.py" to "def greet():\n    pass\n", "b.py" to "from a import greet\n\ngreet()\n")

    /** The IDE's Rename action with the caret at [offset]; with [newName], the renamer's test entry. What it printed. */
    private fun TestProject.rename(name: String, offset: Int, newName: String? = null, dialogAnswer: String = ""): String {
        val editor = open(name, offset)
        // Answers only project, editor and file; other keys get null.
        val context = DataContext { id -> mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file(name))[id] }
        val output = ByteArrayOutputStream()
        val out = System.out
        // Any dialog reads its answer from standard input, so a trailing newline ends the typed
        // name.
        System.setIn(dialogAnswer.byteInputStream())
        System.setOut(PrintStream(output, true))
        try {
            // Exactly one renamer must apply; with a new name the test entry renames without a
            // dialog.
            edt { Renamer.createRenamers(context).single().run { if (newName == null) performRename() else (this as TestableRenamer).performRename(newName) } }
        } finally {
            // Output is restored even when the rename throws, so later tests print normally.
            System.setOut(out)
        }
        return output.toString()
    }

    private fun TestProject.openAnalysed(name: String) {
        open(name)
        // Waits for pyright's first diagnostics refresh of the file, taken as the end of its
        // analysis.
        await("pyright's analysis of $name") { "refresh TextDocumentPushDiagnostics ${file(name).url}" in events }
    }

    @Test
    fun `rename asks for the name that prepareRename gives and applies the edit in every file`() = TestProject(*python).use {
        it.openAnalysed("a.py")
        val shown = it.rename("a.py", 5, dialogAnswer = "welcome\n")
        // The dialog's default name is the text of the range prepareRename answered.
        assertTrue("dialog Rename: Rename with the language server [greet]" in shown, shown)
        assertEquals("def welcome():\n    pass\n", it.document("a.py").text)
        assertEquals("from a import welcome\n\nwelcome()\n", it.document("b.py").text)
        // Offset 13 is whitespace, so no rename is offered and an error hint is shown instead.
        assertTrue("hint (error) in a.py" in it.rename("a.py", 13), "no symbol at the caret")
    }

    @Test
    fun `rename by name renames through the first server that supports it`() = TestProject(*python).use {
        it.openAnalysed("b.py")
        // Renaming at the import in b.py also changes the definition in a.py.
        it.rename("b.py", 22, "hello")
        assertEquals("from a import hello\n\nhello()\n", it.document("b.py").text)
        assertEquals("def hello():\n    pass\n", it.document("a.py").text)
    }

    @Test
    fun `a server's error and a read-only file show the rename error notifications`() = TestProject("a.rec" to "word", *python).use {
        LanguageServerDescriptor.EP_NAME.registerExtension(RecordingDescriptor(), it.project)
        it.open("a.rec")
        it.server("recording")
        // The recording server always fails a rename with an error.
        it.rename("a.rec", 1, "x")
        it.openAnalysed("b.py")
        // a.py holds the definition, so renaming from b.py needs to change a file that can no
        // longer be written.
        Files.setPosixFilePermissions(it.file("a.py").toNioPath(), PosixFilePermissions.fromString("r--r--r--"))
        it.rename("b.py", 22, "hello")
        // Notification text is HTML-escaped, hence the entities around the new name and for the
        // apostrophe.
        assertEquals(listOf("notification Rename failed: The language server answered with error -32803: can&#39;t rename &lt;x&gt;",
            "notification Rename failed: A file to change is read-only"), it.events.filter { e -> e.startsWith("notification") })
    }

    @Test
    fun `rename in an HTML tag name edits the linked closing tag, once when asked twice`() = TestProject("page.html" to "<div>x</div>\n").use {
        it.open("page.html")
        it.server("html")
        // The second start replaces the first session, so each edit below is mirrored once and not
        // twice.
        it.rename("page.html", 2)
        it.rename("page.html", 2)
        // Offset 4 is just after div in the opening tag, so the closing tag gets the same v.
        edt { it.document("page.html").insertString(4, "v") }
        // Deleting the d at offset 1 also deletes it in the closing tag, giving ivv in both.
        edt { it.document("page.html").replaceString(1, 2, "") }
        assertEquals("<ivv>x</ivv>\n", it.document("page.html").text)
        edt { it.document("page.html").insertString(0, " ") }
        // After the space at 0 ends linked editing, the s goes into the opening tag only.
        edt { it.document("page.html").insertString(2, "s") }
        assertEquals(" <sivv>x</ivv>\n", it.document("page.html").text, "an edit outside the ranges ends linked editing")
    }

    @Test
    fun `usage descriptions come from the descriptor, else the bundle, for the usage type only`() = TestProject("a.rec" to "word").use {
        val described = object : RecordingDescriptor("described") {
            override val clientCustomization = object : LanguageServerClientCustomization() {
                override val findUsagesSupport = FindUsagesSupport { _, _ -> "custom" }
            }
        }
        // Both descriptors serve a.rec, so one element per server id can be built below.
        LanguageServerDescriptor.EP_NAME.registerExtension(RecordingDescriptor(), it.project)
        LanguageServerDescriptor.EP_NAME.registerExtension(described, it.project)
        it.open("a.rec")
        val element = { id: String -> LanguageServerUsageTargetElement(it.server(id), it.file("a.rec"), TextRange(0, 4)) }
        // The recording descriptor has no customization, so the usage type comes from the bundle.
        assertEquals("symbol", ElementDescriptionUtil.getElementDescription(element("recording"), UsageViewTypeLocation.INSTANCE))
        assertEquals("custom", ElementDescriptionUtil.getElementDescription(element("described"), UsageViewTypeLocation.INSTANCE))
        val provider = LanguageServerElementDescriptionProvider()
        // Locations other than the usage type give no description.
        assertNull(provider.getElementDescription(element("recording"), object : ElementDescriptionLocation() {}))
        // Elements that are not language server usage targets give no description either.
        assertNull(provider.getElementDescription(object : PsiElement {}, UsageViewTypeLocation.INSTANCE))
    }
}
