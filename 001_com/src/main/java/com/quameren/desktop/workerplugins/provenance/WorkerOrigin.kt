package com.quameren.desktop.workerplugins.provenance

/** Where an installed plugin came from. */
enum class WorkerOrigin { CATALOG, LOCAL, IMPORTED }
