/*
 * Returns context blocks suggested for an assistant route and destination.
 */
package com.quameren.desktop.assistant;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface SuggestionProvider {
    @NotNull
    List<ContextBlock> suggest(@NotNull AssistantRoute route, @NotNull AssistantDestination resource);
}
