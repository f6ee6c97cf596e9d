/*
 * Flat list of the problem codes a workflow plan check can report: unknown workers and ports,
 * missing or unresolved inputs, kind, cardinality and format mismatches, output and static path
 * problems, source merging and itemization. ENTRIES keeps them in declaration order.
 */
package com.quameren.desktop.domain.usecases.builder;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Codes for issues found while checking a workflow plan.
 */
public enum PlanIssueCode
{
  BASIC_WORKFLOW_INVALID,
  UNKNOWN_WORKER_TYPE,
  WORKER_SCHEMA_MISSING,
  UNKNOWN_INPUT_PORT,
  UNKNOWN_OUTPUT_PORT,
  MISSING_REQUIRED_INPUT,
  SOURCE_NOT_ALLOWED,
  KIND_MISMATCH,
  CARDINALITY_MISMATCH,
  FORMAT_MISMATCH,
  FORMAT_UNKNOWN,
  OUTPUT_PATH_INVALID,
  OUTPUT_PATH_COLLISION,
  STATIC_PATH_MISSING,
  STATIC_PATH_KIND_MISMATCH,
  RUN_PLAN_BLOCKED,
  OPTIONAL_INPUT_UNRESOLVED,
  ADDITIVE_SOURCE_MERGE,
  SKIPPED_SOURCE_REPLACED,
  ITEMIZATION_INVALID,
  ITEMIZATION_PAIRING_UNSUPPORTED,
  PER_ITEM_SUGGESTED
  ;

  private static final EnumEntries<PlanIssueCode> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());
}
