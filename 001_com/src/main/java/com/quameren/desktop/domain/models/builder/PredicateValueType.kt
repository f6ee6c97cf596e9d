package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
enum class PredicateValueType {
    TEXT,
    DECIMAL,
    BOOLEAN,
    DATE,
    DATE_TIME,
}
