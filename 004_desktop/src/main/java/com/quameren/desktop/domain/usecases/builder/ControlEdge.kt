package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.usecases.builder.controlflow.ControlDependency

/** An edge of the control-flow graph: a Route path or Join output to the node it starts. */
typealias ControlEdge = ControlDependency
