package com.quameren.dashboard.sdk

/** The value type of one column of a publication dataset. */
enum class PublicationColumnType { TEXT, NUMBER, INTEGER, BOOLEAN, INSTANT, URL, IMAGE }
