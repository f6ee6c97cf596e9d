package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
enum class PredicateOperator {
    EXISTS,
    DOES_NOT_EXIST,
    IS_NULL,
    IS_NOT_NULL,
    EQUALS,
    NOT_EQUALS,
    CONTAINS,
    STARTS_WITH,
    ENDS_WITH,
    IS_EMPTY,
    IS_NOT_EMPTY,
    GREATER_THAN,
    GREATER_OR_EQUAL,
    LESS_THAN,
    LESS_OR_EQUAL,
    AFTER,
    ON_OR_AFTER,
    BEFORE,
    ON_OR_BEFORE,
}
