package com.quameren.dashboard.sdk

/** The methods an [ActionStep.HttpRequest] may use. */
enum class HttpMethod { GET, POST, PUT, PATCH, DELETE }
