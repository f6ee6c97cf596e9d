/*
 * Four failure cases for the worker build tools. Each carries a short status code, a user-facing
 * message and a hint for fixing it, all set once in the constructor and read back through the
 * getters.
 */
package com.quameren.desktop.data.services;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * Why the worker build tools can't be used: a status code, a user-facing message and a hint for fixing it.
 */
public enum WorkerToolsStatus
{
  MISSING("missing", "Tessel's worker build tools are missing from this installation", "Reinstall Tessel from tessel.example to restore them."),
  NO_JDK("jdk_missing", "Tessel's Java runtime has no Java compiler", "Reinstall Tessel from tessel.example to restore it."),
  DAMAGED("damaged", "Tessel's worker build tools are damaged", "Reinstall Tessel from tessel.example to repair them."),
  /**
   * UNPACK_FAILED is the only case whose hint points at disk space and antivirus settings; the
   * other three hints all ask for a reinstall.
   */
  UNPACK_FAILED("unpack_failed", "Tessel could not unpack its worker build tools", "Check that the disk has about 200 MB free and that your antivirus allows Tessel, then build again.");

  
  @NotNull
  private final String code;
  @NotNull
  private final String message;
  @NotNull
  private final String hint;
  /**
   * Built once from values() when the class initializes and kept in declaration order. Being
   * private, it is read nowhere else in this enum.
   */
  private static final EnumEntries<WorkerToolsStatus> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());

  private WorkerToolsStatus(String code, String message, String hint)
  {
    this.code = code;
    this.message = message;
    this.hint = hint;
  }

  
  @NotNull
  public final String getCode() {
   return this.code;
}

  
  @NotNull
  public final String getMessage() {
   return this.message;
}

  
  @NotNull
  public final String getHint() {
   return this.hint;
}
}
