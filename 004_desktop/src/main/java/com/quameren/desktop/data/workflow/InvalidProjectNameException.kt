package com.quameren.desktop.data.workflow

import com.quameren.desktop.analytics.Reportable

/** A project name was rejected; the message says why. */
class InvalidProjectNameException(message: String) : IllegalArgumentException(message), Reportable
