/*
 * Lists the placements a spotlight step takes: AUTO or one of four sides.
 */
package com.quameren.desktop.ui.spotlight;

public enum TourPlacement {
    AUTO,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
}
