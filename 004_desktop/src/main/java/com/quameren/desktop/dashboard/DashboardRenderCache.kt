/*
 * Keeps one rendered dashboard per cache key on disk, and serves it back only when the view text
 * and view state match exactly what was stored. write saves the HTML and any authored CSS and
 * script, then writes a properties file holding SHA-256 hashes of the view, the state digest and
 * each artifact. read trusts nothing on disk: it checks sizes, the format tag, every hash and the
 * markup and CSS validators. Any failure in read gives null, a miss.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DataAsOf
import com.quameren.dashboard.sdk.FreshnessStatus
import com.quameren.dashboard.sdk.RenderMetadata
import com.quameren.dashboard.sdk.ViewState
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.Properties

/**
 * Exact-state rendered-artifact cache. Key parts are the view text hash and the
 * canonical state digest; a mismatch is a miss, never a repaired result. Stored
 * HTML, CSS and script are validated again before they are reused.
 */
class DashboardRenderCache(private val cacheDir: File, private val cacheKey: String) {
  /**
   * Paths are rebuilt from cacheDir and cacheKey on each access.
   */
  private val entryDir: File get() = cacheDir.dashboardDir(cacheKey)
  private val htmlFile: File get() = File(entryDir, "last-render.html")
  private val propertiesFile: File get() = File(entryDir, "cache/last-render.properties")
  private val authoredCssFile: File get() = File(entryDir, "cache/last-render-authored.css")
  private val authoredJsFile: File get() = File(entryDir, "cache/last-render-authored.js")

  fun read(state: ViewState, availability: DashboardAvailability, view: String): DashboardRenderOutput? {
    cacheDir.checkStorageSafe(cacheKey)
    if (!htmlFile.isFile || !propertiesFile.isFile) return null
    // These caps are 4 MiB for the HTML, 64 KiB for the properties, 128 KiB for the CSS and 64 KiB
    // for the script. write enforces the same limits, so a file over them was not produced by this
    // class.
    if (htmlFile.length() > 4_194_304L || propertiesFile.length() > 65_536L ||
      authoredCssFile.isFile && authoredCssFile.length() > 131_072L ||
      authoredJsFile.isFile && authoredJsFile.length() > 65_536L) {
      return null
    }
    // Because runCatching is inline, each bare return null inside it returns from read.
    // Exceptions, such as a malformed renderedAt passed to Instant.parse, also become null.
    return runCatching {
      val props = Properties()
      FileInputStream(propertiesFile).use(props::load)
      if (props.getProperty("format") != "3") return null
      if (!hashesMatch(props.getProperty("viewSha256"), sha256Hex(view))) return null
      if (!hashesMatch(props.getProperty("stateSha256"), viewStateDigest(state))) return null
      val html = htmlFile.readText()
      if (!hashesMatch(props.getProperty("htmlSha256"), sha256Hex(html))) return null
      val markup = DashboardMarkupChecker.checkMarkup(html, availability)
      if (!markup.hasNoRejections()) return null
      // The CSS file counts only when the properties list its hash. In that case it must exist,
      // match and pass validation, or the read is a miss. With no hash, css is null even if an old
      // file is still present.
      val css = props.getProperty("authoredCssSha256")?.let { expected ->
        authoredCssFile.takeIf { it.isFile }?.readText()?.also {
          if (!hashesMatch(expected, sha256Hex(it)) || !DashboardCssValidator.validate(it, availability).accepted) return null
        } ?: return null
      }
      val dataAsOfText = props.getProperty("dataAsOf")
      // A missing or "unknown" value maps to DataAsOf.Unknown.
      val dataAsOf = if (dataAsOfText == null || dataAsOfText == "unknown") DataAsOf.Unknown else DataAsOf.Known(Instant.parse(dataAsOfText))
      val js = props.getProperty("authoredJsSha256")?.let { expected ->
        authoredJsFile.takeIf { it.isFile }?.readText()?.also {
          if (!hashesMatch(expected, sha256Hex(it))) return null
          // The return value is discarded. Any exception it throws is caught by runCatching, which
          // turns the read into a miss.
          InteractiveHtmlRenderer.validateScript(it, availability)
        } ?: return null
      }
      // A cached result carries no query metrics or revisions and is always marked CACHED.
      DashboardRenderOutput(html, RenderMetadata(Instant.parse(props.getProperty("renderedAt")), dataAsOf, FreshnessStatus.CACHED), markup, emptyList(), null, css, js)
    }.getOrNull()
  }

