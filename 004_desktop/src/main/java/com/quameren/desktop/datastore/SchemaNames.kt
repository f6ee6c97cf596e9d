package com.quameren.desktop.datastore

/** The names the Project DB screen's list rows use for a table and its schema. */
typealias TableInfo = DatastoreTableInfo

typealias SchemaInfo = DatastoreTableSchema
