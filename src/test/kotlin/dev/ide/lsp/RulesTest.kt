/*
 * Checks rules the client applies without a running server. Positions are mapped both ways in the
 * three position encodings, including clamping past a line or the document. Dynamically registered
 * capabilities depend on their selector and options. Configuration sections are read from the
 * client's settings.
 */
package dev.ide.lsp

import com.google.gson.JsonParser
import com.intellij.openapi.editor.Document
import dev.ide.lsp.impl.DocumentUriMapper
import dev.j_a.ide.lsp.ServerCapabilitiesStoreImpl
import dev.j_a.ide.lsp.api.descriptor.ClientConfiguration
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {
    @Test
    fun `positions count the line's text in the negotiated encoding`() {
        val document = Document("ab\nx\uD83D\uDE00y\n")
        val offset = 7 // after y
        val expected = mapOf(PositionEncoding.UTF8 to 6, PositionEncoding.UTF16 to 4, PositionEncoding.UTF32 to 3)
        for ((encoding, character) in expected) {
            assertEquals(Position(1, character), encoding.offsetToPosition(document, offset), encoding.value)
            assertEquals(offset, encoding.positionToOffset(document, Position(1, character)), encoding.value)
        }
        assertEquals(2, PositionEncoding.UTF16.positionToOffset(document, Position(0, 9)), "past the line's end")
        // A line past the document maps to its end.
        assertEquals(document.textLength, PositionEncoding.UTF16.positionToOffset(document, Position(5, 0)), "past the last line")
        // With no negotiated encoding, UTF-16 is the default.
        assertEquals(PositionEncoding.UTF16, PositionEncoding.of(null))
    }

    @Test
    fun `dynamic registrations apply to the files their selector matches, with the options the feature needs`() {
        TestProject("a.rec" to "", "b.txt" to "").use {
            val gson = MessageJsonHandler(emptyMap()).gson
            val store = ServerCapabilitiesStoreImpl(gson, DocumentUriMapper())
            // The selector's glob limits the registration to .rec files, and prepareProvider false
            // keeps prepareRename off even for them.
            val options = JsonParser.parseString("""{"documentSelector":[{"pattern":"**/*.rec"}],"prepareProvider":false}""")
            store.register(Registration("1", "textDocument/rename", options))
            assertTrue(store.isRegistered(ServerFeatures.TextDocument.rename, it.file("a.rec")))
            assertFalse(store.isRegistered(ServerFeatures.TextDocument.rename, it.file("b.txt")))
            assertFalse(store.isRegistered(ServerFeatures.TextDocument.prepareRename, it.file("a.rec")))
            store.unregister(Unregistration("1", "textDocument/rename"))
            // Once unregistered, the feature is off for any file, and a null file is checked
            // without a selector.
            assertFalse(store.isRegistered(ServerFeatures.TextDocument.rename, null))
        }
    }

    @Test
    fun `configuration items read a dotted section of the client settings`() {
        val configuration = ClientConfiguration()
        configuration.setSettings("""{"python":{"analysis":{"mode":"strict"}}}""")
        val item = { section: String? -> configuration.getConfigurationValue(ConfigurationItem().apply { this.section = section }) }
        // The section's dots walk into nested objects of the settings.
        assertEquals(JsonParser.parseString("\"strict\""), item("python.analysis.mode"))
        // A missing key in the path gives null, not an empty object.
        assertNull(item("python.other"))
        // Without a section, the whole settings object is the answer.
        assertEquals(configuration.settings, item(null))
    }
}
