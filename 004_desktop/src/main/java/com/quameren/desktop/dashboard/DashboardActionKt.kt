/*
 * Parses URL-encoded action forms into ordered multi-valued maps, reads reserved fields from them,
 * and turns a Throwable into a short message that can be shown to the user. Action plans are
 * classified by the kinds of steps they hold and checked against fixed size limits. Each check
 * throws a DashboardException on the first limit it breaks. validatePlan hands navigation targets
 * and HTTP values to the Navigation and ActionValue validate helpers. copyPlan and its helpers
 * rebuild a plan so that its maps, lists and byte arrays are new instances.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionBody
import com.quameren.dashboard.sdk.ActionResult
import com.quameren.dashboard.sdk.ActionStep
import com.quameren.dashboard.sdk.ActionValue
import com.quameren.dashboard.sdk.Navigation
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Allows 1 to 100 ASCII letters, digits, underscores or hyphens.
 */
private val IDENTIFIER_PATTERN = Regex("[A-Za-z0-9_-]{1,100}")

/**
 * Counts every '&'-separated piece, including empty ones, so "a&&b" counts as three.
 */
private const val MAX_FORM_FIELD_COUNT = 200

private const val MAX_FORM_FIELD_NAME_BYTES = 200

/**
 * 32 * 1024 = 32768, compared against the decoded value's length.
 */
private const val MAX_FORM_FIELD_VALUE_BYTES = 32 * 1024

private const val MAX_PLAN_STEP_COUNT = 20

private const val MAX_PLAN_SUCCESS_MESSAGE_BYTES = 500

private const val MAX_NAVIGATION_COMPONENT_BYTES = 2_000

private const val MAX_NAVIGATION_PARAMETER_COUNT = 100

private const val MAX_WORKFLOW_INPUT_NAME_BYTES = 200

/**
 * 1024 * 1024 = 1048576, compared against the UTF-8 byte count of the workflow input content.
 */
private const val MAX_WORKFLOW_INPUT_BYTES = 1024 * 1024

private const val MAX_HTTP_HEADER_COUNT = 50

private const val MAX_HTTP_HEADER_NAME_BYTES = 100

private const val MAX_HTTP_URL_BYTES = 4_096

private const val MAX_HTTP_SEGMENT_COUNT = 100

private const val MAX_HTTP_MEDIA_TYPE_BYTES = 200

private const val MAX_DATASTORE_SQL_BYTES = 100 * 1024

private const val MAX_DATASTORE_ARGUMENT_COUNT = 1_000

private const val MAX_DATASTORE_ARGUMENT_BYTES = 1024 * 1024

private const val MAX_DASHBOARD_ERROR_BYTES = 500

private const val MAX_ACTION_VALUE_BYTES = 64 * 1024

/**
 * Splits on '&' before decoding, so an encoded %26 or %3D stays inside its name or value. A
 * repeated name collects every value in submission order. The linked map keeps names in first-seen
 * order.
 */
private fun parseFormFields(source: String): Map<String, List<String>> {
    if (source.isBlank()) return emptyMap()
    val pairs = source.split('&')
    // The count is checked before any decoding work is done.
    if (pairs.size > MAX_FORM_FIELD_COUNT) {
        throw DashboardException("FORM_TOO_LARGE", "The action form contains too many fields.")
    }
    val fields = linkedMapOf<String, MutableList<String>>()
    for (pair in pairs) {
        // Only the first '=' separates, so "a=b=c" gives name "a" and value "b=c". A piece with no
        // '=' gets an empty value.
        val separator = pair.indexOf('=')
        val rawField = if (separator < 0) pair else pair.substring(0, separator)
        val rawValue = if (separator < 0) "" else pair.substring(separator + 1)
        val field = rawField.decodeFormComponent()
        val value = rawValue.decodeFormComponent()
        // Limits apply to decoded lengths. An empty piece, such as one left by a trailing '&',
        // decodes to a blank name and rejects the whole form.
        if (field.isBlank() ||
            field.length > MAX_FORM_FIELD_NAME_BYTES ||
            value.length > MAX_FORM_FIELD_VALUE_BYTES
        ) {
            throw DashboardException("INVALID_FORM", "The submitted action form is invalid.")
        }
        fields.getOrPut(field) { mutableListOf() }.add(value)
    }
    return fields
}

/**
 * URLDecoder turns '+' into a space and %XX escapes into UTF-8 text. A malformed escape such as
 * "%zz" fails, and any failure is rethrown as INVALID_FORM.
 */
