package com.quameren.desktop.domain.usecases.builder;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Tells graph wires apart from input bindings.
 */
public enum PortLinkKind
{
  /** Graph wire between two worker ports. */
  CONNECTION,
  /** Input binding to an input port. */
  BINDING
  ;

  /**
   * Entries in declaration order: CONNECTION first, then BINDING.
   */
  private static final EnumEntries<PortLinkKind> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());
}
