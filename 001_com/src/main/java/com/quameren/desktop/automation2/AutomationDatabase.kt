/*
 * Declares the typed database entry point: a Transacter exposing generated queries, plus companion
 * helpers that build the schema and open an instance from a driver.
 */
package com.quameren.desktop.automation2

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.quameren.desktop.automation2.generated.createDatabase
import com.quameren.desktop.automation2.generated.createSchema

interface AutomationDatabase : Transacter {
    val queries: AutomationSchemaQueries

    companion object {
        /**
         * The getter calls createSchema on every read; nothing is cached.
         */
        val schema: SqlSchema<QueryResult.Value<Unit>>
            get() = createSchema(AutomationDatabase::class)

        fun create(driver: SqlDriver): AutomationDatabase = createDatabase(AutomationDatabase::class, driver)
    }
}
