package com.quameren.desktop.ui.screens.workerdesigner

/**
 * Where a designer message ([DesignerMessageUi]) comes from. Nothing in the app creates designer
 * messages yet, so no origin is named.
 */
enum class DesignerMessageOrigin

/** Which designer pipeline a message ([DesignerMessageUi]) belongs to; none is named yet. */
enum class DesignerPipelineKind
