package com.quameren.desktop.automation

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.quameren.desktop.automation.generated.Schema
import com.quameren.desktop.automation.generated.invoke
import com.quameren.desktop.automation2.AutomationSchemaQueries

/**
 * The device-wide automation database (registrations, pending occurrences, run tasks, device
 * state). The implementation and its schema are the checked-in generated code in
 * `automation.generated`.
 */
interface AutomationDatabase : Transacter {
    val queries: AutomationSchemaQueries

    companion object {
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = AutomationDatabase::class.Schema()

        operator fun invoke(driver: SqlDriver): AutomationDatabase = AutomationDatabase::class.invoke(driver)
    }
}
