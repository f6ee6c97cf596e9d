/*
 * Lets callers write AutomationDatabase::class.Schema() or AutomationDatabase::class(driver) to
 * get the schema object or a new database instance.
 */
package com.quameren.desktop.automation.generated

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.quameren.desktop.automation.AutomationDatabase
import kotlin.reflect.KClass

public fun KClass<AutomationDatabase>.Schema(): SqlSchema<QueryResult.Value<Unit>> =
        AutomationDatabaseImpl.Schema

public operator fun KClass<AutomationDatabase>.invoke(driver: SqlDriver): AutomationDatabase =
        AutomationDatabaseImpl(driver)
