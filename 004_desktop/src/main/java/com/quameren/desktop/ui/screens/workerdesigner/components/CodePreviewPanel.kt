/*
 * Renders the code pane of the worker designer. It draws a tab strip, a body that switches between
 * a UI preview, a test panel and read-only highlighted source, a build-result banner and an action
 * bar for folder, version, duplicate, cancel and build actions. CodePreviewPanel holds no state of
 * its own: it forwards every event to a caller callback and decides what is shown and enabled from
 * whether a generated plugin is present. Source text goes through SyntaxHighlightedCode, which
 * pairs a line-number gutter from buildLineNumbers with an AnnotatedString from
 * highlightKotlinCode. That scanner leans on findWordEnd, findNumberEnd and findStringEnd to find
 * where each token ends.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quameren.desktop.ui.navigation.copyToClipboard
import com.quameren.desktop.ui.navigation.TooltipComponents
import com.quameren.desktop.ui.screens.workerdesigner.BuildState
import com.quameren.desktop.ui.screens.workerdesigner.CodeTab
import com.quameren.desktop.ui.screens.workerdesigner.GeneratedWorkerPlugin
import com.quameren.desktop.ui.screens.workerdesigner.WorkerTestUiState
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionInfo
import com.quameren.desktop.ui.spotlight.spotlightTarget
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuDataProvider
import androidx.compose.foundation.ContextMenuItem
import kotlin.ranges.coerceAtLeast

/**
 * Every user action is passed straight to a callback parameter. generatedWorkerPlugin being null
 * is what turns both source tabs into a placeholder and disables the folder, duplicate and build
 * buttons. The test panel takes its callbacks from testActions, except build and install, which it
 * shares with the action bar so both buttons reach the same handler.
 */
