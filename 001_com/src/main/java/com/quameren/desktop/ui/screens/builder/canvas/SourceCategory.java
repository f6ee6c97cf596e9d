/*
 * Three source categories, user files, user folders and pinned artifacts, with valuesCopy giving
 * callers a fresh array each call.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum SourceCategory {
  USER_FILES,

  USER_FOLDERS,

  PINNED_ARTIFACTS;

  private static final EnumEntries<SourceCategory> ENTRIES = EnumEntriesKt.enumEntries(values());

  public static SourceCategory[] valuesCopy() {
    return values().clone();
  }
}
