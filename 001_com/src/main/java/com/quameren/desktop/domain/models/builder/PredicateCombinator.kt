package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
enum class PredicateCombinator {
    ALL,
    ANY,
}
