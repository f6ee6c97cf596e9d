/*
 * A minimal string store. Keys and written values are declared non-null, while read may return
 * null.
 */
package com.quameren.desktop.dashboard;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface KeyValueStore {
   @Nullable
   String read(@NotNull String key);

   void remove(@NotNull String key);

   void write(@NotNull String key, @NotNull String value);
}