@Composable
fun CodePreviewPanel(
    generatedWorkerPlugin: GeneratedWorkerPlugin?,
    selectedTab: CodeTab,
    buildState: BuildState,
    isPluginInstalled: Boolean,
    availableVersions: List<WorkerPluginVersionInfo> = emptyList(),
    testState: WorkerTestUiState = WorkerTestUiState(),
    testActions: WorkerTestPanelActions = WorkerTestPanelActions(),
    onTabSelected: (CodeTab) -> Unit,
    onOpenInExplorer: () -> Unit,
    onVersionSelected: (Int) -> Unit = {},
    onBuildAndInstall: () -> Unit,
    onCancelBuild: () -> Unit = {},
    onClearBuildState: () -> Unit,
    onAskAssistant: (() -> Unit)? = null,
    catalogReadOnly: Boolean = false,
    onDuplicate: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.spotlightTarget("designer_code_preview")) {
        // hasGeneratedCode only dims the labels of the two source tabs. It does not stop them from
        // being selected.
        CodeTabs(
            selectedTab = selectedTab,
            onTabSelected = onTabSelected,
            hasGeneratedCode = generatedWorkerPlugin != null
        )

        // weight(1f) gives the body all the height left after the tab row, banner and action bar.
        // Those stay pinned at the bottom while the body scrolls inside itself.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        ) {
            when (selectedTab) {
                // The preview and test tabs are matched before the null check, so they render even
                // when nothing has been generated. In that case the preview receives a null
                // source.
                CodeTab.UI_PREVIEW -> {
                    WorkerUIPreview(
                        pluginCode = generatedWorkerPlugin?.workerPluginCode,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                CodeTab.TEST -> WorkerTestPanel(
                    state = testState,
                    onAddPaths = testActions.onAddPaths,
                    onRemovePath = testActions.onRemovePath,
                    onParameterChange = testActions.onParameterChange,
                    onExecutionPolicyChange = testActions.onExecutionPolicyChange,
                    onAssertionsChange = testActions.onAssertionsChange,
                    onRun = testActions.onRun,
                    onStop = testActions.onStop,
                    onBuildAndInstall = onBuildAndInstall,
                    onLoadFixture = testActions.onLoadFixture,
                    onSaveFixture = testActions.onSaveFixture,
                    onDeleteFixture = testActions.onDeleteFixture,
                    onSelectReport = testActions.onSelectReport,
                    onOpenRunFolder = testActions.onOpenRunFolder,
                    onOpenArtifact = testActions.onOpenArtifact,
                    onDatastoreModeChange = testActions.onDatastoreModeChange,
                    onConfirmLargeDatastoreSnapshot = testActions.onConfirmLargeDatastoreSnapshot,
                    onRefreshDatastoreCandidate = testActions.onRefreshDatastoreCandidate,
                    modifier = Modifier.fillMaxSize()
                )

                else -> {
                    // Only the two source tabs reach this point, and with no generated plugin both
                    // show the same hint.
                    if (generatedWorkerPlugin == null) {
                        EmptyCodePlaceholder(
                            description = "Ask your AI (connected over MCP) to create or update the worker source"
                        )
                    } else {
                        // This when is an expression with no else, so it must list every tab. The
                        // preview and test entries are already taken by the outer when and only
                        // satisfy that requirement, yielding an empty string.
                        val code = when (selectedTab) {
                            CodeTab.PLUGIN_CODE -> generatedWorkerPlugin.workerPluginCode
                            CodeTab.BUILD_GRADLE -> generatedWorkerPlugin.buildGradleCode
                            CodeTab.UI_PREVIEW, CodeTab.TEST -> ""
                        }

                        SyntaxHighlightedCode(
                            code = code,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }

        // This sits between the body and the action bar. It draws nothing while idle or building,
        // so the layout only grows when there is a result to report.
        BuildStateMessage(
            buildState = buildState,
            onDismiss = onClearBuildState,
            onAskAssistant = onAskAssistant
        )

        // versionLabel and currentVersionNumber are null when nothing is generated, which makes
        // the action bar fall back to its generic labels.
        CodeActionBar(
            onOpenInExplorer = onOpenInExplorer,
            onBuildAndInstall = onBuildAndInstall,
            buildState = buildState,
            isPluginInstalled = isPluginInstalled,
            versionLabel = generatedWorkerPlugin?.versionLabel,
            currentVersionNumber = generatedWorkerPlugin?.versionNumber,
            availableVersions = availableVersions,
            onVersionSelected = onVersionSelected,
            onCancelBuild = onCancelBuild,
            enabled = generatedWorkerPlugin != null,
            catalogReadOnly = catalogReadOnly,
            onDuplicate = onDuplicate
        )
    }
}

@Composable
internal fun CodeTabs(
    selectedTab: CodeTab,
    onTabSelected: (CodeTab) -> Unit,
    hasGeneratedCode: Boolean,
    modifier: Modifier = Modifier
) {
    // This list order must match the order of the Tab calls below, because selectedTabIndex places
    // the indicator by position.
    val tabs = listOf(CodeTab.UI_PREVIEW, CodeTab.PLUGIN_CODE, CodeTab.BUILD_GRADLE, CodeTab.TEST)
    // indexOf returns -1 for a tab not in the list. Coercing that to 0 keeps the index valid by
    // falling back to the first tab's indicator.
    val selectedIndex = tabs.indexOf(selectedTab).coerceAtLeast(0)

    ScrollableTabRow(
        selectedTabIndex = selectedIndex,
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        edgePadding = 8.dp
    ) {
        TooltipComponents.delayedTooltip(text = "Preview worker configuration UI") {
            Tab(
                selected = selectedTab == CodeTab.UI_PREVIEW,
                onClick = { onTabSelected(CodeTab.UI_PREVIEW) },
                text = { Text("UI Preview") }
            )
        }
        TooltipComponents.delayedTooltip(text = "View generated Kotlin source") {
            Tab(
                selected = selectedTab == CodeTab.PLUGIN_CODE,
                onClick = { onTabSelected(CodeTab.PLUGIN_CODE) },
                text = {
                    Text(
                        text = "Worker Code",
                        color = if (hasGeneratedCode) {
                            // With generated code, the label takes the colour the tab row supplies
                            // for its content.
                            LocalContentColor.current
                        } else {
                            // Without generated code, the label is drawn at 40% alpha but stays
                            // clickable, and selecting it shows the placeholder.
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                        }
                    )
                }
            )
        }
        TooltipComponents.delayedTooltip(text = "View Gradle build file") {
            Tab(
                selected = selectedTab == CodeTab.BUILD_GRADLE,
                onClick = { onTabSelected(CodeTab.BUILD_GRADLE) },
                text = {
                    Text(
                        text = "Build Gradle",
                        color = if (hasGeneratedCode) {
                            LocalContentColor.current
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                        }
                    )
                }
            )
        }
        TooltipComponents.delayedTooltip(text = "Run this worker against test files") {
            Tab(
                selected = selectedTab == CodeTab.TEST,
                onClick = { onTabSelected(CodeTab.TEST) },
                text = { Text("Test") }
            )
        }
    }
}

/**
 * The default description is used only when a caller passes none; CodePreviewPanel always passes
 * its own text.
 */
@Composable
internal fun EmptyCodePlaceholder(
    description: String = "Chat to generate worker code",
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerLow),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "No code generated yet",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
            )
        }
    }
}

