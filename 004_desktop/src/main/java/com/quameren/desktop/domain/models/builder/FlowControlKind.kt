package com.quameren.desktop.domain.models.builder

/** The builder's name for the kind of flow control added from the canvas ([RouteKind]). */
typealias FlowControlKind = RouteKind
