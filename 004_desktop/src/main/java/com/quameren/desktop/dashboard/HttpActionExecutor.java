/*
 * Runs one HTTP request step against a normalized dashboard URL. The caller passes two
 * string-to-string lookups, one for values and one for secrets.
 */
package com.quameren.desktop.dashboard;

import com.quameren.dashboard.sdk.ActionStep;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface HttpActionExecutor {
   void execute(@NotNull ActionStep.HttpRequest request, @NotNull NormalizedDashboardUrl url, @NotNull Function1<? super String, String> resolveValue, @NotNull Function1<? super String, String> resolveSecret);
}
