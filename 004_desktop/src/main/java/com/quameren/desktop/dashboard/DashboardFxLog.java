/*
 * Holds one logger named "com.quameren.desktop.dashboard.fx". It is created in the static
 * initializer when the class loads, so every caller of getLogger gets the same instance.
 */
package com.quameren.desktop.dashboard;

import io.github.oshai.kotlinlogging.KLogger;
import io.github.oshai.kotlinlogging.KotlinLogging;

import org.jetbrains.annotations.NotNull;

public final class DashboardFxLog {
   @NotNull
   private static final KLogger logger;

   static {
      logger = KotlinLogging.INSTANCE.logger("com.quameren.desktop.dashboard.fx");
   }

   @NotNull
   public static final KLogger getLogger() {
      return logger;
   }
}
