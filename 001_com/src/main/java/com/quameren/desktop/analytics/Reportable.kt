package com.quameren.desktop.analytics

/**
 * Marks an exception whose message was written for the user: it holds no paths or secrets beyond
 * what the user gave, so it can be shown as it is and sent with an error report.
 */
interface Reportable
