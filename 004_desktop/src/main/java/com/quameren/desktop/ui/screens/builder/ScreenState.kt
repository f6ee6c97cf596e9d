package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.models.builder.RouteKind

/** The kind of flow control the library adds to the open workflow's canvas ([RouteKind]). */
typealias ScreenState = RouteKind
