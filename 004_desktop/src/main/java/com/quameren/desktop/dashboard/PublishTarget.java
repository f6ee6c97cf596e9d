/*
 * Publishing destinations, each with a display label returned by getLabel and a provider key. The
 * first two targets share the same provider key.
 */
package com.quameren.desktop.dashboard;

import org.jetbrains.annotations.NotNull;

public enum PublishTarget {
   CLOUDFLARE_WORKERS("Cloudflare (Workers static assets)", "cloudflare"),
   CLOUDFLARE_PAGES("Cloudflare (Pages direct upload)", "cloudflare"),
   GITHUB_PAGES("GitHub Pages", "github");

   @NotNull
   private final String label;
   @NotNull
   private final String provider;

   private PublishTarget(String label, String provider) {
      this.label = label;
      this.provider = provider;
   }

   @NotNull
   public final String getLabel() {
      return this.label;
   }
}
