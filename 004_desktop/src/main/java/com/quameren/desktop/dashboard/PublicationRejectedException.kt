package com.quameren.desktop.dashboard

/** A dashboard publication refused by one of its gates; the message names the gate. */
class PublicationRejectedException(message: String) : RuntimeException(message)
