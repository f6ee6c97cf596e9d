package com.quameren.desktop.version;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Describes why the current application version could not be accepted.
 */
public enum CompatibilityResult {
  /**
   * The application is too old for the requirement.
   */
  APP_TOO_OLD,

  /**
   * The requirement is malformed and the check should be
   * considered a failure.
   */
  REQUIREMENT_MALFORMED,//范围声明格式错误

  /**
   * The current application version is unknown.
   */
  CURRENT_VERSION_UNKNOWN;

  /**
   * Entries list built from values(), so it follows declaration order; reordering the constants
   * changes its order too.
   */
  private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());
}
