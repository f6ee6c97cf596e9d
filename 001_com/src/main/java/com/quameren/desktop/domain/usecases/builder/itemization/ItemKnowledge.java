package com.quameren.desktop.domain.usecases.builder.itemization;

/** Whether an item's exact payloads are known up front. */
public enum ItemKnowledge {
    KNOWN, UNKNOWN_UNTIL_RUN;

    /** Returns a copy of the constants array. */
    public static ItemKnowledge[] valuesCopy() {
        // values() is cloned, so callers may modify the returned array.
        return values().clone();
    }
}
