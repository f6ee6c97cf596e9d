package com.quameren.workerplugin.sdk.domain
