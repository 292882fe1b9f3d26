/*
 * Renames the symbol at the editor caret through language servers. The interactive path first
 * offers a linked-editing session from the first server that returns linked ranges. Failing that,
 * it asks rename-capable servers in turn for a prepare result, prompts for a new name prefilled
 * with the current symbol text, and applies the returned workspace edit inside a write command. A
 * unit-test entry point takes the new name directly and skips the dialog and linked editing; both
 * paths save all documents before and after a blocking modal progress run. User-visible strings
 * come from a companion table that is unpacked once and decoded lazily per entry.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WorkspaceEditApplier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/**
 * Project, editor and file are all read from the data context at call time, and each entry point
 * returns silently when any of the three is absent.
 */
class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, TestableRenamer, DumbAware {
    override fun getPresentableText(): String {
        return LanguageServerMessageBundle.i18n(decodeString(23551, 3627))
    }

    /**
     * Linked editing takes priority, and the prepare-and-dialog flow runs only when no server
     * produced linked ranges. Both run inside one blocking modal progress started from the event
     * dispatch thread.
     */
    override fun performRename() {
        ThreadingAssertions.assertEventDispatchThread()

        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        // The caret offset is captured once here, and every later per-server position conversion
        // uses this value rather than re-reading the caret from the background coroutine.
        val offset = editor.caretModel.offset

        FileDocumentManager.getInstance().saveAllDocuments()
        runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decodeString(23542, 21483))) {
            if (!renameWithLinkedEditingRanges(project, file, editor, document, offset)) {
                performInteractiveLanguageServerRename(project, file, editor, offset)
            }
        }
        // Runs after the modal progress returns, so any edits applied during the run are saved as
        // well.
        FileDocumentManager.getInstance().saveAllDocuments()
    }

    /**
     * A test-only variant, guarded by an assert that holds only when the application is in unit
     * test mode and assertions are enabled. It returns without doing anything when no configured
     * server supports rename.
     */
    override fun performRename(newName: String) {
        ThreadingAssertions.assertEventDispatchThread()
        val isUnitTesting = ApplicationManager.getApplication().isUnitTestMode
        assert(isUnitTesting) { decodeString(23540, 28865) }

        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val offset = editor.caretModel.offset

        val rankedConfigs = LanguageServerManager.getInstance(project)
            .findServerConfigurations {
                it.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
            }
        if (rankedConfigs.isEmpty()) return

        FileDocumentManager.getInstance().saveAllDocuments()
        runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decodeString(23541, 30277))) {
            // Servers are tried in the order returned. The loop stops at the first call that
            // returns true, which includes a completed request whose edit was null. Only a
            // read-only file or a server error response lets the next server be tried.
            for (server in rankedConfigs) {
                val textDocument = DocumentUris.asIdentifier(server.uriFromClient(file))
                // Each server may use its own position encoding, so the offset is converted per
                // server. The conversion reads the document and therefore runs inside a read
                // action.
                val position = readAction { server.positionEncoding.offsetToPosition(document, offset) }
                if (performLanguageServerRename(server, textDocument, position, newName)) break
            }
        }
        FileDocumentManager.getInstance().saveAllDocuments()
    }

    /**
     * Asks rename-capable servers one by one and returns as soon as one reports that it handled
     * the caret. If the list is empty, or every server declines, the editor shows the generic
     * wrong-caret-position hint.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        file: VirtualFile,
        editor: Editor,
        editorOffset: Int
    ) {
        val servers = LanguageServerManager.getInstance(project)
            .findServerConfigurations {
                it.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
            }

        // Set only when a server error escapes the per-server call, for example from
        // prepareRename. Such an error ends the loop at once, so later servers are not asked and
        // the server's message replaces the generic hint.
        var failure: ResponseErrorException? = null
        try {
            for (server in servers) {
                val renamed = performInteractiveLanguageServerRename(project, server, editor, editorOffset, file)
                if (renamed) return
            }
        } catch (e: ResponseErrorException) {
            failure = e
        }

        // The error hint is editor UI, so it is shown on the event dispatch thread.
        withContext(Dispatchers.EDT) {
            val message = failure?.message ?: RefactoringBundle.message("error.wrong.caret.position.symbol.to.rename")
            HintManager.getInstance().showErrorHint(editor, message)
        }
    }

    /**
     * Returns false when this server finds no renamable symbol, so the caller moves on to the next
     * server. Returns true once the input dialog has been shown, even if the user cancels it or
     * the rename later fails.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        server: LanguageServerConfiguration<*>,
        editor: Editor,
        editorOffset: Int,
        file: VirtualFile
    ): Boolean {
        val textDocument = DocumentUris.asIdentifier(server.uriFromClient(file))
        val position = readAction { server.positionEncoding.offsetToPosition(editor.document, editorOffset) }

        // When the server does not advertise prepareRename, prepare stays null, and the identifier
        // range is found on the client side further down.
        val prepareSupported = server.isSupported(file, ServerFeatures.TextDocument.prepareRename, null)
        val prepare = if (prepareSupported) {
            server.sendRequestAsync {
                it.textDocumentService.prepareRename(PrepareRenameParams(textDocument, position)).await()
            }
        } else {
            null
        }
        // a server supporting prepareRename and answering nothing has no symbol at the caret
        if (prepareSupported && prepare == null) return false

        // Picks the range whose text prefills the dialog. A plain range and a
        // range-with-placeholder result both use the server's range. A default-behavior result
        // falls back to the client's identifier lookup, and a third-variant result without default
        // behavior yields null, which makes this server decline.
        val renameText = readAction {
            val documentText = editor.document.charsSequence
            val range = when {
                prepare == null -> server.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(editor.document, editorOffset, null)
                prepare.isFirst -> server.positionEncoding.rangeToTextRange(editor.document, prepare.first)
                prepare.isSecond -> server.positionEncoding.rangeToTextRange(editor.document, prepare.second.range)
                prepare.isThird && prepare.third.isDefaultBehavior -> server.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(editor.document, editorOffset, null)
                else -> null
            }
            range?.subSequence(documentText)?.toString()
        } ?: return false

        // The dialog must run on the event dispatch thread and returns null when cancelled. In
        // that case no rename request is sent, and the result of a sent request is not used here.
        withContext(Dispatchers.EDT) {
            val newName = Messages.showInputDialog(
                project,
                presentableText,
                RefactoringBundle.message("rename.title"),
                null,
                renameText,
                null
            )
            if (newName != null) {
                performLanguageServerRename(server, textDocument, position, newName)
            }
        }
        return true
    }

    /**
     * Sends textDocument/rename and applies any returned workspace edit. Returns true when the
     * request completes, including when the server answers with no edit, and false after reporting
     * a handled failure as an error notification.
     */
    private suspend fun performLanguageServerRename(
        server: LanguageServerConfiguration<*>,
        documentIdentifier: TextDocumentIdentifier,
        position: Position,
        newName: String
    ): Boolean {
        try {
            val edit = server.sendRequestAsync {
                it.textDocumentService.rename(RenameParams(documentIdentifier, position, newName)).await()
            }
            if (edit != null) {
                // Applying the edit inside a write command action makes all changes across the
                // affected files one command.
                writeCommandAction(server.project, RefactoringBundle.message(decodeString(23543, 30053))) {
                    WorkspaceEditApplier.applyWorkspaceEdit(server, edit)
                }
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: ReadOnlyModificationException) {
            server.descriptor.clientCustomization.windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    LanguageServerMessageBundle.i18n(decodeString(23550, -21508)),
                    LanguageServerMessageBundle.i18n(decodeString(23549, 12932)),
                    NotificationType.ERROR
                ).notify(server.project)
            return false
        } catch (e: ResponseErrorException) {
            // A server message is shown together with its error code. It is HTML-escaped before
            // insertion because notification content is treated as markup. Without a message, a
            // fixed text is used instead.
            val content = if (e.responseError?.message != null) {
                LanguageServerMessageBundle.i18n(
                    decodeString(23539, -15495),
                    e.responseError.code,
                    MarkupEscaping.escapeForHtml(e.responseError.message)
                )
            } else {
                LanguageServerMessageBundle.i18n(decodeString(23536, -6358))
            }
            server.descriptor.clientCustomization.windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    LanguageServerMessageBundle.i18n(decodeString(23538, 19529)),
                    content,
                    NotificationType.ERROR
                ).notify(server.project)
            return false
        }
    }

    /**
     * Asks each server that supports linked editing ranges and starts an editing session for the
     * first one that returns a non-empty range list. Returns false when no server does, which
     * sends the caller to the dialog-based rename.
     */
    private suspend fun renameWithLinkedEditingRanges(
        project: Project,
        file: VirtualFile,
        editor: Editor,
        document: Document,
        fileOffset: Int
    ): Boolean {
        val servers = LanguageServerManager.getInstance(project)
            .findServerConfigurations {
                it.isSupported(file, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRanges)
            }

        for (server in servers) {
            val position = readAction { server.positionEncoding.offsetToPosition(document, fileOffset) }
            val parameters = LinkedEditingRangeParams().also {
                it.textDocument = DocumentUris.asIdentifier(server.uriFromClient(file))
                it.position = position
            }
            val response = server.sendRequestAsync {
                it.textDocumentService.linkedEditingRange(parameters).await()
            }
            // A null response or an empty range list means this server has no linked ranges at the
            // caret, so the next server is asked.
            if (response == null || response.ranges.isEmpty()) continue

            // Only the first range is read to obtain the starting text, while the whole response
            // is passed to the target for the session.
            val initialRange = readAction {
                server.positionEncoding.rangeToTextRange(document, response.ranges.first())
            }
            val initialText = initialRange.subSequence(document.charsSequence).toString()
            val linkedEditingTarget = LinkedEditingRangeTarget(
                initialText,
                server.uriFromClient(file),
                fileOffset,
                server.id,
                response,
            )
            // The session drives editor UI, so it is created and started on the event dispatch
            // thread. The method then returns without waiting for that editing to finish.
            withContext(Dispatchers.EDT) {
                val linkedEditServer = LinkedEditingServer(editor, linkedEditingTarget)
                linkedEditServer.startEditing()
            }
            return true
        }
        return false
    }

    companion object {
        /**
         * Both arrays have 12 slots indexed alike. encodedStrings is filled once by the
         * initializer, and decodedStrings caches each entry after its first decode.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        // Unpacks the two length-prefixed string tables, each XOR-masked with its own key
        init {
            // count runs across both tables, so entries from the second table follow those of the
            // first in the same array.
            val strings = arrayOfNulls<String>(12)
            var count = 0
            var data = "&\u00c4\u00b0\u00ba?\u0011\u00c1\u00a7t\u00b5\u0008&\u0012\u0007%\u00ee\u0011[\u008fo\u00a5h\u00b3O\u00e7\u0007\u000b\u008a\"\u00f7\u0005\u00c51\u009a\u00c0E\u00df\u0007\u0095\u0014=\u000c\u0014T+*T\u00c1\u00fe(\u00b4p\u00b6n-\u0087\u0086\u0007wL\u009a\u00fc\u0090\u00d3\u009f\u00da\u00c2\u00df*\u00f1\u00e4\u0011\u0013%\$\u0016\u00c0\u00c2\u0086\u0007K>\u00b9\u0084\u0004\u00aa\u00b8\u00e1c\u0004\u0088#X\u00bb\u0090U\u00c9\u008emD\u0018\u00bb\u001a\u00de\u00e3\u00ea\u00f8)\u000bU\u008b\u00f9~}\u001a\u00b8\u0099\u0083\u00b5\u00dd\u00b2\u00ef\u00df\u00ba#\u0012\u0006Si\u00ca\u001c\u00dd\u00f7\u00ba\u008e\u0017\u008aSQ\u00b8\u0005ps\u0099\u0014\"\u00c8\u00ed\u00b9\u008c\u00b3\u00e5w\u00cc\u00ae\u00c2dXI\"\u00a1I\u00faBN\u00146)o\u0085\u00dc4\u00ef\u0087\u008d\u00b0\u00ea\u00a7]'\u0083\u00bdF\u00d6\u00e3\u009a"
            var length = data.length
            // The first chunk's length is given here rather than read from the data, so the first
            // table starts at offset 0 with a 41-character chunk, since the code of ')' is 41.
            var chunkLength = ')'.code
            // Starts at -1 because the loop increments before reading. After a chunk, position
            // lands on the length character of the next chunk, and the next increment skips that
            // character. For example, -1 becomes 0 and characters 0 to 40 are read. Position then
            // becomes 41, the length comes from data[41], and the next chunk begins at 42.
            var position = -1
            var key = 122
            var secondTable = false
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // The mask cycles through seven values by index within the chunk and is
                    // combined with the current table's key before each character is XORed.
                    val mask = when (index % 7) { 0 -> 87; 1 -> 16; 2 -> 36; 3 -> 63; 4 -> 78; 5 -> 126; else -> 102 }
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                    index++
                } while (index < chars.size)
                strings[count++] = String(chars).intern()

                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                // When the first table is exhausted, the loop switches once to the second table,
                // resetting length, first chunk length, position and key. Exhausting the second
                // table ends the loop.
                if (secondTable) break

                secondTable = true
                data = "is\\\\+\u000d\u0014ac\\]*\u0011Pv&]Ox\u001c\u0018\$&A]*\u0001\u001e&&FH:\u0004\u0015m&\\F,H\u0002\$gV\u0007q\u0015Qrb\u000f\u009c\u0084\u0006gF\u00ab\u008cIZ\u00bc\u00ddP\u0083a\u00e0I\u00f8\u0012`UD\u00ebX\u0018\u009e\u00f6B\u00df\u00eeI\u00e3\u00ef\u00f2me\u000f\u0011is\\\\+\u000d\u0014ac\\]*\u0011Pp6\u001b\u0017\u00fe\u0018\u0097B\"-\u00d1R\u00bc\u000d\u00d3\u009d\u00b1&\u00a0\u0003;\u000d\u0018\u001a\u00be\u009bb"
                length = data.length
                chunkLength = '/'.code
                position = -1
                key = 22
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(12)
        }

        // Resolves an entry of the encoded string table, caching the result
        private fun decodeString(id: Int, key: Int): String {
            // Maps an id onto the 12-slot table by XOR with 0x5bf6, keeping the low 16 bits. For
            // example, id 23542 (0x5bf6) gives index 0 and 23551 gives 9. Every id passed in this
            // class lands on an index below 12.
            val index = (id xor 0x5bf6) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The seed is looked up from the low byte of the entry's first character through a
                // 256-way table. Every other byte value maps to 130.
                val seed = when (chars[0].code and 0xff) {
                    0 -> 161; 1 -> 224; 2 -> 72; 3 -> 205; 4 -> 139; 5 -> 7; 6 -> 152; 7 -> 19
                    8 -> 180; 9 -> 88; 10 -> 170; 11 -> 132; 12 -> 3; 13 -> 50; 14 -> 79; 15 -> 252
                    16 -> 154; 17 -> 68; 18 -> 246; 19 -> 87; 20 -> 244; 21 -> 176; 22 -> 24; 23 -> 134
                    24 -> 247; 25 -> 168; 26 -> 208; 27 -> 193; 28 -> 198; 29 -> 62; 30 -> 159; 31 -> 124
                    32 -> 13; 33 -> 216; 34 -> 54; 35 -> 167; 36 -> 37; 37 -> 217; 38 -> 249; 39 -> 36
                    40 -> 192; 41 -> 58; 42 -> 14; 43 -> 240; 44 -> 131; 45 -> 238; 46 -> 243; 47 -> 35
                    48 -> 185; 49 -> 123; 50 -> 101; 51 -> 0; 52 -> 122; 53 -> 182; 54 -> 99; 55 -> 66
                    56 -> 25; 57 -> 26; 58 -> 43; 59 -> 64; 60 -> 227; 61 -> 56; 62 -> 38; 63 -> 188
                    64 -> 146; 65 -> 138; 66 -> 221; 67 -> 222; 68 -> 30; 69 -> 63; 70 -> 83; 71 -> 187
                    72 -> 107; 73 -> 111; 74 -> 133; 75 -> 57; 76 -> 126; 77 -> 158; 78 -> 71; 79 -> 136
                    80 -> 155; 81 -> 11; 82 -> 86; 83 -> 129; 84 -> 17; 85 -> 204; 86 -> 201; 87 -> 178
                    88 -> 67; 89 -> 16; 90 -> 6; 91 -> 235; 92 -> 120; 93 -> 163; 94 -> 194; 95 -> 225
                    96 -> 8; 97 -> 114; 98 -> 255; 99 -> 9; 100 -> 233; 101 -> 44; 102 -> 220; 103 -> 78
                    104 -> 100; 105 -> 156; 106 -> 177; 107 -> 74; 108 -> 4; 109 -> 110; 110 -> 230; 111 -> 84
                    112 -> 210; 113 -> 75; 114 -> 241; 115 -> 80; 116 -> 39; 117 -> 102; 118 -> 119; 119 -> 149
                    120 -> 211; 121 -> 218; 122 -> 157; 123 -> 206; 124 -> 117; 125 -> 251; 126 -> 18; 127 -> 22
                    128 -> 212; 129 -> 173; 130 -> 179; 131 -> 141; 132 -> 143; 133 -> 150; 134 -> 95; 135 -> 21
                    136 -> 81; 137 -> 147; 138 -> 169; 139 -> 47; 140 -> 94; 141 -> 153; 142 -> 164; 143 -> 160
                    144 -> 106; 145 -> 195; 146 -> 245; 147 -> 53; 148 -> 1; 149 -> 89; 150 -> 97; 151 -> 232
                    152 -> 214; 153 -> 15; 154 -> 203; 155 -> 181; 156 -> 125; 157 -> 27; 158 -> 229; 159 -> 215
                    160 -> 140; 161 -> 73; 162 -> 12; 163 -> 69; 164 -> 197; 165 -> 166; 166 -> 142; 167 -> 46
                    168 -> 112; 169 -> 34; 170 -> 231; 171 -> 98; 172 -> 70; 173 -> 223; 174 -> 213; 175 -> 191
                    176 -> 174; 177 -> 93; 178 -> 137; 179 -> 118; 180 -> 226; 181 -> 85; 182 -> 186; 183 -> 91
                    184 -> 172; 185 -> 190; 186 -> 42; 187 -> 103; 188 -> 239; 189 -> 105; 190 -> 10; 191 -> 183
                    192 -> 82; 193 -> 242; 194 -> 196; 195 -> 5; 196 -> 65; 197 -> 29; 198 -> 52; 199 -> 20
                    200 -> 41; 201 -> 228; 202 -> 28; 203 -> 250; 204 -> 207; 205 -> 76; 206 -> 55; 207 -> 40
                    208 -> 77; 209 -> 32; 210 -> 104; 211 -> 31; 212 -> 48; 213 -> 90; 214 -> 49; 215 -> 96
                    216 -> 128; 217 -> 184; 218 -> 45; 219 -> 209; 220 -> 113; 221 -> 151; 222 -> 108; 223 -> 135
                    224 -> 115; 225 -> 109; 226 -> 165; 227 -> 51; 228 -> 121; 229 -> 237; 230 -> 202; 231 -> 236
                    232 -> 253; 233 -> 200; 234 -> 148; 235 -> 145; 236 -> 59; 237 -> 2; 238 -> 116; 239 -> 234
                    240 -> 248; 241 -> 199; 242 -> 144; 243 -> 219; 244 -> 127; 245 -> 189; 246 -> 33; 247 -> 61
                    248 -> 162; 249 -> 92; 250 -> 175; 251 -> 171; 252 -> 23; 253 -> 254; 254 -> 60
                    else -> 130
                }
                // The even-position key is the low byte of key minus the seed, wrapped into
                // 0..255. With key 3627 (0x0E2B) the low byte is 43, so a seed of 50 would give -7
                // and then 249.
                var evenKey = (key and 0xff) - seed
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd-position key uses the second byte of the low 16 bits. Negative keys work
                // through two's complement: -21508 and 0xffff is 44028 (0xABFC), so this byte is
                // 171.
                var oddKey = ((key and 0xffff) ushr 8) - seed
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate rolling keys. After each character, its key
                // is rotated right by 3 within eight bits and XORed with the decoded character, so
                // every character depends on the earlier characters of the same parity. Decoding
                // must therefore always start from the first character.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The decoded entry is interned and cached, so later calls with the same id return
                // it without decoding again.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
