package com.quameren.desktop.domain.usecases.builder.itemization

/**
 * What [RetryPlanner] found for one worker of an earlier run: the items whose outputs are kept, the
 * items to run again and every reason the retry is refused.
 */
internal typealias ItemizationRetryPlan = RedriveAssessment
