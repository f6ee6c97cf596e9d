package com.quameren.desktop.domain.usecases.builder

/**
 * The safety boundary [InputResolver] applies to direct-path inputs: WORKFLOW keeps them to the
 * port's allowed sources; TEST_FIXTURE also lets a worker test read inside its own fixture root.
 */
enum class RunMode {
    WORKFLOW,
    TEST_FIXTURE,
}
