package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DeclarationCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeConfigurationCapabilities;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Builds the LSP client capabilities.
 */
public final class ClientCapabilitiesFactory {

    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    // Unpacks the encoded string table: two packed parts, each a sequence of length-prefixed chunks.
    static {
        String[] table = new String[60];
        int count = 0;
        String packed = "N\u00ee\u0010c\u00a9\u008e\u00f1\u0087\u0087\u0018|\u0001\u00e7\u0013P\u009ae\u001d\u00bc\rq\u001c\u0093q\u00f3s\u00df\u00d2\u00dd]\u00bc\u0089\u0096\u0006\u00e8\u00b7u#\u000c\u00de\u0006i\u00ebE\u00a8\u0008\u00ab\u0003\u00c1\u00ec\u00f6\u0002#\u00fd\u0006]_\u00a1\u00e0K\u001e\u00029\u00a8";
        int packedLength = "N\u00ee\u0010c\u00a9\u008e\u00f1\u0087\u0087\u0018|\u0001\u00e7\u0013P\u009ae\u001d\u00bc\rq\u001c\u0093q\u00f3s\u00df\u00d2\u00dd]\u00bc\u0089\u0096\u0006\u00e8\u00b7u#\u000c\u00de\u0006i\u00ebE\u00a8\u0008\u00ab\u0003\u00c1\u00ec\u00f6\u0002#\u00fd\u0006]_\u00a1\u00e0K\u001e\u00029\u00a8".length();
        int chunkLength = 2;
        int position = -1;
        int salt = 26;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                case 0: key = 37;
                    break;
                case 1: key = 83;
                    break;
                case 2: key = 40;
                    break;
                case 3: key = 49;
                    break;
                case 4: key = 101;
                    break;
                case 5: key = 123;
                    break;
                default: key = 117;
                }
                chars[index] = (char) (chars[index] ^ (salt ^ key));
                index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "Ng4>R\u009f>\u00b9\u0006w\u00f7\u0011,\u00ad\u00d1\u0006\u0014\u00c3t\u00a2+\u0002\u0002U\u00cf\u0003@\u00ab\u0086\u000e5%\u0088\u00f6\u0012E7G\u00b8\u00a6\u0016\u00b1+\u00e4\u0009O\u00d3[\u0088\u0009]\u001fB\u0082\u0007`\u0098\u0095\u00c6\u00ffRH\u0002-\u0080\u000e{\u00a1@\u00ad2\u00ed+\u00fc\u0015\u00e3Ro\u001c\u00d3\u0005)\u00d2\u0009\u00e5\u0005\u0008_w\u001c<\u000b\u00c2\u00f9\u00bb\u0001\u009e\n\u00c0\u00f7\u00f4\u00066\u00c2M\u0003\u00da*\u0004\u0088b\u001c\u00aa\u00013\u0009Q\u00f4'x\u00b3\u00e8\u00f8\\\u0005\u0005r\u00de^v\u0018\u0008\u00b2H\u00cd\u00cb\u00d7lm4\u0007\u000e\u008a\u00f9\u00c5\u0088Lc\u0001\u0007\u0002Y\u000b\u0005#\u00f5Q\u00e5 \u0006\u008f\u00ea4\u00d7\u007f\u00df\u0002-\u00f9\u00030x/\u0001#\rvL\u00e0\u00db\u001f\u00e0\u0099\u00f3\u008d<jh\u0018\u0004\u009a\u00fd\u0082\u00d5\u0004\u0019=\u00e5:\u0002+q\u0002@\u00c4\u0006\u00a96\u00f7)\u00ed\u00bc\u0007\u00e3\u00ca\u00b3\u00cc\u0092K\u0017\u000f\u00ab\u00e2\u0082\u008e\u00d8\u0094\u0083q\u0000\u00d6\u00ff\u00b3I\u0001c\u0016\u000fZ$\u00c1}\u001dvn\u008b\u0085V\u0014\u0092\u00a3\u0018\u00d4\n\u00f0\u00afn\u00fb\u00e9\rWu\u00cc#\u00ba\u00a6\u0001\u0002>c\u0099\u00b8e\u0002|+\u0010\u0007\u00e7\u0017.j\u0080\u00d5\u00f3\u00ca\u008a\u00b0\u00ado\u00d6\u00d9?\u0008\u008d\u0085\u00ae\u00ec\u00cc\u0088\u00fe\u0096\u0006b\u0005evx\u001e\n\u00d9\u00bf6\u00e70\u008a\u00b5\\&\u0016\u0002>t\r\u00f4 \u00b0V\u0015Q\u00cf\u00c5\u00b0\u00fb\u009a\u00b6\u00a5\u0009\u000fBS\u00ba\u0008\u001b?\u008a\u0086\u0006\u0015s\u00bd2\u00afX\u0005se\u00e1\u008a\u008b\u0006\u00b45Q\u0081\u00d6d\u0010\u00a9\u00b2\u00c2\u0084\u00d0\u00d5\u0082Y \u00c8\u00f0\u0013\u00d9j\u0018\u00b0\u0008q\u00ad1\u00e9?(\u0080\u0082\u0009A\u00c5\u0007\u007f\u0093\r\u000eV*";
            packedLength = "Ng4>R\u009f>\u00b9\u0006w\u00f7\u0011,\u00ad\u00d1\u0006\u0014\u00c3t\u00a2+\u0002\u0002U\u00cf\u0003@\u00ab\u0086\u000e5%\u0088\u00f6\u0012E7G\u00b8\u00a6\u0016\u00b1+\u00e4\u0009O\u00d3[\u0088\u0009]\u001fB\u0082\u0007`\u0098\u0095\u00c6\u00ffRH\u0002-\u0080\u000e{\u00a1@\u00ad2\u00ed+\u00fc\u0015\u00e3Ro\u001c\u00d3\u0005)\u00d2\u0009\u00e5\u0005\u0008_w\u001c<\u000b\u00c2\u00f9\u00bb\u0001\u009e\n\u00c0\u00f7\u00f4\u00066\u00c2M\u0003\u00da*\u0004\u0088b\u001c\u00aa\u00013\u0009Q\u00f4'x\u00b3\u00e8\u00f8\\\u0005\u0005r\u00de^v\u0018\u0008\u00b2H\u00cd\u00cb\u00d7lm4\u0007\u000e\u008a\u00f9\u00c5\u0088Lc\u0001\u0007\u0002Y\u000b\u0005#\u00f5Q\u00e5 \u0006\u008f\u00ea4\u00d7\u007f\u00df\u0002-\u00f9\u00030x/\u0001#\rvL\u00e0\u00db\u001f\u00e0\u0099\u00f3\u008d<jh\u0018\u0004\u009a\u00fd\u0082\u00d5\u0004\u0019=\u00e5:\u0002+q\u0002@\u00c4\u0006\u00a96\u00f7)\u00ed\u00bc\u0007\u00e3\u00ca\u00b3\u00cc\u0092K\u0017\u000f\u00ab\u00e2\u0082\u008e\u00d8\u0094\u0083q\u0000\u00d6\u00ff\u00b3I\u0001c\u0016\u000fZ$\u00c1}\u001dvn\u008b\u0085V\u0014\u0092\u00a3\u0018\u00d4\n\u00f0\u00afn\u00fb\u00e9\rWu\u00cc#\u00ba\u00a6\u0001\u0002>c\u0099\u00b8e\u0002|+\u0010\u0007\u00e7\u0017.j\u0080\u00d5\u00f3\u00ca\u008a\u00b0\u00ado\u00d6\u00d9?\u0008\u008d\u0085\u00ae\u00ec\u00cc\u0088\u00fe\u0096\u0006b\u0005evx\u001e\n\u00d9\u00bf6\u00e70\u008a\u00b5\\&\u0016\u0002>t\r\u00f4 \u00b0V\u0015Q\u00cf\u00c5\u00b0\u00fb\u009a\u00b6\u00a5\u0009\u000fBS\u00ba\u0008\u001b?\u008a\u0086\u0006\u0015s\u00bd2\u00afX\u0005se\u00e1\u008a\u008b\u0006\u00b45Q\u0081\u00d6d\u0010\u00a9\u00b2\u00c2\u0084\u00d0\u00d5\u0082Y \u00c8\u00f0\u0013\u00d9j\u0018\u00b0\u0008q\u00ad1\u00e9?(\u0080\u0082\u0009A\u00c5\u0007\u007f\u0093\r\u000eV*".length();
            chunkLength = 8;
            position = -1;
            salt = 1;
            secondPart = true;
        }
        encodedStrings = table;
        decodedStrings = new String[60];
    }

    public static final ClientCapabilities createClientCapabilities() {
        final ClientCapabilities capabilities = new ClientCapabilities(createWorkspaceCapabilities(), createTextDocumentCapabilities(), createWindowCapabilities(), null);

        final GeneralClientCapabilities general = new GeneralClientCapabilities();
        general.setPositionEncodings(CollectionsKt.listOf(new String[]{decodeString(-10091, -25915), decodeString(-10100, 4393), decodeString(-10101, 30917)}));
        general.setRegularExpressions(new RegularExpressionsCapabilities(decodeString(-10051, 8234), decodeString(-10104, 5880)));
        general.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));
        final MarkdownCapabilities markdown = new MarkdownCapabilities(decodeString(-10055, 15962), decodeString(-10084, -22991));
        markdown.setAllowedTags(CollectionsKt.listOf(new String[]{decodeString(-10072, 29378), decodeString(-10086, -6152), decodeString(-10079, -1765), decodeString(-10095, -1331), decodeString(-10070, -29317), decodeString(-10094, 12443), decodeString(-10097, -10728), decodeString(-10102, 21001), decodeString(-10110, -23780), decodeString(-10074, -24948), decodeString(-10103, -32657), decodeString(-10052, -31573), decodeString(-10067, 22649), decodeString(-10066, -29419), decodeString(-10096, 17906), "", decodeString(-10082, 21535), decodeString(-10071, -163), decodeString(-10109, -15828), decodeString(-10105, 14805), "", decodeString(-10073, 2576), decodeString(-10089, -20592), decodeString(-10087, -31422), decodeString(-10068, 3044)}));
        general.setMarkdown(markdown);
        capabilities.setGeneral(general);

        return capabilities;
    }

    private static final WorkspaceClientCapabilities createWorkspaceCapabilities() {
        final WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();

        workspace.setApplyEdit(true);
        final CodeLensWorkspaceCapabilities codeLens = new CodeLensWorkspaceCapabilities();
        codeLens.setRefreshSupport(true);
        workspace.setCodeLens(codeLens);
        workspace.setConfiguration(true);
        final DidChangeConfigurationCapabilities didChangeConfiguration = new DidChangeConfigurationCapabilities();
        didChangeConfiguration.setDynamicRegistration(true);
        workspace.setDidChangeConfiguration(didChangeConfiguration);
        final DiagnosticWorkspaceCapabilities diagnostics = new DiagnosticWorkspaceCapabilities();
        diagnostics.setRefreshSupport(true);
        workspace.setDiagnostics(diagnostics);
        final DidChangeWatchedFilesCapabilities didChangeWatchedFiles = new DidChangeWatchedFilesCapabilities();
        didChangeWatchedFiles.setDynamicRegistration(true);
        didChangeWatchedFiles.setRelativePatternSupport(true);
        workspace.setDidChangeWatchedFiles(didChangeWatchedFiles);
        final ExecuteCommandCapabilities executeCommand = new ExecuteCommandCapabilities();
        executeCommand.setDynamicRegistration(true);
        workspace.setExecuteCommand(executeCommand);
        final FileOperationsWorkspaceCapabilities fileOperations = new FileOperationsWorkspaceCapabilities();
        fileOperations.setDynamicRegistration(true);
        fileOperations.setWillCreate(true);
        fileOperations.setWillDelete(true);
        fileOperations.setWillRename(true);
        fileOperations.setDidCreate(true);
        fileOperations.setDidDelete(true);
        fileOperations.setDidRename(true);
        workspace.setFileOperations(fileOperations);
        final InlayHintWorkspaceCapabilities inlayHint = new InlayHintWorkspaceCapabilities();
        inlayHint.setRefreshSupport(true);
        workspace.setInlayHint(inlayHint);
        final SymbolCapabilities symbol = new SymbolCapabilities();
        symbol.setDynamicRegistration(true);
        symbol.setSymbolKind(new SymbolKindCapabilities(CapabilityConstants.symbolKinds));
        symbol.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-10083, -4989))));
        symbol.setTagSupport(new SymbolTagSupportCapabilities(CapabilityConstants.symbolTags));
        workspace.setSymbol(symbol);
        final WorkspaceEditCapabilities workspaceEdit = new WorkspaceEditCapabilities();
        workspaceEdit.setDocumentChanges(true);
        workspaceEdit.setNormalizesLineEndings(true);
        workspaceEdit.setResourceOperations(CollectionsKt.listOf(new String[]{decodeString(-10057, -23422), decodeString(-10107, 8835), decodeString(-10050, 4610)}));
        workspaceEdit.setFailureHandling(decodeString(-10056, -14938));
        workspaceEdit.setChangeAnnotationSupport(null);
        workspace.setWorkspaceEdit(workspaceEdit);
        workspace.setWorkspaceFolders(true);

        return workspace;
    }

    private static final TextDocumentClientCapabilities createTextDocumentCapabilities() {
        final TextDocumentClientCapabilities textDocument = new TextDocumentClientCapabilities();

        final CodeActionCapabilities codeAction = new CodeActionCapabilities();
        codeAction.setDynamicRegistration(true);
        codeAction.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-10088, 13995))));
        codeAction.setDataSupport(true);
        codeAction.setIsPreferredSupport(true);
        codeAction.setDisabledSupport(true);
        codeAction.setHonorsChangeAnnotations(true);
        final CodeActionLiteralSupportCapabilities literalSupport = new CodeActionLiteralSupportCapabilities();
        final CodeActionKindCapabilities codeActionKind = new CodeActionKindCapabilities();
        codeActionKind.setValueSet(CollectionsKt.listOf(new String[]{"", decodeString(-10092, -31749), decodeString(-10080, 8610), decodeString(-10099, 29815), decodeString(-10065, 29813), decodeString(-10058, 5005), decodeString(-10076, 6208), decodeString(-10077, -1301), decodeString(-10085, -2626)}));
        literalSupport.setCodeActionKind(codeActionKind);
        codeAction.setCodeActionLiteralSupport(literalSupport);
        textDocument.setCodeAction(codeAction);

        final CodeLensCapabilities codeLens = new CodeLensCapabilities();
        codeLens.setDynamicRegistration(true);
        textDocument.setCodeLens(codeLens);

        final CompletionCapabilities completion = new CompletionCapabilities();
        completion.setDynamicRegistration(true);
        final CompletionItemCapabilities completionItem = new CompletionItemCapabilities();
        completion.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(new String[]{decodeString(-10090, -25623), decodeString(-10098, -22706)})));
        completionItem.setCommitCharactersSupport(false);
        completion.setCompletionItemKind(new CompletionItemKindCapabilities(CapabilityConstants.completionItemKinds));
        completion.setContextSupport(true);
        completionItem.setDeprecatedSupport(true);
        completionItem.setDocumentationFormat(CollectionsKt.listOf(new String[]{decodeString(-10059, 13518), decodeString(-10054, 4078)}));
        completionItem.setInsertReplaceSupport(true);
        completionItem.setLabelDetailsSupport(true);
        completionItem.setPreselectSupport(false);
        completionItem.setResolveSupport(new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-10078, -6475))));
        completionItem.setSnippetSupport(true);
        completionItem.setTagSupport(new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(CompletionItemTag.Deprecated)));
        completion.setCompletionItem(completionItem);
        textDocument.setCompletion(completion);

        final ColorProviderCapabilities colorProvider = new ColorProviderCapabilities();
        colorProvider.setDynamicRegistration(true);
        textDocument.setColorProvider(colorProvider);

        final DefinitionCapabilities definition = new DefinitionCapabilities();
        definition.setDynamicRegistration(true);
        definition.setLinkSupport(true);
        textDocument.setDefinition(definition);

        final DeclarationCapabilities declaration = new DeclarationCapabilities();
        declaration.setDynamicRegistration(true);
        declaration.setLinkSupport(true);
        textDocument.setDeclaration(declaration);

        final DocumentHighlightCapabilities documentHighlight = new DocumentHighlightCapabilities();
        documentHighlight.setDynamicRegistration(true);
        textDocument.setDocumentHighlight(documentHighlight);

        final DocumentLinkCapabilities documentLink = new DocumentLinkCapabilities();
        documentLink.setDynamicRegistration(true);
        documentLink.setTooltipSupport(true);
        textDocument.setDocumentLink(documentLink);

        final DocumentSymbolCapabilities documentSymbol = new DocumentSymbolCapabilities();
        documentSymbol.setDynamicRegistration(true);
        documentSymbol.setHierarchicalDocumentSymbolSupport(true);
        documentSymbol.setSymbolKind(new SymbolKindCapabilities(CapabilityConstants.symbolKinds));
        documentSymbol.setLabelSupport(true);
        documentSymbol.setTagSupport(new SymbolTagSupportCapabilities(CapabilityConstants.symbolTags));
        textDocument.setDocumentSymbol(documentSymbol);

        final FoldingRangeCapabilities foldingRange = new FoldingRangeCapabilities();
        foldingRange.setDynamicRegistration(true);
        foldingRange.setLineFoldingOnly(false);
        final FoldingRangeKindSupportCapabilities foldingRangeKind = new FoldingRangeKindSupportCapabilities();
        foldingRangeKind.setValueSet(CollectionsKt.listOf(new String[]{decodeString(-10075, -31695), decodeString(-10108, -24338), decodeString(-10081, 29946)}));
        foldingRange.setFoldingRangeKind(foldingRangeKind);
        final FoldingRangeSupportCapabilities foldingRangeSupport = new FoldingRangeSupportCapabilities();
        foldingRangeSupport.setCollapsedText(true);
        foldingRange.setFoldingRange(foldingRangeSupport);
        textDocument.setFoldingRange(foldingRange);

        final FormattingCapabilities formatting = new FormattingCapabilities();
        formatting.setDynamicRegistration(true);
        textDocument.setFormatting(formatting);

        final ImplementationCapabilities implementation = new ImplementationCapabilities();
        implementation.setDynamicRegistration(true);
        implementation.setLinkSupport(true);
        textDocument.setImplementation(implementation);

        final LinkedEditingRangeCapabilities linkedEditingRange = new LinkedEditingRangeCapabilities();
        linkedEditingRange.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(linkedEditingRange);

        final RangeFormattingCapabilities rangeFormatting = new RangeFormattingCapabilities();
        rangeFormatting.setDynamicRegistration(true);
        textDocument.setRangeFormatting(rangeFormatting);

        final OnTypeFormattingCapabilities onTypeFormatting = new OnTypeFormattingCapabilities();
        onTypeFormatting.setDynamicRegistration(true);
        textDocument.setOnTypeFormatting(onTypeFormatting);

        final HoverCapabilities hover = new HoverCapabilities();
        hover.setDynamicRegistration(true);
        hover.setContentFormat(CollectionsKt.listOf(new String[]{decodeString(-10049, 24943), decodeString(-10112, -26940)}));
        textDocument.setHover(hover);

        final InlayHintCapabilities inlayHint = new InlayHintCapabilities();
        inlayHint.setDynamicRegistration(true);
        inlayHint.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(new String[]{decodeString(-10060, 13138), decodeString(-10093, 18414), decodeString(-10069, 19981), decodeString(-10111, 20920), decodeString(-10053, 22529)})));
        textDocument.setInlayHint(inlayHint);

        final SelectionRangeCapabilities selectionRange = new SelectionRangeCapabilities();
        selectionRange.setDynamicRegistration(true);
        textDocument.setSelectionRange(selectionRange);

        final ReferencesCapabilities references = new ReferencesCapabilities();
        references.setDynamicRegistration(true);
        textDocument.setReferences(references);

        final SignatureHelpCapabilities signatureHelp = new SignatureHelpCapabilities();
        signatureHelp.setDynamicRegistration(true);
        signatureHelp.setContextSupport(true);
        final SignatureInformationCapabilities signatureInformation = new SignatureInformationCapabilities();
        signatureInformation.setActiveParameterSupport(true);
        signatureInformation.setDocumentationFormat(CollectionsKt.listOf(new String[]{decodeString(-10049, 24943), decodeString(-10112, -26940)}));
        signatureHelp.setSignatureInformation(signatureInformation);
        textDocument.setSignatureHelp(signatureHelp);

        final SynchronizationCapabilities synchronization = new SynchronizationCapabilities();
        synchronization.setDynamicRegistration(true);
        synchronization.setWillSave(true);
        synchronization.setDidSave(true);
        textDocument.setSynchronization(synchronization);

        final TypeDefinitionCapabilities typeDefinition = new TypeDefinitionCapabilities();
        typeDefinition.setDynamicRegistration(true);
        typeDefinition.setLinkSupport(true);
        textDocument.setTypeDefinition(typeDefinition);

        final DiagnosticCapabilitiesImpl diagnostic = new DiagnosticCapabilitiesImpl();
        diagnostic.setDynamicRegistration(true);
        diagnostic.setRelatedDocumentSupport(true);
        diagnostic.setCodeDescriptionSupport(true);
        diagnostic.setDataSupport(true);
        diagnostic.setRelatedInformation(true);
        diagnostic.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityConstants.diagnosticTags)));
        textDocument.setDiagnostic(diagnostic);

        final PublishDiagnosticsCapabilities publishDiagnostics = new PublishDiagnosticsCapabilities();
        publishDiagnostics.setCodeDescriptionSupport(true);
        publishDiagnostics.setDataSupport(true);
        publishDiagnostics.setRelatedInformation(true);
        publishDiagnostics.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityConstants.diagnosticTags)));
        publishDiagnostics.setVersionSupport(true);
        textDocument.setPublishDiagnostics(publishDiagnostics);

        final TypeHierarchyCapabilities typeHierarchy = new TypeHierarchyCapabilities();
        typeHierarchy.setDynamicRegistration(true);
        textDocument.setTypeHierarchy(typeHierarchy);

        final CallHierarchyCapabilities callHierarchy = new CallHierarchyCapabilities();
        callHierarchy.setDynamicRegistration(true);
        textDocument.setCallHierarchy(callHierarchy);

        final RenameCapabilities rename = new RenameCapabilities();
        rename.setDynamicRegistration(true);
        rename.setPrepareSupport(true);
        rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
        rename.setHonorsChangeAnnotations(true);
        textDocument.setRename(rename);

        final LinkedEditingRangeCapabilities linkedEditingRangeAgain = new LinkedEditingRangeCapabilities();
        linkedEditingRangeAgain.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(linkedEditingRangeAgain);

        final SemanticTokensCapabilities semanticTokens = new SemanticTokensCapabilities();
        semanticTokens.setDynamicRegistration(true);
        final SemanticTokensClientCapabilitiesRequests requests = new SemanticTokensClientCapabilitiesRequests();
        final SemanticTokensClientCapabilitiesRequestsFull full = new SemanticTokensClientCapabilitiesRequestsFull();
        full.setDelta(true);
        requests.setFull(Either.forRight(full));
        requests.setRange(Either.forLeft(false));
        semanticTokens.setRequests(requests);
        semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
        semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
        semanticTokens.setFormats(CollectionsKt.listOf(decodeString(-10106, -28070)));
        semanticTokens.setOverlappingTokenSupport(true);
        semanticTokens.setMultilineTokenSupport(true);
        semanticTokens.setServerCancelSupport(true);
        semanticTokens.setAugmentsSyntaxTokens(true);
        textDocument.setSemanticTokens(semanticTokens);

        return textDocument;
    }

    private static final WindowClientCapabilities createWindowCapabilities() {
        final WindowClientCapabilities window = new WindowClientCapabilities();

        window.setWorkDoneProgress(true);
        final ShowDocumentCapabilities showDocument = new ShowDocumentCapabilities();
        showDocument.setSupport(true);
        window.setShowDocument(showDocument);
        final WindowShowMessageRequestCapabilities showMessage = new WindowShowMessageRequestCapabilities();
        final WindowShowMessageRequestActionItemCapabilities messageActionItem = new WindowShowMessageRequestActionItemCapabilities();
        messageActionItem.setAdditionalPropertiesSupport(true);
        showMessage.setMessageActionItem(messageActionItem);
        window.setShowMessage(showMessage);

        return window;
    }

    // Decodes an entry of the string table on first use and caches the result.
    private static String decodeString(final int keyA, final int keyB) {
        final int index = (keyA ^ 0xffffd88f) & 0xffff;
        if (decodedStrings[index] == null) {
            final char[] chars = encodedStrings[index].toCharArray();

            final int nl;

            switch (chars[0] & 0xff) {
            case 0: nl = 30;
                break;
            case 1: nl = 68;
                break;
            case 2: nl = 111;
                break;
            case 3: nl = 206;
                break;
            case 4: nl = 137;
                break;
            case 5: nl = 90;
                break;
            case 6: nl = 103;
                break;
            case 7: nl = 127;
                break;
            case 8: nl = 155;
                break;
            case 9: nl = 180;
                break;
            case 10: nl = 88;
                break;
            case 11: nl = 198;
                break;
            case 12: nl = 240;
                break;
            case 13: nl = 248;
                break;
            case 14: nl = 192;
                break;
            case 15: nl = 91;
                break;
            case 16: nl = 21;
                break;
            case 17: nl = 59;
                break;
            case 18: nl = 234;
                break;
            case 19: nl = 37;
                break;
            case 20: nl = 9;
                break;
            case 21: nl = 222;
                break;
            case 22: nl = 124;
                break;
            case 23: nl = 26;
                break;
            case 24: nl = 117;
                break;
            case 25: nl = 115;
                break;
            case 26: nl = 53;
                break;
            case 27: nl = 11;
                break;
            case 28: nl = 251;
                break;
            case 29: nl = 177;
                break;
            case 30: nl = 118;
                break;
            case 31: nl = 14;
                break;
            case 32: nl = 27;
                break;
            case 33: nl = 101;
                break;
            case 34: nl = 16;
                break;
            case 35: nl = 81;
                break;
            case 36: nl = 96;
                break;
            case 37: nl = 48;
                break;
            case 38: nl = 153;
                break;
            case 39: nl = 86;
                break;
            case 40: nl = 221;
                break;
            case 41: nl = 7;
                break;
            case 42: nl = 144;
                break;
            case 43: nl = 147;
                break;
            case 44: nl = 183;
                break;
            case 45: nl = 22;
                break;
            case 46: nl = 237;
                break;
            case 47: nl = 231;
                break;
            case 48: nl = 172;
                break;
            case 49: nl = 254;
                break;
            case 50: nl = 36;
                break;
            case 51: nl = 2;
                break;
            case 52: nl = 215;
                break;
            case 53: nl = 50;
                break;
            case 54: nl = 83;
                break;
            case 55: nl = 63;
                break;
            case 56: nl = 41;
                break;
            case 57: nl = 0;
                break;
            case 58: nl = 99;
                break;
            case 59: nl = 187;
                break;
            case 60: nl = 110;
                break;
            case 61: nl = 255;
                break;
            case 62: nl = 151;
                break;
            case 63: nl = 184;
                break;
            case 64: nl = 74;
                break;
            case 65: nl = 160;
                break;
            case 66: nl = 32;
                break;
            case 67: nl = 39;
                break;
            case 68: nl = 205;
                break;
            case 69: nl = 54;
                break;
            case 70: nl = 224;
                break;
            case 71: nl = 34;
                break;
            case 72: nl = 106;
                break;
            case 73: nl = 105;
                break;
            case 74: nl = 38;
                break;
            case 75: nl = 1;
                break;
            case 76: nl = 208;
                break;
            case 77: nl = 51;
                break;
            case 78: nl = 58;
                break;
            case 79: nl = 107;
                break;
            case 80: nl = 6;
                break;
            case 81: nl = 52;
                break;
            case 82: nl = 207;
                break;
            case 83: nl = 98;
                break;
            case 84: nl = 119;
                break;
            case 85: nl = 150;
                break;
            case 86: nl = 162;
                break;
            case 87: nl = 112;
                break;
            case 88: nl = 228;
                break;
            case 89: nl = 33;
                break;
            case 90: nl = 84;
                break;
            case 91: nl = 243;
                break;
            case 92: nl = 25;
                break;
            case 93: nl = 109;
                break;
            case 94: nl = 170;
                break;
            case 95: nl = 80;
                break;
            case 96: nl = 220;
                break;
            case 97: nl = 200;
                break;
            case 98: nl = 209;
                break;
            case 99: nl = 148;
                break;
            case 100: nl = 15;
                break;
            case 101: nl = 65;
                break;
            case 102: nl = 175;
                break;
            case 103: nl = 40;
                break;
            case 104: nl = 245;
                break;
            case 105: nl = 219;
                break;
            case 106: nl = 66;
                break;
            case 107: nl = 169;
                break;
            case 108: nl = 250;
                break;
            case 109: nl = 211;
                break;
            case 110: nl = 35;
                break;
            case 111: nl = 204;
                break;
            case 112: nl = 145;
                break;
            case 113: nl = 19;
                break;
            case 114: nl = 132;
                break;
            case 115: nl = 158;
                break;
            case 116: nl = 102;
                break;
            case 117: nl = 217;
                break;
            case 118: nl = 139;
                break;
            case 119: nl = 92;
                break;
            case 120: nl = 87;
                break;
            case 121: nl = 214;
                break;
            case 122: nl = 47;
                break;
            case 123: nl = 181;
                break;
            case 124: nl = 45;
                break;
            case 125: nl = 197;
                break;
            case 126: nl = 85;
                break;
            case 127: nl = 195;
                break;
            case 128: nl = 131;
                break;
            case 129: nl = 194;
                break;
            case 130: nl = 31;
                break;
            case 131: nl = 73;
                break;
            case 132: nl = 121;
                break;
            case 133: nl = 8;
                break;
            case 134: nl = 173;
                break;
            case 135: nl = 244;
                break;
            case 136: nl = 71;
                break;
            case 137: nl = 60;
                break;
            case 138: nl = 178;
                break;
            case 139: nl = 227;
                break;
            case 140: nl = 57;
                break;
            case 141: nl = 142;
                break;
            case 142: nl = 216;
                break;
            case 143: nl = 67;
                break;
            case 144: nl = 143;
                break;
            case 145: nl = 223;
                break;
            case 146: nl = 128;
                break;
            case 147: nl = 229;
                break;
            case 148: nl = 79;
                break;
            case 149: nl = 159;
                break;
            case 150: nl = 20;
                break;
            case 151: nl = 108;
                break;
            case 152: nl = 70;
                break;
            case 153: nl = 146;
                break;
            case 154: nl = 76;
                break;
            case 155: nl = 116;
                break;
            case 156: nl = 138;
                break;
            case 157: nl = 161;
                break;
            case 158: nl = 189;
                break;
            case 159: nl = 193;
                break;
            case 160: nl = 77;
                break;
            case 161: nl = 93;
                break;
            case 162: nl = 3;
                break;
            case 163: nl = 95;
                break;
            case 164: nl = 241;
                break;
            case 165: nl = 133;
                break;
            case 166: nl = 5;
                break;
            case 167: nl = 253;
                break;
            case 168: nl = 233;
                break;
            case 169: nl = 171;
                break;
            case 170: nl = 43;
                break;
            case 171: nl = 157;
                break;
            case 172: nl = 226;
                break;
            case 173: nl = 72;
                break;
            case 174: nl = 134;
                break;
            case 175: nl = 10;
                break;
            case 176: nl = 44;
                break;
            case 177: nl = 113;
                break;
            case 178: nl = 100;
                break;
            case 179: nl = 126;
                break;
            case 180: nl = 4;
                break;
            case 181: nl = 166;
                break;
            case 182: nl = 249;
                break;
            case 183: nl = 176;
                break;
            case 184: nl = 61;
                break;
            case 185: nl = 202;
                break;
            case 186: nl = 46;
                break;
            case 187: nl = 140;
                break;
            case 188: nl = 97;
                break;
            case 189: nl = 236;
                break;
            case 190: nl = 174;
                break;
            case 191: nl = 179;
                break;
            case 192: nl = 136;
                break;
            case 193: nl = 104;
                break;
            case 194: nl = 125;
                break;
            case 195: nl = 55;
                break;
            case 196: nl = 239;
                break;
            case 197: nl = 242;
                break;
            case 198: nl = 196;
                break;
            case 199: nl = 141;
                break;
            case 200: nl = 120;
                break;
            case 201: nl = 49;
                break;
            case 202: nl = 199;
                break;
            case 203: nl = 191;
                break;
            case 204: nl = 247;
                break;
            case 205: nl = 130;
                break;
            case 206: nl = 82;
                break;
            case 207: nl = 23;
                break;
            case 208: nl = 69;
                break;
            case 209: nl = 186;
                break;
            case 210: nl = 64;
                break;
            case 211: nl = 89;
                break;
            case 212: nl = 28;
                break;
            case 213: nl = 164;
                break;
            case 214: nl = 12;
                break;
            case 215: nl = 135;
                break;
            case 216: nl = 235;
                break;
            case 217: nl = 62;
                break;
            case 218: nl = 56;
                break;
            case 219: nl = 182;
                break;
            case 220: nl = 165;
                break;
            case 221: nl = 17;
                break;
            case 222: nl = 252;
                break;
            case 223: nl = 212;
                break;
            case 224: nl = 190;
                break;
            case 225: nl = 218;
                break;
            case 226: nl = 201;
                break;
            case 227: nl = 185;
                break;
            case 228: nl = 188;
                break;
            case 229: nl = 246;
                break;
            case 230: nl = 152;
                break;
            case 231: nl = 156;
                break;
            case 232: nl = 24;
                break;
            case 233: nl = 149;
                break;
            case 234: nl = 18;
                break;
            case 235: nl = 168;
                break;
            case 236: nl = 29;
                break;
            case 237: nl = 213;
                break;
            case 238: nl = 75;
                break;
            case 239: nl = 167;
                break;
            case 240: nl = 230;
                break;
            case 241: nl = 154;
                break;
            case 242: nl = 129;
                break;
            case 243: nl = 232;
                break;
            case 244: nl = 225;
                break;
            case 245: nl = 13;
                break;
            case 246: nl = 163;
                break;
            case 247: nl = 122;
                break;
            case 248: nl = 238;
                break;
            case 249: nl = 94;
                break;
            case 250: nl = 203;
                break;
            case 251: nl = 78;
                break;
            case 252: nl = 210;
                break;
            case 253: nl = 114;
                break;
            case 254: nl = 123;
                break;
            default: nl = 42;
            }

            int evenKey = (keyB & 0xff) - nl;
            if (evenKey < 0) {
                evenKey += 256;
            }

            int oddKey = ((keyB & 0xffff) >>> 8) - nl;
            if (oddKey < 0) {
                oddKey += 256;
            }

            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }

            decodedStrings[index] = new String(chars).intern();
        }

        return decodedStrings[index];
    }

}
