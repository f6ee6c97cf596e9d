/*
 * Lists two control channels, EXTERNAL_MCP and UI, and gives a copy of them as an array.
 */
package com.quameren.desktop.agentcontrol;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ControlChannel {
    EXTERNAL_MCP,
    UI;
    
    /**
     * Holds the constants as an EnumEntries list, built once when the class loads.
     */
    private static final EnumEntries<ControlChannel> entries = EnumEntriesKt.enumEntries((Enum[]) values());

    /**
     * Each call clones values(), so changes to the returned array do not reach other callers.
     */
    public static ControlChannel[] copyOfValues() {
        try {
            return (ControlChannel[]) values().clone();
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