private fun String.decodeFormComponent(): String =
    runCatching { URLDecoder.decode(this, StandardCharsets.UTF_8) }
        .getOrElse {
            throw DashboardException("INVALID_FORM", "The submitted action form is not valid URL encoding.")
        }

/**
 * Returns null when the name is absent and the value when it appears once. Two or more values, as
 * in "a=1&a=2", throw.
 */
private fun Map<String, List<String>>.singleValue(field: String): String? {
    val values = this[field] ?: return null
    if (values.size != 1) {
        throw DashboardException("INVALID_FORM", "The action form repeats a reserved field.")
    }
    return values.single()
}

/**
 * A name that is absent, blank or repeated throws. A repeated name throws the "repeats" message
 * from singleValue.
 */
private fun Map<String, List<String>>.requiredValue(field: String): String =
    singleValue(field)?.takeIf(String::isNotBlank)
        ?: throw DashboardException("INVALID_FORM", "The action form is missing a required field.")

/**
 * Only a DashboardException's own message is passed through, with null becoming empty. Every other
 * throwable gets the fixed generic sentence.
 */
private val Throwable.userMessage: String
    get() = when (this) {
        is DashboardException -> (message ?: "").sanitizeMessage()
        else -> "The action could not be completed."
    }

/**
 * Trims first, then keeps at most the first 500 characters.
 */
private fun String.sanitizeMessage(): String =
    trim().take(MAX_DASHBOARD_ERROR_BYTES)

/**
 * Checks step kinds in priority order, so steps [OpenRun, RunWorkflow] give "run". An empty step
 * list gives "custom".
 */
private val ActionResult.Plan.kind: String
    get() = when {
        steps.any { it is ActionStep.RunWorkflow } -> "run"
        steps.any { it is ActionStep.OpenRun } -> "open_run"
        steps.any { it is ActionStep.OpenExternal } -> "open_external"
        else -> "custom"
    }

/**
 * Checks the step count and success message first, then each step in list order, then the
 * redirect. It stops at the first violation.
 */
private fun validatePlan(plan: ActionResult.Plan) {
    if (plan.steps.size > MAX_PLAN_STEP_COUNT) {
        throw DashboardException("ACTION_PLAN_TOO_LARGE", "A dashboard action may contain at most $MAX_PLAN_STEP_COUNT steps.")
    }
    if ((plan.successMessage?.length ?: 0) > MAX_PLAN_SUCCESS_MESSAGE_BYTES) {
        throw DashboardException("ACTION_PLAN_TOO_LARGE", "The dashboard action message is too large.")
    }
    for (step in plan.steps) {
        when (step) {
            is ActionStep.RunWorkflow ->
                step.input?.let { input ->
                    if (input.fileName.length > MAX_WORKFLOW_INPUT_NAME_BYTES ||
                        input.mediaType.length > MAX_WORKFLOW_INPUT_NAME_BYTES ||
                        input.content.toByteArray(StandardCharsets.UTF_8).size > MAX_WORKFLOW_INPUT_BYTES
                    ) throw DashboardException("ACTION_PLAN_TOO_LARGE", "The dashboard workflow input is too large.")
                }
            is ActionStep.OpenRun -> Unit
            is ActionStep.Navigate -> step.destination.validate()
            is ActionStep.OpenExternal ->
                if (step.url.length > MAX_HTTP_URL_BYTES) {
                    throw DashboardException("ACTION_PLAN_TOO_LARGE", "The dashboard external URL is too large.")
                }
            is ActionStep.HttpRequest -> {
                if (step.url.length > MAX_HTTP_URL_BYTES ||
                    step.headers.size > MAX_HTTP_HEADER_COUNT ||
                    step.headers.keys.any { it.length > MAX_HTTP_HEADER_NAME_BYTES } ||
                    (step.body?.segments?.size ?: 0) > MAX_HTTP_SEGMENT_COUNT ||
                    (step.body?.mediaType?.length ?: 0) > MAX_HTTP_MEDIA_TYPE_BYTES
                ) throw DashboardException("ACTION_PLAN_TOO_LARGE", "The dashboard HTTP request is too large.")
                // Each header value and body segment is checked only after the overall request
                // limits pass.
                step.headers.values.forEach(ActionValue::validate)
                step.body?.segments?.forEach(ActionValue::validate)
            }
            is ActionStep.DatastoreWrite -> {
                if (step.sql.toByteArray(StandardCharsets.UTF_8).size > MAX_DATASTORE_SQL_BYTES ||
                    step.arguments.size > MAX_DATASTORE_ARGUMENT_COUNT
                ) throw DashboardException("ACTION_PLAN_TOO_LARGE", "The dashboard Project DB request is too large.")
                // Fixed-size values and nulls are counted as 8 bytes each.
                var budget = 0L
                for (argument in step.arguments) {
                    // Example: arguments [1, "héllo", null] add 8 + 6 + 8 = 22, since "é" takes
                    // two UTF-8 bytes. A List or any other type throws ACTION_PLAN_INVALID.
                    budget += when (argument) {
                        null, is Boolean, is Byte, is Short, is Int, is Long, is Float, is Double -> 8L
                        is String -> argument.toByteArray(StandardCharsets.UTF_8).size.toLong()
                        is ByteArray -> argument.size.toLong()
                        else -> throw DashboardException(
                            "ACTION_PLAN_INVALID",
                            "Dashboard Project DB arguments must be primitive values.",
                        )
                    }
                    // The running total is checked after each argument, so the loop stops at the
                    // first one that pushes it past 1048576.
                    if (budget > MAX_DATASTORE_ARGUMENT_BYTES) {
                        throw DashboardException("ACTION_PLAN_TOO_LARGE", "The dashboard Project DB arguments are too large.")
                    }
                }
            }
        }
    }
    // A redirect follows the same navigation rules as a Navigate step.
    plan.redirect?.validate()
}

