package com.quameren.dashboard.sdk

/** One column of a query result. */
data class Column(val index: Int, val name: String, val declaredType: String? = null)
