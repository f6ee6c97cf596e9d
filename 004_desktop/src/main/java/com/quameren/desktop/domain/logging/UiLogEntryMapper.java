/*
 * Converts a UiLogEntry into a PersistedUiLogEntry: it passes the entry's fields through, turns
 * every metadata value into its string form, and adds a worker colour hex from UiLogColors.
 * colorFromHex goes the other way, parsing a hex string into a Compose Color.
 */
package com.quameren.desktop.domain.logging;

import androidx.compose.ui.graphics.Color;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

public final class UiLogEntryMapper
{
  private static final PersistedUiLogEntry toPersisted(UiLogEntry entry)
  {
    Map metadata = entry.getMetadata();
    // The LinkedHashMap keeps the metadata's iteration order and is sized with mapCapacity so it
    // need not rehash while filling.
    Map mappedValues = (Map)(new LinkedHashMap(MapsKt.mapCapacity(metadata.size())));

    // Metadata values are stored as their string form.
    for (Object element : metadata.entrySet())
    {
      Map.Entry item = (Map.Entry)element;
      mappedValues.put(item.getKey(), item.getValue().toString());
    }

    String hex = UiLogColors.workerColorHex(entry);
    return new PersistedUiLogEntry(entry.getId(), entry.getTimestamp(), entry.getWorkflowId(), entry.getProjectId(), entry.getRunRequestId(), entry.getDepth(), entry.getTags(), entry.getMessage(), entry.getType(), mappedValues, hex);
  }

  private static final Color parseColor(String hex)
  {
    return UiLogColors.colorFromHex(hex);
  }

  public static final PersistedUiLogEntry toPersistedEntry(UiLogEntry entry)
  {
    return toPersisted(entry);
  }

  public static final Color colorFromHex(String hex)
  {
    return parseColor(hex);
  }
}
