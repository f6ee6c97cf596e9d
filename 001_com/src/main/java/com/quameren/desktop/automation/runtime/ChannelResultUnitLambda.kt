package com.quameren.desktop.automation.runtime

import kotlinx.coroutines.channels.ChannelResult

// Suspending handler that accepts a channel result and does nothing with it.
internal val channelResultUnitLambda: suspend (ChannelResult<Unit>) -> Unit = { }
