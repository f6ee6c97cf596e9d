/*
 * Keeps a project folder's file tree as observable state and reacts to user actions on it. Most
 * tree-changing actions read the project from projectProvider, build a FileNode tree on the
 * injected dispatcher, then write the tree and the set of expanded directory paths into one
 * MutableStateFlow. A tree lists children only for the root and expanded directories. A watcher
 * coroutine, started by saveProject and stopped by exportProject, polls a WatchService over the
 * root and the expanded folders and rebuilds through loadProjectTree when entries appear or
 * vanish. Other actions open, reveal or copy paths, import files, or delete workflow run folders
 * before running a callback.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.platform.FileRevealer
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ProjectFilesViewModel(
    private val scope: CoroutineScope,
    private val projectProvider: () -> Project?,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ProjectActions {
    /**
     * Single source of truth: the tree and the expanded paths change together through update, so
     * readers see matching pairs.
     */
    private val mutableState = MutableStateFlow(FileTreeState())
    val state: StateFlow<FileTreeState> = mutableState.asStateFlow()

    override fun observeState(): StateFlow<FileTreeState> = state

    /**
     * Holds the running watcher coroutine; saveProject cancels any previous one before storing a
     * new one.
     */
    private var enrichmentJob: Job? = null
    /**
     * Normalized absolute path that removeProject asked to reveal; reload keeps it only while it
     * lies under the project root.
     */
    private var selectedPath: String? = null

    /**
     * Wraps compareNatural so buildTree can order file names with digits compared by value.
     */
    private val comparator = Comparator<String> { left, right -> compareNatural(left, right) }

    override fun reload() {
        val project = projectProvider() ?: return
        scope.launch {
            val root = File(project.folderPath)
            val rootPath = normalizedPath(root)
            val base = mutableState.value
            // The old expansion is reused only when the stored tree has the same root path;
            // otherwise only the root starts expanded.
            val rootExpanded = when {
                base.fileTree?.path == rootPath -> base.expandedPaths
                else -> setOf(rootPath)
            }
            val tree = withContext(dispatcher) {
                // A missing or non-directory root leaves the state untouched, because the launch
                // returns on null.
                if (!root.exists() || !root.isDirectory) return@withContext null
                buildTree(root, rootExpanded)
            } ?: return@launch

            // The selection survives a reload only if it is inside the current project folder.
            val preserved = selectedPath?.takeIf { isWithin(it, normalizedPath(File(project.folderPath))) }
            if (preserved == null) selectedPath = null

            mutableState.update {
                // With a surviving selection, expansion is recomputed so its ancestors stay open
                // and run_ folders are closed. Without one, the same root rule as above applies to
                // the latest state.
                val expanded = preserved?.let { selected -> expandedPathsFor(tree.path, selected, it.expandedPaths) }
                    ?: when {
                        it.fileTree?.path == tree.path -> it.expandedPaths
                        else -> setOf(tree.path)
                    }
                it.copy(
                    fileTree = tree,
                    expandedPaths = expanded
                )
            }
        }
    }

    /**
     * Restart watching the project folder for changes.
     */
    override fun saveProject() {
        // Cancels any earlier watcher first, so at most one watcher job is stored at a time.
        exportProject()
        enrichmentJob = scope.launch { watchProject() }
    }

    /**
     * Stop watching the project folder. Safe to call when no watcher is running.
     */
    override fun exportProject() {
        enrichmentJob?.cancel()
        enrichmentJob = null
    }

    /**
     * Rebuild the file tree in the background.
     */
    override fun close() {
        // Fire-and-forget; the state changes only if the rebuilt tree differs from the current
        // one.
        scope.launch { loadProjectTree() }
    }

    /**
     * Reveals a path: stores it as the selection, expands every ancestor up to the root, and
     * rebuilds the tree with that expansion.
     */
    override fun removeProject(path: String) {
        val selectedPath = normalizedPath(File(path))
        this.selectedPath = selectedPath

        scope.launch {
            val project = projectProvider() ?: return@launch
            val root = File(project.folderPath)
            // Computed from the state at launch time. Runs under run_ folders are dropped from the
            // expanded set before the selection's ancestors are added.
            val expanded = expandedPathsFor(normalizedPath(root), selectedPath, mutableState.value.expandedPaths)
            val tree = withContext(dispatcher) {
                if (!root.exists() || !root.isDirectory) return@withContext null
                buildTree(root, expanded)
            } ?: return@launch

            mutableState.update {
                it.copy(fileTree = tree, expandedPaths = expanded)
            }
        }
    }

    override fun selectProject(path: String) {
        // Toggles expansion of one path. Only expanding triggers a rebuild; collapsing just
        // removes the path from the set and keeps the current tree.
        val expanding = !mutableState.value.expandedPaths.contains(path)
        mutableState.update {
            if (it.expandedPaths.contains(path)) {
                it.copy(expandedPaths = it.expandedPaths - path)
            } else {
                it.copy(expandedPaths = it.expandedPaths + path)
            }
        }
        // The update above has already run, so loadProjectTree reads an expanded set that includes
        // the new path.
        if (expanding) close()
    }

    override fun createProject() {
        val project = projectProvider() ?: return
        scope.launch {
            val root = File(project.folderPath)
            // Expands every directory that collectPaths reaches, then builds the full tree with
            // that set. Unlike reload, there is no existence check here.
            val expanded = withContext(dispatcher) { collectPaths(root) }
            val tree = withContext(dispatcher) { buildTree(root, expanded) }
            mutableState.update {
                it.copy(fileTree = tree, expandedPaths = expanded)
            }
        }
    }

    override fun openProjectFolder() {
        // Collapses everything; buildTree still always lists the root's children, since depth 0
        // counts as expanded.
        mutableState.update { it.copy(expandedPaths = emptySet()) }
    }

    /**
     * Opens the file with the desktop's default handler; failures are only printed.
     */
    override fun renameProject(path: String) {
        try {
            val file = File(path)
            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().open(file)
            }
        } catch (e: Exception) {
            println("Failed to open file: ${e.message}")
        }
    }

    override fun openProject(path: String) {
        FileRevealer.reveal(path)
    }

    override fun importFile(file: File) {
        val project = projectProvider() ?: return
        scope.launch {
            try {
                val copied = withContext(dispatcher) {
                    // Canonical paths resolve symlinks and dot segments, so the containment checks
                    // below compare real locations.
                    val projectRoot = File(project.folderPath).canonicalFile
                    val source = file.canonicalFile
                    if (!source.exists()) return@withContext false
                    // A source inside the project, or one that contains the project, is rejected,
                    // so nothing is copied onto itself or into its own subtree.
                    if (source.toPath().startsWith(projectRoot.toPath())) return@withContext false
                    if (projectRoot.toPath().startsWith(source.toPath())) return@withContext false

                    val target = File(projectRoot, file.name)
                    // An existing entry with the same name is left as is. The result is still
                    // true, so the tree is reloaded anyway.
                    if (!target.exists()) {
                        if (source.isDirectory) source.copyRecursively(target) else source.copyTo(target)
                    }
                    true
                }
                // loadProjectTree runs on the launching context after the copy has finished on the
                // dispatcher.
                if (copied) loadProjectTree()
            } catch (e: Exception) {
                println("Failed to copy file: ${e.message}")
            }
        }
    }

    override fun runWhenReady(action: () -> Unit) {
        val project = projectProvider() ?: return
        scope.launch {
            val selectedPath = normalizedPath(File(project.folderPath))
            // Expanded paths that pass through a run_ segment are recorded before deletion, so
            // they can be removed from the set afterwards.
            val expandedRuns = mutableState.value.expandedPaths.filterTo(mutableSetOf()) {
                hasRunSegment(it, selectedPath)
            }
            withContext(dispatcher) {
                val workflowsDir = File(project.folderPath, "workflows")
                if (workflowsDir.exists() && workflowsDir.isDirectory) {
                    // Only run_ directories exactly two levels below workflows are deleted, as in
                    // workflows/<wf>/run_3; deeper ones are untouched.
                    workflowsDir.listFiles()?.forEach { wfFolder ->
                        if (wfFolder.isDirectory) {
                            wfFolder.listFiles()?.filter { it.isDirectory && it.name.startsWith("run_") }
                                ?.forEach { run -> run.deleteRecursively() }
                        }
                    }
                }
            }
            this@ProjectFilesViewModel.selectedPath = null
            if (expandedRuns.isNotEmpty()) {
                mutableState.update { s ->
                    s.copy(expandedPaths = s.expandedPaths.filterTo(mutableSetOf()) { it !in expandedRuns })
                }
            }
            // The callback runs only after the rebuilt tree has been published.
            loadProjectTree()
            action()
        }
    }

    /**
     * Copy the path of [path] to the system clipboard, relative to the project folder when
     * [relative] is set and the file lies on a path relative to it.
     */
    override fun copyPath(path: String, relative: Boolean) {
        val project = projectProvider() ?: return
        val root = File(project.folderPath)
        val file = File(path)
        // Kotlin's relativeTo yields ".." segments for files outside the root and throws
        // IllegalArgumentException only when no relative path exists, as with different roots. For
        // example, root /p and file /p/a/b.txt give "a/b.txt".
        val text = if (relative) {
            try {
                file.relativeTo(root).path
            } catch (e: IllegalArgumentException) {
                file.absolutePath
            }
        } else {
            file.absolutePath
        }
        try {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
            println("Copied to clipboard: $text")
        } catch (e: Exception) {
            println("Failed to copy to clipboard: ${e.message}")
        }
    }

    /**
     * Rebuilds with the current expansion and publishes only when the new tree differs by equals
     * from the old one, so unchanged polls emit nothing.
     */
    private suspend fun loadProjectTree() {
        val project = projectProvider() ?: return
        val current = mutableState.value
        val currentTree = current.fileTree
        val expanded = current.expandedPaths
        val updatedTree = withContext(dispatcher) {
            val rootDir = File(project.folderPath)
            if (!rootDir.exists() || !rootDir.isDirectory) return@withContext null
            val candidate = buildTree(rootDir, expanded)
            if (candidate == currentTree) null else candidate
        }
        if (updatedTree != null) {
            mutableState.update { it.copy(fileTree = updatedTree) }
        }
    }

    /**
     * Watches the project root plus every directory the user has expanded, rather than the
     * whole tree, and reloads the tree when entries are created or deleted.
     */
    private suspend fun watchProject() {
        withContext(dispatcher) {
            val project = projectProvider() ?: return@withContext
            val root = File(project.folderPath).canonicalFile.toPath()
            if (!Files.isDirectory(root)) return@withContext

            // Each loop pass syncs the registered keys with the root plus expanded real
            // directories under it, skipping symlinks. It then waits up to a second for events,
            // which also bounds how long cancellation takes to be seen through isActive.
            FileSystems.getDefault().newWatchService().use { watchService ->
                val keys = mutableMapOf<Path, WatchKey>()
                while (isActive) {
                    val targets = buildSet {
                        add(root)
                        mutableState.value.expandedPaths.forEach { expanded ->
                            val path = runCatching { File(expanded).canonicalFile.toPath() }.getOrNull()
                                ?: return@forEach
                            if (path.startsWith(root) && Files.isDirectory(path) && !Files.isSymbolicLink(path)) {
                                add(path)
                            }
                        }
                    }
                    // Keys for folders that were collapsed or left the root are cancelled;
                    // registration failures are ignored and retried on the next pass.
                    keys.keys.filter { it !in targets }.forEach { stale -> keys.remove(stale)?.cancel() }
                    targets.filter { it !in keys }.forEach { target ->
                        runCatching {
                            keys[target] = target.register(
                                watchService,
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_DELETE
                            )
                        }
                    }

                    var hasChanges = false
                    var key = watchService.poll(1, TimeUnit.SECONDS)
                    while (key != null) {
                        val watchedDir = key.watchable() as? Path
                        // OVERFLOW always counts as a change. Names equal to .ipek are ignored in
                        // every folder, and project or datastore database file names are ignored
                        // only in the root.
                        val changed = key.pollEvents().any { event ->
                            if (event.kind() == StandardWatchEventKinds.OVERFLOW) return@any true
                            val name = (event.context() as? Path)?.fileName?.toString() ?: return@any false
                            name != ".ipek" &&
                                (watchedDir != root || name !in DatabaseFiles.getProjectDbFiles()) &&
                                (watchedDir != root || name !in DatabaseFiles.getDatastoreDbFiles())
                        }
                        if (changed) hasChanges = true
                        // A key that can no longer be reset belongs to a folder that is gone;
                        // dropping it lets the next pass re-register the folder if it comes back.
                        if (!key.reset()) keys.entries.removeAll { it.value == key }
                        // Drains every other key already signalled before deciding, so a burst of
                        // events causes one rebuild.
                        key = watchService.poll()
                    }

                    if (hasChanges) loadProjectTree()
                }
            }
        }
    }

    /** Collect only the directory paths we want to include in the tree scan. */
    private fun collectPaths(root: File): Set<String> {
        // Insertion order is kept, though the result is only used as a lookup set by buildTree.
        val paths = linkedSetOf<String>()

        fun addTreePaths(dir: File, depth: Int) {
            // Symlinked folders are not followed, and recursion stops at MAX_TREE_DEPTH, so only
            // directories above depth 16 are added.
            if (!dir.isDirectory || Files.isSymbolicLink(dir.toPath()) || depth >= MAX_TREE_DEPTH) return
            // The depth guard exempts the root even if its own name starts with run_.
            if (depth > 0 && isWorkflowRunDir(dir)) return

            paths.add(normalizedPath(dir))
            dir.listFiles()
                .orEmpty()
                .asSequence()
                .filter { it.isDirectory }
                .filterNot { isMetadataDir(it) }
                .forEach { addTreePaths(it, depth + 1) }
        }

        addTreePaths(root, depth = 0)
        return paths
    }

    /**
     * Recursively build the file tree from the given root, descending only into the root and
     * expanded directories.
     */
    private fun buildTree(root: File, expanded: Set<String>, depth: Int = 0): FileNode {
        val isSymlink = root.isDirectory && runCatching { Files.isSymbolicLink(root.toPath()) }.getOrDefault(false)
        // The root is always listed; any deeper folder is listed only if its normalized path is in
        // expanded.
        val isExpanded = depth == 0 || normalizedPath(root) in expanded

        val kids = if (root.isDirectory && !isSymlink && depth < MAX_TREE_DEPTH && isExpanded) {
            root.listFiles()
                ?.filterNot { depth == 0 && it.name in DatabaseFiles.getProjectDbFiles() }
                ?.filterNot { !it.isDirectory && depth == 0 && it.name in DatabaseFiles.getDatastoreDbFiles() }
                ?.filterNot { it.isDirectory && isMetadataDir(it) }
                // Folders first, files after, each group in natural name order.
                ?.sortedWith(compareBy<File> { !it.isDirectory }.thenBy(comparator) { it.name })
                ?.map { buildTree(it, expanded, depth + 1) }
                ?: emptyList()
        } else {
            emptyList()
        }

        return FileNode(
            name = root.name,
            path = root.absolutePath,
            isDirectory = root.isDirectory,
            children = kids,
        )
    }

    /**
     * Compares names case-insensitively, treating digit runs as numbers. For example, file2 sorts
     * before file10 because "2" is shorter than "10" after trimming zeros, and 7 sorts before 007
     * because equal values fall back to the raw run length.
     */
    private fun compareNatural(a: String, b: String): Int {
        var aIndex = 0
        var bIndex = 0

        while (aIndex < a.length && bIndex < b.length) {
            val aChar = a[aIndex]
            val bChar = b[bIndex]

            if (aChar.isDigit() && bChar.isDigit()) {
                val aStart = aIndex
                val bStart = bIndex
                while (aIndex < a.length && a[aIndex].isDigit()) aIndex++
                while (bIndex < b.length && b[bIndex].isDigit()) bIndex++

                val aNum = a.substring(aStart, aIndex).trimStart('0').ifEmpty { "0" }
                val bNum = b.substring(bStart, bIndex).trimStart('0').ifEmpty { "0" }
                val lengthCompare = aNum.length.compareTo(bNum.length)
                if (lengthCompare != 0) return lengthCompare
                val numCompare = aNum.compareTo(bNum)
                if (numCompare != 0) return numCompare
                val rawLengthCompare = (aIndex - aStart).compareTo(bIndex - bStart)
                if (rawLengthCompare != 0) return rawLengthCompare
                continue
            }

            val charCompare = aChar.lowercaseChar().compareTo(bChar.lowercaseChar())
            if (charCompare != 0) return charCompare
            aIndex++
            bIndex++
        }

        // When one name is a prefix of the other, the shorter one sorts first.
        return a.length.compareTo(b.length)
    }

    private fun normalizedPath(file: File): String = file.absoluteFile.toPath().normalize().toString()

    private fun isWithin(path: String, rootPath: String): Boolean {
        val candidate = File(path).absoluteFile.toPath().normalize()
        val root = File(rootPath).absoluteFile.toPath().normalize()
        return candidate == root || candidate.startsWith(root)
    }

    /**
     * True when any segment below rootPath starts with run_. For example, root /p and
     * /p/workflows/w/run_3/out match on run_3, while /p itself does not.
     */
    private fun hasRunSegment(path: String, rootPath: String): Boolean {
        val root = File(rootPath).toPath().normalize()
        val candidate = File(path).toPath().normalize()
        if (!candidate.startsWith(root)) return false
        return root.relativize(candidate).any { it.toString().startsWith("run_") }
    }

    /**
     * Returns currentExpanded without run_ paths, plus the selected path and each parent up to and
     * including the root. For example, root /p and selection /p/a/f.txt add /p/a/f.txt, /p/a and
     * /p.
     */
    private fun expandedPathsFor(rootPath: String, selectedPath: String, currentExpanded: Set<String>): Set<String> {
        val expanded = currentExpanded.filterNotTo(mutableSetOf()) { hasRunSegment(it, rootPath) }
        val root = File(rootPath).toPath().normalize()
        val selected = File(selectedPath).toPath().normalize()
        if (selected.startsWith(root)) {
            // The sequence ends when parentWithin returns null above the root, and takeWhile drops
            // a first element outside it.
            generateSequence(selected) { it.parentWithin(root) }
                .takeWhile { it.startsWith(root) }
                .mapTo(expanded) { it.toString() }
        }
        return expanded
    }

    private fun isWorkflowRunDir(dir: File): Boolean = dir.name.startsWith("run_")

    private fun isMetadataDir(dir: File): Boolean = dir.name == ".ipek"

    private fun Path.parentWithin(root: Path): Path? {
        val parent = parent
        return parent?.takeIf { it.startsWith(root) }
    }

    companion object {
        /**
         * Nodes at this depth are built without children, and collectPaths never expands folders
         * at this depth.
         */
        private const val MAX_TREE_DEPTH = 16
    }
}
