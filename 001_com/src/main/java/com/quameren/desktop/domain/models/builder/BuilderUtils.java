/*
 * Declares a final class that has no fields or methods.
 */
package com.quameren.desktop.domain.models.builder;

public final class BuilderUtils {
}
