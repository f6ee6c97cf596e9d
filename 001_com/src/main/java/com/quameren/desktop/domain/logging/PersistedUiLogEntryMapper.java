/*
 * Converts an in-memory UiLogEntry into a PersistedUiLogEntry and turns stored hex text back into
 * a Compose Color. Most fields are passed through directly. Metadata values are turned into
 * strings, and the optional worker color is written as unsigned base-16 text, which
 * parseComposeColor reverses.
 */
package com.quameren.desktop.domain.logging;

import androidx.compose.ui.graphics.Color;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.ULong;
import kotlin.collections.MapsKt;
import kotlin.text.UStringsKt;

public final class PersistedUiLogEntryMapper {
    private static final PersistedUiLogEntry persistedEntry(UiLogEntry entry) {
        long id = entry.getId();
        long timestamp = entry.getTimestamp();
        String workflowId = entry.getWorkflowId();
        String projectId = entry.getProjectId();
        String runRequestId = entry.getRunRequestId();
        int depth = entry.getDepth();
        List tags = entry.getTags();
        String message = entry.getMessage();
        LogSeverity type = entry.getType();
        Map metadata = entry.getMetadata();
        // Metadata values are stored as their string form.
        Map persistedMetadata = new LinkedHashMap<>(MapsKt.mapCapacity(metadata.size()));
        for (Object item : metadata.entrySet()) {
            Map.Entry metadataEntry = (Map.Entry) item;
            // Values of any type become their toString form, so reading them back yields strings,
            // not the original value types.
            persistedMetadata.put(metadataEntry.getKey(), metadataEntry.getValue().toString());
        }
        Color workerColor = entry.getWorkerColor();
        // The packed color long is printed as unsigned hex, so a set top bit does not produce a
        // minus sign; a missing worker color is stored as null.
        String colorHex = workerColor != null ? UStringsKt.toString_JSWoG40(workerColor.unbox_impl(), 16) : null;
        String workerId = entry.getWorkerId();
        return new PersistedUiLogEntry(id, timestamp, workflowId, projectId, runRequestId, depth, tags, message, type,
                persistedMetadata, colorHex, workerId);
    }

    private static final Color composeColor(String colorHex) {
        // toULongOrNull is the inverse of the unsigned encoding above; text that is not valid
        // base-16 or that overflows 64 bits gives null instead of throwing.
        ULong parsed = UStringsKt.toULongOrNull(colorHex, 16);
        Color color;
        if (parsed != null) {
            long value = parsed.unbox_impl();
            // The parsed bits are used directly as the packed Color value, so a color written by
            // toPersistedEntry comes back unchanged.
            color = Color.box_impl(Color.constructor_impl(value));
        } else {
            color = null;
        }
        return color;
    }

    public static final PersistedUiLogEntry toPersistedEntry(UiLogEntry entry) {
        return persistedEntry(entry);
    }

    public static final Color parseComposeColor(String colorHex) {
        return composeColor(colorHex);
    }
}
