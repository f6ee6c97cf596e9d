/*
 * Lists the three outline shapes a spotlight step can highlight with.
 */
package com.quameren.desktop.ui.spotlight;

public enum HighlightShape {
    RECTANGLE,
    ROUNDED_RECT,
    CIRCLE
}
