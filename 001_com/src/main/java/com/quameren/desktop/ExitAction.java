/*
 * Lists the two exit actions, restart and quit.
 */
package com.quameren.desktop;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ExitAction {
    RESTART,
    QUIT;
    
    /**
     * Holds the constants as an EnumEntries list, built once in declaration order.
     */
    private static final EnumEntries<ExitAction> entries = EnumEntriesKt.enumEntries((Enum[]) values());

    /**
     * Gives a new array on each call, in declaration order, so callers may change it freely.
     */
    public static ExitAction[] copyOfValues() {
        try {
            return (ExitAction[]) values().clone();
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
