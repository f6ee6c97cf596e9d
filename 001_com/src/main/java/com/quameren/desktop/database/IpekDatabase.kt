/*
 * Declares the SQLDelight database entry point, a Transacter exposing schema queries, whose
 * companion reaches the generated schema and implementation through extensions on its KClass.
 */
package com.quameren.desktop.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.quameren.desktop.database.composeApp.newInstance
import com.quameren.desktop.database.composeApp.schema

interface IpekDatabase : Transacter {
    val schemaQueries: SchemaQueries

    companion object {
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = IpekDatabase::class.schema

        /**
         * Allows IpekDatabase(driver) construction by delegating to newInstance.
         */
        operator fun invoke(driver: SqlDriver): IpekDatabase = IpekDatabase::class.newInstance(driver)
    }
}