  fun write(state: ViewState, output: DashboardRenderOutput, view: String) {
    cacheDir.checkStorageSafe(cacheKey)
    // Outputs with validation rejections are skipped silently rather than refused.
    if (!output.validation.hasNoRejections()) return
    // This refuses with an exception, unlike the silent skip above.
    if (SESSION_PATH_PATTERN.containsMatchIn(output.html)) throw IllegalArgumentException("Dashboard cache refused HTML containing a render-server session path")
    // Kotlin's toByteArray encodes as UTF-8, so the limit counts bytes, not characters.
    require(output.html.toByteArray().size <= 4_194_304L) { "Dashboard cache refused oversized HTML" }
    require((output.authoredCss?.toByteArray()?.size ?: 0) <= 131_072L) { "Dashboard cache refused oversized authored CSS" }
    val properties = Properties().apply {
      setProperty("format", "3")
      setProperty("viewSha256", sha256Hex(view))
      setProperty("stateSha256", viewStateDigest(state))
      setProperty("renderedAt", output.metadata.renderedAt.toString())
      setProperty("dataAsOf", (output.metadata.dataAsOf as? DataAsOf.Known)?.instant?.toString() ?: "unknown")
      setProperty("htmlSha256", sha256Hex(output.html))
      output.authoredCss?.let { setProperty("authoredCssSha256", sha256Hex(it)) }
      output.authoredJavascript?.let { setProperty("authoredJsSha256", sha256Hex(it)) }
      // The script size check runs before any file is touched, so an oversized script leaves the
      // entry unchanged.
      require((output.authoredJavascript?.toByteArray()?.size ?: 0) <= 65_536)
    }
    entryDir.mkdirs()
    propertiesFile.parentFile.mkdirs()
    // The properties file is written last. If writing stops partway, the old hashes no longer
    // match the new files, and read reports a miss instead of mixing two renders.
    writeAtomically(htmlFile, output.html.toByteArray())
    if (output.authoredCss == null) authoredCssFile.delete() else writeAtomically(authoredCssFile, output.authoredCss.toByteArray())
    if (output.authoredJavascript == null) authoredJsFile.delete() else writeAtomically(authoredJsFile, output.authoredJavascript.toByteArray())
    val metadata = ByteArrayOutputStream().use { properties.store(it, "Acme dashboard render cache"); it.toByteArray() }
    writeAtomically(propertiesFile, metadata)
  }

  private fun writeAtomically(file: File, bytes: ByteArray) {
    file.parentFile.mkdirs()
    // The temp file is created in the target's own directory so the move stays on one file system.
    // If the atomic move is unsupported, a plain replacing move is used instead.
    val temporary = Files.createTempFile(file.parentFile.toPath(), ".${file.name}.", ".tmp")
    try {
      Files.write(temporary, bytes)
      try {
        Files.move(temporary, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
      } catch (_: AtomicMoveNotSupportedException) {
        Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
      }
    } finally {
      // After a successful move the temp path is gone, so this only cleans up after a failure.
      Files.deleteIfExists(temporary)
    }
  }

  private fun sha256Hex(input: String): String =
    MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }

  /**
   * Keys and values are length-prefixed, and filters are sorted by key, so map order has no
   * effect. For example, key "q" with values ["x","yz"] becomes the line "1:q=1:x,2:yz,".
   */
  private fun viewStateDigest(state: ViewState): String = buildString {
    appendLine(state.page)
    appendLine(state.sort.orEmpty())
    appendLine(state.direction.name)
    appendLine(state.offset)
    appendLine(state.search.orEmpty())
    state.filters.toSortedMap().forEach { (key, values) ->
      append(key.length).append(':').append(key).append('=')
      values.forEach { value -> append(value.length).append(':').append(value).append(',') }
      appendLine()
    }
  }.let(::sha256Hex)

  /**
   * Compares in constant time. A missing expected hash never matches.
   */
  private fun hashesMatch(expected: String?, actual: String): Boolean =
    expected != null && MessageDigest.isEqual(expected.toByteArray(), actual.toByteArray())

  private companion object {
    // Matches "/d/", then at least 32 URL-safe characters, then "/".
    val SESSION_PATH_PATTERN = Regex("/d/[A-Za-z0-9_-]{32,}/")
  }
}
