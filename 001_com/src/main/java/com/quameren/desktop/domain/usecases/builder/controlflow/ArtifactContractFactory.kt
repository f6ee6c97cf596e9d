/*
 * Declares how Structured Artifact Contracts are produced: prepareContract returns a field
 * projection for a ContractRef, wrapped in a Result, and buildContract turns projected fields, a
 * source identity, a fingerprint and a byte limit into a ValidationResult. Unavailable ignores
 * every argument, reporting the same message as a failed Result carrying IllegalStateException and
 * as ValidationResult.Unsupported.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

/** Prepares and builds Structured Artifact Contracts; [Unavailable] rejects both operations. */
interface ArtifactContractFactory {
    fun prepareContract(ref: ContractRef): Result<ContractFieldProjection>

    fun buildContract(
        sourceIdentity: String,
        sourceFingerprint: ByteArray,
        ref: ContractRef,
        fields: List<ProjectedContractField>,
        maxBytes: Long,
    ): ValidationResult

    data object Unavailable : ArtifactContractFactory {
        override fun prepareContract(ref: ContractRef): Result<ContractFieldProjection> =
            Result.failure(IllegalStateException("Structured Artifact Contracts are not available in this build."))

        override fun buildContract(
            sourceIdentity: String,
            sourceFingerprint: ByteArray,
            ref: ContractRef,
            fields: List<ProjectedContractField>,
            maxBytes: Long,
        ): ValidationResult =
            ValidationResult.Unsupported("Structured Artifact Contracts are not available in this build.")
    }
}