// Deep-copies the mutable parts of a plan so later changes to the source cannot affect it.
private fun ActionResult.Plan.copyPlan(): ActionResult.Plan =
    copy(
        steps = steps.map { step ->
            when (step) {
                is ActionStep.RunWorkflow -> step.copy(input = step.input?.copy())
                is ActionStep.OpenRun -> step.copy()
                is ActionStep.Navigate -> step.copy(destination = step.destination.copyNavigation())
                is ActionStep.OpenExternal -> step.copy()
                is ActionStep.HttpRequest -> step.copy(
                    headers = step.headers.toMap(),
                    body = step.body?.copyBody(),
                )
                is ActionStep.DatastoreWrite -> step.copy(
                    arguments = step.arguments.map { argument ->
                        if (argument is ByteArray) argument.copyOf() else argument
                    },
                )
            }
        },
        redirect = redirect?.copyNavigation(),
    )

/**
 * Only the parameters map is rebuilt. The other fields come from the data-class copy.
 */
private fun Navigation.copyNavigation(): Navigation =
    copy(parameters = parameters.toMap())

/**
 * Only the segment list is new; the ActionValue elements in it are the same objects.
 */
private fun ActionBody.copyBody(): ActionBody = copy(segments = segments.toList())

/**
 * Builds a new outer map and a new list for each key.
 */
private fun Map<String, List<String>>.copyQuery(): Map<String, List<String>> =
    mapValues { (_, values) -> values.toList() }

private fun Navigation.validate() {
    // The reserved-prefix check runs before the size checks, so a reserved name reports
    // ACTION_PLAN_INVALID even when it is also oversized.
    if (parameters.keys.any { it.startsWith("_ipek_") }) {
        throw DashboardException(
            "ACTION_PLAN_INVALID",
            "Dashboard navigation parameters may not start with _ipek_; that prefix is reserved for Velora.",
        )
    }
    // The page, each parameter name and each value may each be up to 2000 characters, with at most
    // 100 parameters.
    if (page.length > MAX_NAVIGATION_COMPONENT_BYTES ||
        parameters.size > MAX_NAVIGATION_PARAMETER_COUNT ||
        parameters.any { (name, value) ->
            name.length > MAX_NAVIGATION_COMPONENT_BYTES ||
                value.length > MAX_NAVIGATION_COMPONENT_BYTES
        }
    ) throw DashboardException("ACTION_PLAN_TOO_LARGE", "The dashboard navigation request is too large.")
}

/**
 * Measures the literal's value, or the name for Setting and Secret, against 65536 characters.
 */
private fun ActionValue.validate() {
    val text = when (this) {
        is ActionValue.Literal -> value
        is ActionValue.Setting -> name
        is ActionValue.Secret -> name
    }
    if (text.length > MAX_ACTION_VALUE_BYTES) {
        throw DashboardException("ACTION_PLAN_TOO_LARGE", "A dashboard action value is too large.")
    }
}
