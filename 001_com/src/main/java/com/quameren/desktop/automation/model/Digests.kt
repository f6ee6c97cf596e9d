package com.quameren.desktop.automation.model

import java.security.MessageDigest

/**
 * Digests of schedule definitions and keys, taken over the normalized form from
 * [ScheduleNormalizer], so equal schedules always give equal digests.
 */
object Digests {
    fun normalize(definition: WorkflowScheduleDefinition): WorkflowScheduleDefinition =
        ScheduleNormalizer.normalize(definition)

    fun normalized(definition: WorkflowScheduleDefinition): WorkflowScheduleDefinition = normalize(definition)

    /** The normalized rules document as stored JSON. */
    fun rulesJson(definition: WorkflowScheduleDefinition): String = ScheduleNormalizer.encodeRules(definition)

    /** "sha256:"-prefixed digest of the normalized rules alone. */
    fun rulesDigest(definition: WorkflowScheduleDefinition): String = ScheduleNormalizer.sha256(rulesJson(definition))

    /** "sha256:"-prefixed digest of the whole normalized definition. */
    fun definitionDigest(definition: WorkflowScheduleDefinition): String = ScheduleNormalizer.digestDefinition(definition)

    fun scheduleDigest(definition: WorkflowScheduleDefinition): String = definitionDigest(definition)

    fun fingerprint(definition: WorkflowScheduleDefinition): String = definitionDigest(definition)

    /** Lowercase hex SHA-256 of the UTF-8 bytes of [input], without prefix. */
    fun sha256Hex(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun hash(input: String): String = sha256Hex(input)

    fun digest(input: String): String = sha256Hex(input)

    /** Check value that binds a paging cursor payload; any changed field gives another value. */
    fun sign(payload: String): String = sha256Hex("recurrence-cursor\u0000$payload")
}
