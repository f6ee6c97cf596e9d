/*
 * Turns a Route's decision source into a snapshot that path predicates can be tested against, or
 * into a typed failure outcome. evaluateRoute asks the RouteDecider for the source's port outcome,
 * and only a ready port goes on to resolveFieldRoute. That method checks that predicate operands
 * fit the artifact count and kind, reads a single file's bytes when contract fields are used,
 * gathers artifact facts and hashes them into a fingerprint. Contract fields are then checked
 * against the prepared contract, and their values are built from the file bytes.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.ArtifactFactKind
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.Locale

/**
 * Has no mutable state, so each evaluation depends only on the route, the resolver's answer and
 * the files on disk at that moment.
 */
class RouteEvaluator(
    private val sourceResolver: RouteDecider,
    private val contractGateway: ArtifactContractFactory = ArtifactContractFactory.Unavailable,
) {
    /**
     * Each non-ready port outcome maps to the matching route outcome and keeps its code, detail or
     * violations. Only PortReady reaches file reading.
     */
    fun evaluateRoute(route: WorkflowControl.Route): RouteOutcome =
        when (val resolved = sourceResolver.decide(route.decisionSource)) {
            is PortOutcome.PortWaiting -> RouteOutcome.RouteWaiting(resolved.producerId)
            is PortOutcome.PortUnavailable -> RouteOutcome.RouteUnavailable(
                resolved.code,
                resolved.safeDetail,
            )
            is PortOutcome.PortInvalidContract -> RouteOutcome.RouteInvalidPortContract(resolved.safeViolations)
            is PortOutcome.PortFailed -> RouteOutcome.RouteFailed(resolved.code, resolved.safeDetail)
            is PortOutcome.PortReady -> resolveFieldRoute(route, resolved)
        }

    private fun resolveFieldRoute(
        route: WorkflowControl.Route,
        ready: PortOutcome.PortReady,
    ): RouteOutcome {
        val artifacts = ready.artifacts
        // Clauses from every path are pooled, so one field or fact operand on any path puts the
        // rules below on the whole route.
        val predicates = route.paths.flatMap { path -> path.predicate?.clauses.orEmpty() }
        val fieldPredicates = predicates.mapNotNull { predicate ->
            predicate.operand as? PredicateOperand.ContractField
        }
        // EXISTS and COUNT are removed because they are defined for any number of artifacts. For
        // example, a NAME clause with two artifacts fails at the next check, while COUNT with two
        // artifacts passes.
        val factKinds = predicates.mapNotNull { predicate ->
            (predicate.operand as? PredicateOperand.ArtifactFact)?.fact
        }.filterNot(aggregateFactKinds::contains).distinct()

        if (factKinds.isNotEmpty() && artifacts.size != 1) {
            return RouteOutcome.RouteInvalidPortContract(
                listOf(
                    "Artifact facts ${factKinds.joinToString()} need exactly one artifact; " +
                        "source has ${artifacts.size}. Use COUNT/EXISTS or choose a SINGLE source.",
                ),
            )
        }
        if (fieldPredicates.isNotEmpty() && artifacts.size != 1) {
            return RouteOutcome.RouteInvalidPortContract(
                listOf(
                    "Field routing needs exactly one artifact; source has ${artifacts.size}.",
                ),
            )
        }
        // single() cannot throw here, because the check above already returned unless there is
        // exactly one artifact.
        if (fieldPredicates.isNotEmpty() && artifacts.single().kind != ArtifactKind.FILE) {
            return RouteOutcome.RouteInvalidPortContract(
                listOf("Field routing needs one file artifact."),
            )
        }

        // The first field predicate fixes the contract identity, and every other field must
        // compare equal to it.
        val contract = fieldPredicates.firstOrNull()?.let {
            ContractRef(
                contractId = it.contractId,
                contractVersion = it.contractVersion,
                schemaHash = it.schemaHash,
            )
        }
        if (fieldPredicates.any { ContractRef(it.contractId, it.contractVersion, it.schemaHash) != contract }) {
            return RouteOutcome.RouteInvalidStructuredContract(
                listOf("All Route fields must use the same saved contract identity."),
            )
        }

        val bytes = if (fieldPredicates.isEmpty()) {
            null
        } else {
            // runCatching would also catch InterruptedException, so it is rethrown to keep thread
            // interruption working. The return inside getOrElse exits resolveFieldRoute with a
            // RouteFailed.
            runCatching { artifacts.single().file.readStableBytes() }.getOrElse { error ->
                if (error is InterruptedException) throw error
                return error.toRouteReadOutcome()
            }
        }

        val facts = runCatching { artifacts.artifactFacts() }.getOrElse { error ->
            if (error is InterruptedException) throw error
            return error.toRouteReadOutcome()
        }
        val fingerprint = runCatching {
            // Content bytes are passed only when fields are routed, which switches the fingerprint
            // prefix from MANIFEST to CONTENT.
            artifacts.fingerprint(facts.fingerprintMaterial, bytes?.bytes)
        }.getOrElse { error ->
            if (error is InterruptedException) throw error
            return error.toRouteReadOutcome()
        }

        // Stays empty when no clause uses a contract field, so the snapshot then carries facts
        // only.
        var values = emptyMap<String, OptionalValue>()
        if (contract != null) {
            val prepared = contractGateway.prepareContract(contract).getOrElse { error ->
                return RouteOutcome.RouteInvalidStructuredContract(
                    listOf(error.message ?: "Saved structured contract is unavailable."),
                )
            }
            // Indexes the freshly prepared fields by JSON pointer, so each saved predicate can be
            // matched against the current contract.
            val preparedFields = prepared.fields.associateBy(ProjectedContractField::jsonPointer)
            // Duplicate pointers are collapsed, so a field used on several paths is looked up and
            // built once. A pointer that has disappeared, or whose value type differs from the
            // saved one, rejects the route.
            val currentFields = fieldPredicates
                .distinctBy(PredicateOperand.ContractField::jsonPointer)
                .map { predicate ->
                    val current = preparedFields[predicate.jsonPointer]
                        ?: return RouteOutcome.RouteInvalidStructuredContract(
                            listOf("Contract field '${predicate.jsonPointer}' is no longer available."),
                        )
                    if (current.valueType != predicate.valueType) {
                        return RouteOutcome.RouteInvalidStructuredContract(
                            listOf("Contract field '${predicate.jsonPointer}' changed type."),
                        )
                    }
                    current
                }
            // requireNotNull holds because a non-null contract implies at least one field
            // predicate, and bytes were read in that case. The raw file bytes are passed as
            // sourceFingerprint.
            values = when (
                val validation = contractGateway.buildContract(
                    sourceIdentity = artifacts.single().file.name,
                    sourceFingerprint = requireNotNull(bytes).bytes,
                    ref = contract,
                    fields = currentFields,
                    maxBytes = 16_777_216L,
                )
            ) {
                is ValidationResult.Valid -> validation.valuesByJsonPointer
                is ValidationResult.Invalid -> return RouteOutcome.RouteInvalidStructuredContract(validation.safeViolations)
                is ValidationResult.Unsupported -> return RouteOutcome.RouteInvalidStructuredContract(
                    listOf(validation.safeReason),
                )
            }
        }

        // The snapshot keeps the artifact count even for a folder source, whose COUNT fact instead
        // holds its number of regular files.
        return RouteOutcome.RouteReady(
            RouteSourceSnapshot(
                sourceIdentity = ready.identity,
                sourceFingerprint = fingerprint,
                artifactCount = artifacts.size,
                facts = facts.facts,
                contractRef = contract,
                fields = values,
            ),
        )
    }

    /**
     * Chooses the code by exception message text. For example, "Source changed during evaluation."
     * contains "changed" and maps to SOURCE_CHANGED_DURING_EVALUATION, while "too many immediate
     * entries" matches neither phrase and maps to ROUTE_SOURCE_READ_FAILED.
     */
    private fun Throwable.toRouteReadOutcome(): RouteOutcome.RouteFailed {
        val text = message.orEmpty()
        return when {
            text.contains("too large", ignoreCase = true) -> RouteOutcome.RouteFailed(
                "SOURCE_SIZE_LIMIT_EXCEEDED",
                "Route source exceeds the field-evaluation size limit.",
            )
            text.contains("changed", ignoreCase = true) -> RouteOutcome.RouteFailed(
                "SOURCE_CHANGED_DURING_EVALUATION",
                "Route source changed while Ipek was reading it.",
            )
            else -> RouteOutcome.RouteFailed(
                "ROUTE_SOURCE_READ_FAILED",
                "Ipek could not read the Route source.",
            )
        }
    }

    /**
     * Collects the facts and the text material for the fingerprint. With zero artifacts, EXISTS is
     * Missing, COUNT is 0 and the material is empty.
     */
    private fun List<RouteArtifact>.artifactFacts(): ArtifactFactSnapshot {
        val existing = mutableMapOf<ArtifactFactKind, OptionalValue>(
            ArtifactFactKind.EXISTS to if (isEmpty()) {
                OptionalValue.Missing
            } else {
                OptionalValue.Present(ScalarValue.TextValue("present"))
            },
            ArtifactFactKind.COUNT to OptionalValue.Present(
                ScalarValue.DecimalValue(BigDecimal.valueOf(size.toLong())),
            ),
        )
        if (size != 1) {
            // Sorting by identity makes the material independent of the order the resolver
            // returned the artifacts in. Fields are separated by NUL characters.
            val aggregateMaterial = sortedBy(RouteArtifact::identity).map {
                "${it.identity}\u0000${it.kind}\u0000${it.formatId.orEmpty()}\u0000${it.file.length()}"
            }
            return ArtifactFactSnapshot(existing, aggregateMaterial)
        }
        val artifact = single()
        val file = artifact.file
        existing[ArtifactFactKind.KIND] = OptionalValue.Present(
            ScalarValue.TextValue(artifact.kind.name),
        )
        existing[ArtifactFactKind.FORMAT_ID] = artifact.formatId
            ?.let { OptionalValue.Present(ScalarValue.TextValue(it)) }
            ?: OptionalValue.Missing
        existing[ArtifactFactKind.NAME] = OptionalValue.Present(
            ScalarValue.TextValue(file.name),
        )
        // A FILE artifact gets its extension and byte size. Any other single artifact falls
        // through and is treated as a folder.
        if (artifact.kind == ArtifactKind.FILE) {
            // Lowercased with the root locale, so "Report.CSV" gives "csv" on any system locale. A
            // name without a dot gives Missing.
            val extension = file.extension.lowercase(Locale.ROOT)
            existing[ArtifactFactKind.EXTENSION] = if (extension.isEmpty()) {
                OptionalValue.Missing
            } else {
                OptionalValue.Present(ScalarValue.TextValue(extension))
            }
            existing[ArtifactFactKind.SIZE_BYTES] = OptionalValue.Present(
                ScalarValue.DecimalValue(BigDecimal.valueOf(file.length())),
            )
            return ArtifactFactSnapshot(
                existing,
                listOf("${artifact.identity}\u0000${artifact.kind}\u0000${artifact.formatId.orEmpty()}\u0000${file.length()}"),
            )
        }
        existing[ArtifactFactKind.EXTENSION] = OptionalValue.Missing
        existing[ArtifactFactKind.SIZE_BYTES] = OptionalValue.Missing
        val material = mutableListOf<String>()
        // Folder source: count immediate regular files and record their names and sizes.
        val count = Files.list(file.toPath()).use { stream ->
            var inspected = 0
            var regularFiles = 0
            // Every immediate entry counts toward the 100,000 limit, including subfolders and
            // links that are not counted as files.
            for (path in stream.iterator()) {
                inspected += 1
                if (inspected > 100_000) {
                    throw IllegalStateException("Source folder contains too many immediate entries.")
                }
                // Symbolic links are not followed, so a link to a file is neither counted nor
                // sized.
                if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    regularFiles += 1
                    val attrs = Files.readAttributes(
                        path,
                        BasicFileAttributes::class.java,
                        LinkOption.NOFOLLOW_LINKS,
                    )
                    material.add("${path.fileName}\u0000${attrs.size()}")
                }
            }
            regularFiles
        }
        // Replaces the earlier COUNT of 1 with the number of regular files directly inside the
        // folder.
        existing[ArtifactFactKind.COUNT] = OptionalValue.Present(
            ScalarValue.DecimalValue(BigDecimal.valueOf(count.toLong())),
        )
        // Sorted so that directory listing order cannot change the fingerprint.
        return ArtifactFactSnapshot(existing, material.sorted())
    }

    /**
     * Hashes each artifact's identity, kind, format id and current length with SHA-256, then the
     * facts material, with NUL separators. The result is the prefix followed by 64 lowercase hex
     * characters.
     */
    private fun List<RouteArtifact>.fingerprint(
        factsMaterial: List<String>,
        content: ByteArray?,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        sortedBy(RouteArtifact::identity).forEach { artifact ->
            digest.update(artifact.identity.toByteArray())
            digest.update(0)
            digest.update(artifact.kind.name.toByteArray())
            digest.update(0)
            digest.update(artifact.formatId.orEmpty().toByteArray())
            digest.update(0)
            digest.update(artifact.file.length().toString().toByteArray())
            // When present, the file content follows that artifact's length directly, before the
            // separator.
            content?.let(digest::update)
            digest.update(0)
        }
        factsMaterial.forEach { fact ->
            digest.update(fact.toByteArray())
            digest.update(0)
        }
        return "${if (content == null) "MANIFEST_SHA256" else "CONTENT_SHA256"}:" +
            digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Reads the file once more after a short pause if its attributes changed during the first read.
    private fun File.readStableBytes(): StableBytes {
        // Returns the bytes and whether size, modification time and file key were the same before
        // and after reading.
        fun readChecked(): Pair<ByteArray, Boolean> {
            val before = Files.readAttributes(
                toPath(),
                BasicFileAttributes::class.java,
            )
            // Rejects a file over 16 MiB (16,777,216 bytes) before reading. The running total is
            // checked again while reading, because the file may grow after its attributes were
            // taken.
            if (before.size() > 16_777_216L) {
                throw IllegalStateException("Field-bearing source is too large.")
            }
            // Presizes the buffer to the reported size, with a floor of 32 bytes so an empty file
            // still gets a usable buffer.
            val bytes = ByteArrayOutputStream(before.size().toInt().coerceAtLeast(32))
            BufferedInputStream(FileInputStream(this)).use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    if (total > 16_777_216L) {
                        throw IllegalStateException("Field-bearing source is too large.")
                    }
                    bytes.write(buffer, 0, read)
                }
            }
            val after = Files.readAttributes(
                toPath(),
                BasicFileAttributes::class.java,
            )
            return bytes.toByteArray() to (
                before.size() == after.size() &&
                    before.lastModifiedTime() == after.lastModifiedTime() &&
                    before.fileKey() == after.fileKey()
                )
        }
        // Up to two reads are made. A stable first read is used at once; otherwise the second read
        // must be stable, or an exception whose message contains "changed" is thrown.
        val first = readChecked()
        if (first.second) return StableBytes(first.first)
        Thread.sleep(250)
        val second = readChecked()
        if (!second.second) throw IllegalStateException("Source changed during evaluation.")
        return StableBytes(second.first)
    }

    private data class StableBytes(val bytes: ByteArray)
    private data class ArtifactFactSnapshot(
        val facts: Map<ArtifactFactKind, OptionalValue>,
        val fingerprintMaterial: List<String>,
    )

    private companion object {
        /**
         * Facts that stay meaningful for any artifact count, so they are exempt from the
         * single-artifact rule.
         */
        val aggregateFactKinds = setOf(ArtifactFactKind.EXISTS, ArtifactFactKind.COUNT)
    }
}
