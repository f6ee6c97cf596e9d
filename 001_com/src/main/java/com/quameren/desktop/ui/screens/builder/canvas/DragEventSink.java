/*
 * Mutable scratch state for one drag-and-drop gesture: start offset, bounds, the targeted
 * ActionButton, drop offset and size, each null until set. Callers write the fields through the
 * setters as the gesture progresses and read them back; no setter checks or links one field to
 * another. getTopLeftFromCenter turns the drop offset into the top-left corner of a node of the
 * default node size.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.unit.DpSize;

import org.jetbrains.annotations.Nullable;

final class DragEventSink {
    @Nullable
    private Offset startOffset;
    @Nullable
    private Rect bounds;
    @Nullable
    private ActionButton target;
    @Nullable
    private Offset dropOffset;
    @Nullable
    private DpSize size;

    @Nullable
    public final Offset getStartOffset() {
        return this.startOffset;
    }

    public final void setStartOffset(@Nullable Offset offset) {
        this.startOffset = offset;
    }

    @Nullable
    public final Rect getBounds() {
        return this.bounds;
    }

    public final void setBounds(@Nullable Rect rect) {
        this.bounds = rect;
    }

    @Nullable
    public final ActionButton getTarget() {
        return this.target;
    }

    public final void setTarget(@Nullable ActionButton actionButton) {
        this.target = actionButton;
    }

    @Nullable
    public final Offset getDropOffset() {
        return this.dropOffset;
    }

    public final void setDropOffset(@Nullable Offset offset) {
        this.dropOffset = offset;
    }

    @Nullable
    public final DpSize getSize() {
        return this.size;
    }

    public final void setSize(@Nullable DpSize dpSize) {
        this.size = dpSize;
    }

    /** Top-left corner of a node centred on the drop offset, or null without a drop offset. */
    @Nullable
    public final Offset getTopLeftFromCenter() {
        Offset dropOffset = this.dropOffset;
        if (dropOffset == null) {
            return null;
        }
        // Offset packs x into the high 32 bits and y into the low 32 bits of one long, as float
        // bit patterns.
        long packedValue = dropOffset.unbox_impl();
        // Half the node width and height are subtracted, so a drop at (200, 150) with a 100 by 60
        // node size gives a top-left corner of (150, 120).
        float x = Float.intBitsToFloat((int) (packedValue >> 32)) - DpSize.getWidth_D9Ej5fM(CanvasNodeDefaults.getNodeSize()) / 2.0F;
        float y = Float.intBitsToFloat((int) (packedValue & 0xffffffffL)) - DpSize.getHeight_D9Ej5fM(CanvasNodeDefaults.getNodeSize()) / 2.0F;
        // The y bits are masked because floatToRawIntBits returns an int, which would sign-extend
        // over the x bits whenever y is negative.
        return Offset.box_impl(Offset.constructor_impl((long) Float.floatToRawIntBits(x) << 32
                | Float.floatToRawIntBits(y) & 0xffffffffL));
    }
}
