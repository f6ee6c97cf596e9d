/*
 * Three size tiers for a result, in ordinal order NORMAL, ADVISORY, LARGE.
 */
package com.quameren.desktop.datastore;

public enum ResultSizeTier {
    NORMAL,
    ADVISORY,
    LARGE
}