@Composable
internal fun SyntaxHighlightedCode(
    code: String,
    modifier: Modifier = Modifier
) {
    // These scroll states are not keyed by code, so a new code string at the same call site keeps
    // the current scroll offsets.
    val horizontalScrollState = rememberScrollState()
    val verticalScrollState = rememberScrollState()
    // The gutter text is rebuilt only when code changes, not on every recomposition.
    val lineNumbers = remember(code) { buildLineNumbers(code) }

    // This outer menu covers the whole box, including the gutter and padding, so Copy All is
    // offered wherever the user right-clicks.
    ContextMenuArea(
        items = { listOf(ContextMenuItem("Copy All") { copyToClipboard(code) }) }
    ) {
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF1E1E1E)),
            contentAlignment = Alignment.TopStart
        ) {
            // The vertical scroll sits on the Row so the gutter and the code move together.
            // IntrinsicSize.Min sizes the Row to its tallest child, which lets the divider's
            // fillMaxHeight span the full code height instead of collapsing.
            Row(
                modifier = Modifier
                    .verticalScroll(verticalScrollState)
                    .height(IntrinsicSize.Min)
                    .padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The font size and line height match the code Text exactly, so each number stays
                // level with its line. End alignment right-aligns numbers of different widths, and
                // the 44dp minimum keeps the gutter from resizing for short files.
                Text(
                    text = lineNumbers,
                    modifier = Modifier
                        .widthIn(min = 44.dp)
                        .padding(start = 12.dp, end = 12.dp),
                    color = Color(0xFF6E7681),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.End
                )
                // This is a 1dp divider between the gutter and the code; its height comes from the
                // intrinsic sizing on the Row above.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(Color(0xFF343A40))
                )
                // Right-clicks on the selectable text open the selection container's own menu.
                // This provider adds the same Copy All entry to that menu as well.
                ContextMenuDataProvider(
                    items = { listOf(ContextMenuItem("Copy All") { copyToClipboard(code) }) }
                ) {
                    SelectionContainer {
                        // Horizontal scrolling is applied only to the code text. Long lines slide
                        // sideways while the gutter keeps its place.
                        Text(
                            text = highlightKotlinCode(code),
                            modifier = Modifier
                                .horizontalScroll(horizontalScrollState)
                                .padding(horizontal = 12.dp),
                            fontFamily = FontFamily.Monospace,
                            fontSize = 13.sp,
                            lineHeight = 20.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Produces one number per line: it counts newline characters and adds one. An empty string gives
 * "1", and text ending in a newline gets an extra final number; for example, "a\nb\n" gives
 * "1\n2\n3".
 */
private fun buildLineNumbers(code: String): String {
    val lineCount = code.count { it == '\n' } + 1
    return (1..lineCount).joinToString("\n") { it.toString() }
}

// Simple tokenizer that colours annotations, comments, strings, numbers, keywords and type names.
@Composable
internal fun highlightKotlinCode(code: String, ): AnnotatedString {
    // Scans the code once from left to right. At each position the first matching branch claims a
    // whole token, appends it with its style and moves index past it. Every branch advances by at
    // least one character, so the loop always ends. Each character is appended exactly once and in
    // order, so the output text equals the input and only the styling differs.
    return buildAnnotatedString {
        // Keywords are matched only against whole words cut by findWordEnd. "it" is coloured as a
        // keyword, but the "it" inside "item" is not.
        val keywords = setOf(
            "package", "import", "class", "interface", "object", "fun", "val", "var",
            "if", "else", "when", "for", "while", "do", "return", "break", "continue",
            "try", "catch", "finally", "throw", "suspend", "override", "open", "abstract",
            "sealed", "data", "enum", "companion", "private", "public", "protected",
            "internal", "lateinit", "lazy", "by", "in", "is", "as", "this", "super",
            "true", "false", "null", "it"
        )
        val annotationColor = Color(0xFFBBB529)
        val keywordColor = Color(0xFFCC7832)
        val stringColor = Color(0xFF6A8759)
        val commentColor = Color(0xFF808080)
        val numberColor = Color(0xFF6897BB)
        val plainColor = Color(0xFFA9B7C6)
        val typeColor = Color(0xFFFFC66D)

        var index = 0
        while (index < code.length) {
            when {
                // The annotation name is read from the character after '@'. A lone '@' ends at
                // index+1 and is coloured by itself. For "@file:JvmName", only "@file" is coloured
                // here; the colon and the rest are handled by later branches.
                code[index] == '@' -> {
                    val end = findWordEnd(code, index + 1)
                    withStyle(SpanStyle(color = annotationColor)) {
                        append(code.substring(index, end))
                    }
                    index = end
                }

                // A line comment stops before its newline, which then falls to the last branch. A
                // "//" inside a string literal never reaches this check, because the string branch
                // consumes the whole literal once its opening quote is reached.
                code.startsWith("//", index) -> {
                    val end = code.indexOf('\n', index).let { if (it >= 0) it else code.length }
                    withStyle(SpanStyle(color = commentColor)) {
                        append(code.substring(index, end))
                    }
                    index = end
                }

                code.startsWith("/*", index) -> {
                    val end = code.indexOf("*/", index).let { if (it >= 0) it + 2 else code.length }
                    withStyle(SpanStyle(color = commentColor)) {
                        append(code.substring(index, end))
                    }
                    index = end
                }

                // A triple-quoted string runs to the next triple quote after the opening three,
                // across newlines, or to the end of the text if none follows. Ordinary strings are
                // measured by findStringEnd, which stops at the end of the line.
                code[index] == '"' -> {
                    val end = if (code.startsWith("\"\"\"", index)) {
                        val tripleEnd = code.indexOf("\"\"\"", index + 3)
                        if (tripleEnd >= 0) tripleEnd + 3 else code.length
                    } else {
                        findStringEnd(code, index + 1)
                    }
                    withStyle(SpanStyle(color = stringColor)) {
                        append(code.substring(index, end))
                    }
                    index = end
                }

                // A digit that starts a token begins a number here. Digits inside a name such as
                // "x1" never reach this branch, because findWordEnd already consumed them with the
                // word.
                code[index].isDigit() -> {
                    val end = findNumberEnd(code, index)
                    withStyle(SpanStyle(color = numberColor)) {
                        append(code.substring(index, end))
                    }
                    index = end
                }

                // The word cannot be empty, because code[index] is a letter or underscore, so
                // first() cannot fail. Keywords are checked before case, so they stay bold even
                // when capitalised words are types. Any word with an uppercase first letter,
                // including constants such as MAX_SIZE, takes the type colour. A word starting
                // with an underscore stays plain.
                code[index].isLetter() || code[index] == '_' -> {
                    val end = findWordEnd(code, index)
                    val word = code.substring(index, end)
                    when {
                        word in keywords -> withStyle(
                            SpanStyle(color = keywordColor, fontWeight = FontWeight.Bold)
                        ) {
                            append(word)
                        }

                        word.first().isUpperCase() -> withStyle(SpanStyle(color = typeColor)) {
                            append(word)
                        }

                        else -> withStyle(SpanStyle(color = plainColor)) {
                            append(word)
                        }
                    }
                    index = end
                }

                else -> {
                    // Whitespace, punctuation and anything else unmatched is appended one
                    // character at a time in the plain colour.
                    withStyle(SpanStyle(color = plainColor)) {
                        append(code[index])
                    }
                    index++
                }
            }
        }
    }
}

/**
 * Returns the first index at or after start whose character is not a letter, digit or underscore.
 * It returns start itself when start is already at the end or on such a character.
 */
private fun findWordEnd(code: String, start: Int): Int {
    var index = start
    while (index < code.length && (code[index].isLetterOrDigit() || code[index] == '_')) {
        index++
    }
    return index
}

// Accepts digits, one decimal point, hex digits and a single trailing type suffix.
private fun findNumberEnd(code: String, start: Int): Int {
    var index = start
    var hasDecimal = false
    // Only the first two characters decide hex mode. The start + 1 < code.length check keeps
    // code[start + 1] in range for a number at the very end of the text.
    val isHex = start + 1 < code.length && code[start] == '0' && code[start + 1] in "xX"
    while (index < code.length) {
        when {
            // Worked traces: "1.5f" consumes 1, the dot and 5, then takes f as the suffix, giving
            // end = start + 4. In "0x1FL", x and F pass through the hex-letter branch and L is the
            // suffix, giving end = start + 5.
            code[index].isDigit() -> index++
            code[index] == '.' && !hasDecimal -> {
                hasDecimal = true
                index++
            }

            // In hex mode, f, F, d and D are treated as digits, so they skip this branch and fall
            // through to the hex-letter branch below. L still ends a hex number. The break ensures
            // at most one suffix is taken.
            code[index] in "fFdDlL" && !(isHex && code[index] in "fFdD") -> {
                index++
                break
            }

            // x and X are accepted at any position, not only right after a leading zero. Decimal
            // numbers also absorb the letters a to f here, apart from d and f, which the suffix
            // branch above takes first.
            code[index] in "xXabcdefABCDEF" -> index++
            else -> break
        }
    }
    return index
}

/**
 * start is the index just after the opening quote. The result is the index past the closing quote,
 * or the index of a newline for an unterminated literal, so the colour stops at the end of that
 * line. For the text "a\"b" written with its quotes, a backslash jumps over the escaped quote and
 * the scan returns 6.
 */
private fun findStringEnd(code: String, start: Int): Int {
    var index = start
    while (index < code.length) {
        if (code[index] == '\\') {
            // Skipping two characters stops an escaped quote from closing the string. If the
            // backslash is the last character, index passes the end, the loop exits and
            // code.length is returned.
            index += 2
            continue
        }
        if (code[index] == '"') {
            return index + 1
        }
        if (code[index] == '\n') {
            return index
        }
        index++
    }
    return code.length
}

@Composable
internal fun BuildStateMessage(
    buildState: BuildState,
    onDismiss: () -> Unit,
    onAskAssistant: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Idle and Building draw nothing here. Progress is shown only by the action bar's label and
    // cancel button.
    when (buildState) {
        is BuildState.Idle -> Unit

        is BuildState.Building -> Unit

        is BuildState.Success -> {
            Surface(
                modifier = modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primaryContainer,
                tonalElevation = 1.dp
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Worker '${buildState.pluginName}' installed successfully!",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                        // The follow-up line appears only when the success state carries a notice.
                        buildState.outdatedWorkflowsNotice?.let { notice ->
                            Text(
                                text = "$notice Open them to switch the worker version.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onPrimaryContainer
                            )
                        }
                    }
                    // Dismiss goes to the caller's handler; this composable never changes
                    // buildState itself.
                    TooltipComponents.tooltipTextButton(
                        text = "Dismiss success message",
                        onClick = onDismiss
                    ) { Text("Dismiss") }
                }
            }
        }

        is BuildState.Error -> {
            Surface(
                modifier = modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.errorContainer,
                tonalElevation = 1.dp
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error
                        )
                        // Long error messages are cut to three lines so the banner cannot push the
                        // action bar off screen.
                        Text(
                            text = buildState.message,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            maxLines = 3,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The fix-request button appears only when the caller supplies a handler;
                        // otherwise only Dismiss is shown.
                        if (onAskAssistant != null) {
                            TooltipComponents.tooltipTextButton(
                                text = "Copies a request to fix this build error; paste it into Claude Code, Codex or your AI app",
                                onClick = onAskAssistant
                            ) { Text("Copy fix request") }
                        }
                        TooltipComponents.tooltipTextButton(
                            text = "Dismiss error message",
                            onClick = onDismiss
                        ) { Text("Dismiss") }
                    }
                }
            }
        }
    }
}

@Composable
internal fun CodeActionBar(
    onOpenInExplorer: () -> Unit,
    onBuildAndInstall: () -> Unit,
    buildState: BuildState,
    isPluginInstalled: Boolean,
    versionLabel: String?,
    currentVersionNumber: Int?,
    availableVersions: List<WorkerPluginVersionInfo>,
    onVersionSelected: (Int) -> Unit,
    onCancelBuild: () -> Unit,
    enabled: Boolean,
    catalogReadOnly: Boolean = false,
    onDuplicate: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val installedContainerColor = Color(0xFF4CAF50)
    // The green installed colours apply only when the worker is installed and no build is running.
    // During a build the default colours are used, together with the disabled state set below.
    val buildButtonColors = if (isPluginInstalled && buildState !is BuildState.Building) {
        ButtonDefaults.buttonColors(
            containerColor = installedContainerColor,
            contentColor = Color.White
        )
    } else {
        ButtonDefaults.buttonColors()
    }

    // The menu's open flag lives only in this composable and survives recomposition through
    // remember.
    var showVersionMenu by remember { mutableStateOf(false) }

    // Versions are listed newest first and re-sorted only when a different list instance arrives.
    val sortedVersions = remember(availableVersions) {
        availableVersions.sortedByDescending { it.versionNumber }
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 1.dp
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In read-only mode, a lock and a note replace the Explorer button, and the note's
            // weight(1f) pushes the remaining buttons to the end. Otherwise the Explorer button
            // needs a generated plugin.
            if (catalogReadOnly) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(18.dp)
                )
                Text(
                    text = "Contoso Hub worker: read-only. Duplicate it to make your own editable copy.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f)
                )
            } else {
                TooltipComponents.tooltipOutlinedButton(
                    text = "Open worker folder in file explorer",
                    onClick = onOpenInExplorer,
                    enabled = enabled
                ) {
                    Icon(
                        imageVector = Icons.Default.Folder,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Open in Explorer")
                }
            }

            // The Box anchors the dropdown menu to the version button's position.
            Box {
                // This button is enabled only by whether versions exist, not by enabled, so a
                // version can be picked even before any plugin is loaded.
                TooltipComponents.tooltipOutlinedButton(
                    text = "Select worker version",
                    onClick = { showVersionMenu = true },
                    enabled = availableVersions.isNotEmpty()
                ) {
                    // For example, currentVersionNumber 3 shows "v3". With no current version the
                    // button reads "Version".
                    Text(currentVersionNumber?.let { "v$it" } ?: "Version")
                }
                DropdownMenu(
                    expanded = showVersionMenu,
                    onDismissRequest = { showVersionMenu = false }
                ) {
                    // Each item reports its version number, then closes the menu. A check mark
                    // marks the entry that equals the current version.
                    sortedVersions.forEach { version ->
                        DropdownMenuItem(
                            text = { Text("v${version.versionNumber}") },
                            onClick = {
                                onVersionSelected(version.versionNumber)
                                showVersionMenu = false
                            },
                            leadingIcon = if (version.versionNumber == currentVersionNumber) {
                                { Icon(imageVector = Icons.Default.Check, contentDescription = null) }
                            } else {
                                null
                            }
                        )
                    }
                }
            }

            // In read-only mode, Duplicate is the filled main button and needs only a generated
            // plugin. The outlined variant below also needs at least one version.
            if (catalogReadOnly) {
                TooltipComponents.tooltipButton(
                    text = "Copy this version into a new worker you own, then edit and build the copy",
                    onClick = onDuplicate,
                    enabled = enabled
                ) {
                    Icon(
                        imageVector = Icons.Default.ContentCopy,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Duplicate to My Workers")
                }
            } else {
                // An own source is duplicated from one of its versions.
                TooltipComponents.tooltipOutlinedButton(
                    text = "Copy this version into a new worker source",
                    onClick = onDuplicate,
                    enabled = enabled && availableVersions.isNotEmpty()
                ) {
                    Text("Duplicate")
                }
                // The cancel button exists only while building and is always enabled then.
                if (buildState is BuildState.Building) {
                    TooltipComponents.tooltipOutlinedButton(
                        text = "Cancel running build",
                        onClick = onCancelBuild,
                        enabled = true
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Cancel")
                    }
                }

                // This text is the tooltip. A version label takes precedence over installed
                // status; for example, no label and installed gives "Rebuild and reinstall
                // worker".
                val buildLabel = when {
                    versionLabel != null -> "Build and install $versionLabel"
                    isPluginInstalled -> "Rebuild and reinstall worker"
                    else -> "Build and install worker"
                }
                // The button is disabled while a build runs, so a second build cannot start, and
                // also when no plugin has been generated.
                TooltipComponents.tooltipButton(
                    text = buildLabel,
                    onClick = onBuildAndInstall,
                    modifier = Modifier.spotlightTarget("designer_build_button"),
                    enabled = enabled && buildState !is BuildState.Building,
                    colors = buildButtonColors
                ) {
                    // The Building state wins over the other labels, so the disabled button shows
                    // progress. Otherwise the same precedence as the tooltip applies, with shorter
                    // wording.
                    val buttonText = when {
                        buildState is BuildState.Building -> "Building..."
                        versionLabel != null -> "Install $versionLabel"
                        isPluginInstalled -> "Rebuild and reinstall"
                        else -> "Build and install"
                    }
                    Text(buttonText)
                }
            }
        }
    }
}
