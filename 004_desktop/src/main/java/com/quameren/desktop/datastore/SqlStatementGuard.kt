/*
 * Turns SQL text into SqlAnalysis records and decides whether each caller may run them. Text goes
 * through SqlTokenizer and is cut into statements at semicolon tokens. buildStatement then reads
 * each token run: it finds the statement keyword past any EXPLAIN or WITH prefix, classifies it,
 * and records write targets, schema names, WHERE presence, reserved names, destructive traits,
 * cascading foreign-key actions, a normalized shape with its SHA-256 fingerprint, and parameter
 * counts. The public parse functions check those fields in a fixed order and call fail on the
 * first rule broken. The object keeps no mutable state; its only fields are two constant sets.
 */
package com.quameren.desktop.datastore

import java.security.MessageDigest

/**
 * SqlStatementGuard — classifies Project DB SQL and decides which statements
 * each entry point accepts.
 *
 * - query() and forEachRow(): one SELECT or EXPLAIN SELECT.
 * - execute(): one INSERT, UPDATE, DELETE or REPLACE.
 * - Migrations: schema changes and data statements. Destructive statements
 *   need allowDestructive, and foreign keys may not declare cascading actions.
 * - Multi-statement SQL is rejected wherever a single statement is expected.
 * - Names beginning `_ipek_` or `sqlite_` are reserved and rejected.
 */
object SqlStatementGuard {

    // ----- Public surface -----

    /** query() and forEachRow(): SELECT and EXPLAIN only. */
    fun parseForQuery(sql: String, allowReserved: Boolean = false): SqlAnalysis {
        // parseSingle handles empty and multi-statement input before the kind check, so two
        // SELECTs in one string fail as MULTIPLE_STATEMENTS rather than SQL_NOT_ALLOWED.
        val analysis = parseSingle(sql)
        // An EXPLAIN of a non-SELECT keeps its own kind in classifyKind, so "EXPLAIN DELETE FROM
        // t" is refused here as DELETE.
        if (analysis.kind !in setOf(SqlStatementKind.SELECT, SqlStatementKind.EXPLAIN)) {
            fail(
                ErrorCode.SQL_NOT_ALLOWED,
                "Only SELECT statements can be used to read Project DB (received " +
                    describeStatement(analysis) + ").",
                listOf("Use execute() or a worker migration for statements that change data.")
            )
        }
        // The reserved-name check comes after the kind check, so allowReserved = true lets a
        // caller read reserved-prefix tables, but still only through SELECT or EXPLAIN.
        rejectReservedNames(analysis, allowReserved)
        return analysis
    }

    /** execute(): one INSERT, UPDATE, DELETE, or REPLACE. */
    fun parseForExecute(sql: String): SqlAnalysis {
        val analysis = parseSingle(sql)
        // Whether a kind counts as data modifying is decided by SqlStatementKind itself; this
        // function only picks the message and hint.
        if (!analysis.kind.isDataModifying) {
            // The first matching branch wins. An EXPLAIN SELECT has kind EXPLAIN rather than
            // SELECT and is not in unavailableKinds, so it falls through to the generic hint.
            val hint = when {
                analysis.kind.isSchemaChange ->
                    "Schema changes belong in a worker migration (see ProjectDatastore.migrate)."
                analysis.kind == SqlStatementKind.SELECT ->
                    "Use query() or forEachRow() to read rows."
                analysis.kind in unavailableKinds ->
                    "This statement class is not available to Project DB callers."
                else -> "Supported statements are INSERT, UPDATE, DELETE, and REPLACE."
            }
            fail(
                ErrorCode.SQL_NOT_ALLOWED,
                "execute() accepts one INSERT, UPDATE, DELETE, or REPLACE statement (received " +
                    describeStatement(analysis) + ").",
                listOf(hint)
            )
        }
        // Unlike parseForQuery there is no override here: a write that mentions any
        // reserved-prefix name is always refused.
        rejectReservedNames(analysis, allowReserved = false)
        return analysis
    }

    /**
     * Migrations: an ordered list of schema-change and data statements.
     * Destructive statements are only accepted when allowDestructive is set.
     */
    fun parseMigration(sql: String, allowDestructive: Boolean): List<SqlAnalysis> {
        // Unlike parseSingle, any number of statements is accepted; the list keeps source order,
        // and each entry's statementCount equals the list size.
        val statements = parseStatements(sql)
        if (statements.isEmpty()) {
            fail(ErrorCode.MIGRATION_INVALID, "Migration contains no executable statement.")
        }
        // Each statement goes through four checks in this order: allowed kind, reserved names,
        // cascading foreign-key actions, then the destructive flag.
        for (analysis in statements) {
            if (!analysis.kind.isSchemaChange && !analysis.kind.isDataModifying) {
                fail(
                    ErrorCode.SQL_NOT_ALLOWED,
                    "Migrations may only use CREATE TABLE, CREATE INDEX, supported ALTER TABLE, " +
                        "DROP TABLE/INDEX, and bounded data statements (received " +
                        describeStatement(analysis) + ").",
                    listOf(
                        "Triggers, views, virtual tables, ATTACH, PRAGMA, VACUUM, and transaction " +
                            "control are not available to worker migrations."
                    )
                )
            }
            rejectReservedNames(analysis, allowReserved = false)
            // cascadeActions runs for every statement, but only migrations act on its result; a
            // CREATE TABLE containing "ON DELETE CASCADE" is refused here whatever
            // allowDestructive says.
            if (analysis.forbiddenForeignKeyActions.isNotEmpty()) {
                fail(
                    ErrorCode.SQL_NOT_ALLOWED,
                    "Foreign keys in Project DB may not declare " +
                        analysis.forbiddenForeignKeyActions.joinToString() +
                        " actions.",
                    listOf(
                        "Use the default NO ACTION/RESTRICT behavior and delete dependent rows " +
                            "explicitly. Cascading actions can modify a second table without " +
                            "an update-hook callback, which would break Ipek's exact table " +
                            "provenance."
                    )
                )
            }
            // destructiveReasons comes from classifyRisks. For example, "DELETE FROM t" with no
            // top-level WHERE yields FULL_TABLE_DELETE and needs the flag, while "DELETE FROM t
            // WHERE id = ?" passes without it.
            if (analysis.hasDestructiveReasons && !allowDestructive) {
                fail(
                    ErrorCode.SQL_NOT_ALLOWED,
                    "Migration is destructive (" +
                        analysis.destructiveReasons.joinToString { it.description } +
                        ") but did not set allowDestructive = true.",
                    listOf(
                        "Set allowDestructive = true on the DatastoreMigration if the data loss is " +
                            "intended. Ipek takes a verified recovery snapshot before applying it."
                    )
                )
            }
        }
        return statements
    }

    // ----- Parsing internals -----

    /** Exactly one statement; its statement count is reported as 1. Multiple
     *  statements get a message of their own rather than the generic one. */
    fun parseSingle(sql: String): SqlAnalysis {
        // Empty input and input made only of semicolons both give an empty list here, because
        // splitOnSemicolons drops empty segments.
        val statements = parseStatements(sql)
        if (statements.isEmpty()) {
            fail(ErrorCode.SQL_NOT_ALLOWED, "No SQL statement was supplied.")
        }
        if (statements.size > 1) {
            fail(
                ErrorCode.MULTIPLE_STATEMENTS,
                "Exactly one statement is allowed here; ${statements.size} were supplied.",
                listOf("Send one statement per call, or group related statements in a transaction or a worker migration.")
            )
        }
        return statements.single().copy(statementCount = 1)
    }

    /**
     * Split the token stream into statements on `;` tokens and build one
     * SqlAnalysis per statement. Empty segments (trailing `;`, `;;`) are
     * dropped rather than producing an empty analysis. SQL that cannot be
     * tokenised is rejected.
     */
    fun parseStatements(sql: String): List<SqlAnalysis> {
        // A tokenizer failure is reported with its own reason under SQL_NOT_ALLOWED before any
        // splitting, so unreadable SQL never reaches classification.
        val tokens = when (val result = SqlTokenizer.tokenize(sql)) {
            is TokenizeResult.TokenizeFailure ->
                fail(ErrorCode.SQL_NOT_ALLOWED, "SQL could not be read: ${result.reason}")
            is TokenizeResult.TokenizeSuccess -> result.tokens
        }
        // Splitting works on tokens rather than raw text, so only tokens the tokenizer typed
        // SEMICOLON end a statement.
        val statementTokenSets = splitOnSemicolons(tokens)
        // Every analysis gets the same statementCount, the number of non-empty segments; "SELECT
        // 1; SELECT 2;" gives two analyses, each with count 2.
        return statementTokenSets.map { statementTokens ->
            buildStatement(statementTokens, statementCount = statementTokenSets.size)
        }
    }

    /**
     * Drops the semicolon tokens and keeps the non-empty runs between them. For the tokens SELECT,
     * 1, ;, ;, SELECT, 2 the result is [[SELECT, 1], [SELECT, 2]].
     */
    private fun splitOnSemicolons(tokens: List<SqlToken>): List<List<SqlToken>> {
        val statements = mutableListOf<List<SqlToken>>()
        var current = mutableListOf<SqlToken>()
        for (token in tokens) {
            if (token.kind == SqlTokenType.SEMICOLON) {
                // A fresh list is started instead of clearing current, because current is now
                // stored in statements and clearing it would empty the stored segment too.
                if (current.isNotEmpty()) { statements += current; current = mutableListOf() }
                continue
            }
            current += token
        }
        // Tokens after the last semicolon, or all tokens when there is none, form the final
        // statement.
        if (current.isNotEmpty()) statements += current
        return statements
    }

    /**
     * Classify one statement's tokens. This is deliberately NOT a full SQL
     * parser — it answers "what shape is this, does it have a WHERE, which
     * table does it touch" well enough to make allow/deny decisions.
     */
    private fun buildStatement(tokens: List<SqlToken>, statementCount: Int): SqlAnalysis {
        // rootKeyword is the very first token, such as EXPLAIN or WITH, while bodyKeyword is the
        // statement keyword found past those prefixes; describeStatement shows rootKeyword for
        // unknown kinds.
        val rootKeyword = tokens.firstOrNull()?.upperText
        val bodyIndex = findBodyIndex(tokens)
        val bodyKeyword = bodyIndex?.let { tokens.getOrNull(it)?.upperText }
        val kind = classifyKind(tokens, bodyIndex)

        // Only data-modifying kinds with a located body get a direct write target; every other
        // statement records null.
        val directWriteTarget = if (kind.isDataModifying && bodyIndex != null) {
            findWriteTarget(tokens, bodyIndex, kind)
        } else {
            null
        }
        // The WHERE search starts at the body keyword, so a WHERE inside a leading WITH clause
        // does not count.
        val hasWhere = bodyIndex != null && hasWhereClause(tokens, bodyIndex)
        // extractTableNames returns null both for kinds it does not handle and for DDL it cannot
        // read; either way both names become null.
        val (objectName, directWriteTable) = if (bodyIndex != null) {
            extractTableNames(tokens, bodyIndex, kind) ?: (null to null)
        } else {
            null to null
        }

        // The fingerprint hashes the normalized shape, so "SELECT * FROM t WHERE id = 1" and
        // "select * from t where id = 2" share one fingerprint.
        return SqlAnalysis(
            statementCount = statementCount,
            rootKeyword = rootKeyword,
            firstKeyword = bodyKeyword,
            kind = kind,
            directTarget = directWriteTarget,
            schemaObjectName = objectName,
            schemaTableName = directWriteTable,
            hasTopLevelWhere = hasWhere,
            reservedObjectNames = collectTableNames(tokens),
            destructiveReasons = classifyRisks(tokens, bodyIndex, kind, hasWhere),
            forbiddenForeignKeyActions = cascadeActions(tokens),
            canonicalShape = normalizeSql(tokens),
            fingerprint = sha256Hex(normalizeSql(tokens)),
            positionalParameterCount = tokens.count {
                // Only a PARAMETER token whose text is exactly "?" counts as positional; a
                // PARAMETER with any other text, such as ?1 or :id, sets usesNamedParameters
                // instead.
                it.kind == SqlTokenType.PARAMETER && it.text == "?"
            },
            usesNamedParameters = tokens.any {
                it.kind == SqlTokenType.PARAMETER && it.text != "?"
            }
        )
    }

    /** Index of the statement keyword, after an optional EXPLAIN [QUERY PLAN]
     *  and an optional WITH clause; null if it cannot be found. */
    private fun findBodyIndex(tokens: List<SqlToken>): Int? {
        // With no tokens there is no body, and classifyKind then reports UNKNOWN.
        if (tokens.isEmpty()) return null
        var index = 0
        if (tokens[index].matchesWord("EXPLAIN")) {
            index++
            // "EXPLAIN" or "EXPLAIN QUERY PLAN" — either way, skip
            // the optional QUERY PLAN words if present.
            if (tokens.getOrNull(index)?.matchesWord("QUERY") == true) {
                // QUERY is skipped only together with PLAN. "EXPLAIN QUERY x" leaves index on
                // QUERY, which classifyKind maps to UNKNOWN.
                if (tokens.getOrNull(index + 1)?.matchesWord("PLAN") == true) {
                    index += 2
                }
            }
            // A bare EXPLAIN has nothing after it and gets no body index.
            if (index >= tokens.size) return null
        }
        // Without a WITH prefix, the body is whatever token sits at index, whether or not it is a
        // known keyword.
        if (!tokens[index].matchesWord("WITH")) return index
        index++
        if (tokens.getOrNull(index)?.matchesWord("RECURSIVE") == true) index++
        // Skip "<name> AS (...)" blocks without committing to a
        // full grammar — we only need to find what follows.
        while (true) {
            // Worked example: for WITH t(a) AS (SELECT 1) SELECT a FROM t, the tokens are WITH 0,
            // t 1, ( 2, a 3, ) 4, AS 5, ( 6 through ) 9, then SELECT 10. The column list moves
            // index from 2 to 5, the CTE body moves it from 6 to 10, no comma follows, and 10 is
            // returned.
            val cteName = tokens.getOrNull(index)
            // Running out of tokens, or finding something that cannot be a CTE name, gives null,
            // so a malformed WITH clause classifies as UNKNOWN.
            if (cteName == null || !cteName.isWordOrQuotedIdentifier) return null
            index++
            if (tokens.getOrNull(index)?.text == "(") {
                // This skips an optional column list after the CTE name; unbalanced parentheses
                // give null.
                index = matchingParenEnd(tokens, index) ?: return null
            }
            if (tokens.getOrNull(index)?.matchesWord("AS") != true) return null
            index++
            if (tokens.getOrNull(index)?.matchesWord("NOT") == true) index++
            if (tokens.getOrNull(index)?.matchesWord("MATERIALIZED") == true) index++
            if (tokens.getOrNull(index)?.text != "(") return null
            // The CTE body must be parenthesised, and a missing closing parenthesis ends the
            // search with null.
            index = matchingParenEnd(tokens, index) ?: return null
            // A comma means another CTE follows, so the loop reads its name next.
            if (tokens.getOrNull(index)?.text == ",") { index++; continue }
            break
        }
        // A WITH clause that ends the token list has no body.
        return if (index < tokens.size) index else null
    }

    /** Index one past the `)` matching `tokens[start]`, which must be `(`. */
    private fun matchingParenEnd(tokens: List<SqlToken>, start: Int): Int? {
        // Counts nesting from the opening parenthesis. For the tokens ( a ( b ) c ) starting at 0,
        // depth goes 1, 2, 1, 0, and 7 is returned, one past the final `)`.
        var depth = 0
        for (i in start until tokens.size) {
            when (tokens[i].text) {
                "(" -> depth++
                ")" -> {
                    depth--
                    if (depth == 0) return i + 1
                }
            }
        }
        // No balancing `)` was found before the end of the tokens.
        return null
    }

    private fun classifyKind(tokens: List<SqlToken>, bodyIndex: Int?): SqlStatementKind {
        // A null body index, or one past the end of the tokens, yields UNKNOWN.
        if (bodyIndex == null) return SqlStatementKind.UNKNOWN
        val body = tokens.getOrNull(bodyIndex) ?: return SqlStatementKind.UNKNOWN
        // EXPLAIN is detected on the first token, not at the body index, so "EXPLAIN WITH ...
        // SELECT" still becomes EXPLAIN.
        val isExplain = tokens.firstOrNull()?.matchesWord("EXPLAIN") == true
        // A bare VALUES statement is treated as SELECT, so "VALUES (1), (2)" passes parseForQuery.
        val base = when (body.upperText) {
            "SELECT" -> SqlStatementKind.SELECT
            "VALUES" -> SqlStatementKind.SELECT
            "INSERT" -> SqlStatementKind.INSERT
            "REPLACE" -> SqlStatementKind.REPLACE
            "UPDATE" -> SqlStatementKind.UPDATE
            "DELETE" -> SqlStatementKind.DELETE
            "PRAGMA" -> SqlStatementKind.PRAGMA
            "ATTACH" -> SqlStatementKind.ATTACH
            "DETACH" -> SqlStatementKind.DETACH
            "VACUUM" -> SqlStatementKind.VACUUM
            "BEGIN", "COMMIT", "END", "ROLLBACK" -> SqlStatementKind.TRANSACTION_CONTROL
            "SAVEPOINT", "RELEASE" -> SqlStatementKind.SAVEPOINT
            "REINDEX" -> SqlStatementKind.REINDEX
            "ANALYZE" -> SqlStatementKind.ANALYZE
            "CREATE" -> classifyCreate(tokens, bodyIndex)
            "ALTER" -> if (tokenAfter(tokens, bodyIndex, 1) == "TABLE") SqlStatementKind.ALTER_TABLE
            else SqlStatementKind.UNKNOWN
            "DROP" -> classifyDrop(tokens, bodyIndex)
            else -> SqlStatementKind.UNKNOWN
        }
        // Only an explained SELECT is reported as EXPLAIN; EXPLAIN of any
        // other statement keeps that statement's own classification.
        return if (isExplain && base == SqlStatementKind.SELECT) SqlStatementKind.EXPLAIN else base
    }

    private fun classifyCreate(tokens: List<SqlToken>, bodyIndex: Int): SqlStatementKind {
        // TEMP, TEMPORARY and UNIQUE are skipped in any number and order, and the next word picks
        // the kind. CREATE UNIQUE INDEX gives CREATE_INDEX and CREATE TEMP VIEW gives CREATE_VIEW,
        // while any other word, such as IF, gives UNKNOWN.
        var index = bodyIndex + 1
        while (index < tokens.size) {
            when (tokens[index].upperText) {
                "TEMP", "TEMPORARY", "UNIQUE" -> index++
                "TABLE" -> return SqlStatementKind.CREATE_TABLE
                "INDEX" -> return SqlStatementKind.CREATE_INDEX
                "VIEW" -> return SqlStatementKind.CREATE_VIEW
                "TRIGGER" -> return SqlStatementKind.CREATE_TRIGGER
                "VIRTUAL" -> return SqlStatementKind.CREATE_VIRTUAL_TABLE
                else -> return SqlStatementKind.UNKNOWN
            }
        }
        // Running out of tokens after the qualifiers also gives UNKNOWN.
        return SqlStatementKind.UNKNOWN
    }

    /**
     * Only the word right after DROP decides the kind; anything not listed is UNKNOWN.
     */
    private fun classifyDrop(tokens: List<SqlToken>, bodyIndex: Int): SqlStatementKind =
        when (tokens.getOrNull(bodyIndex + 1)?.upperText) {
            "TABLE" -> SqlStatementKind.DROP_TABLE
            "INDEX" -> SqlStatementKind.DROP_INDEX
            "VIEW" -> SqlStatementKind.DROP_VIEW
            "TRIGGER" -> SqlStatementKind.DROP_TRIGGER
            else -> SqlStatementKind.UNKNOWN
        }

    /**
     * Returns the upper-cased text of the token offset places past the body keyword, or null past
     * the end; classifyKind uses offset 1 to tell ALTER TABLE from other ALTER forms.
     */
    private fun tokenAfter(tokens: List<SqlToken>, bodyIndex: Int, offset: Int): String? =
        tokens.getOrNull(bodyIndex + offset)?.upperText

    private fun findWriteTarget(tokens: List<SqlToken>, bodyIndex: Int, kind: SqlStatementKind): String? {
        var index = bodyIndex + 1
        when (kind) {
            SqlStatementKind.INSERT, SqlStatementKind.REPLACE -> {
                // INSERT OR REPLACE INTO <table> / REPLACE INTO <table>
                if (tokens.getOrNull(index)?.matchesWord("OR") == true) index += 2
                // An OR clause is skipped as two tokens, OR and its conflict word. INSERT OR
                // REPLACE INTO main.t (...) therefore reaches INTO and reads t, and a statement
                // without INTO gets no target.
                if (tokens.getOrNull(index)?.matchesWord("INTO") != true) return null
                index++
            }
            SqlStatementKind.UPDATE -> {
                // UPDATE has no INTO, so after an optional OR pair the table comes straight away;
                // UPDATE OR IGNORE t SET ... gives t.
                if (tokens.getOrNull(index)?.matchesWord("OR") == true) index += 2
            }
            SqlStatementKind.DELETE -> {
                // A DELETE not followed directly by FROM gets no target.
                if (tokens.getOrNull(index)?.matchesWord("FROM") != true) return null
                index++
            }
            else -> return null
        }
        // readIdentifier drops any schema qualifier, so targets are bare table names.
        return readIdentifier(tokens, index)
    }

    /** Returns (DDL object name token, direct-write table token). */
    private fun extractTableNames(
        tokens: List<SqlToken>,
        bodyIndex: Int,
        kind: SqlStatementKind
    ): Pair<String?, String?>? {
        var index = bodyIndex + 1
        // The first name is the DDL object and the second the table it writes. CREATE, ALTER and
        // DROP TABLE give the same name twice, CREATE INDEX gives the index and its table, and
        // DROP INDEX gives only the index.
        return when (kind) {
            SqlStatementKind.CREATE_TABLE -> {
                // The qualifiers are skipped before requiring TABLE; anything else in that
                // position, such as VIRTUAL, makes the result null.
                while (tokens.getOrNull(index)?.upperText in setOf("UNIQUE", "TEMP", "TEMPORARY")) index++
                if (tokens.getOrNull(index)?.matchesWord("TABLE") != true) return null
                index++
                index = skipIfNotExists(tokens, index)
                // For example, CREATE TABLE IF NOT EXISTS main.items (...) yields ("items",
                // "items").
                val name = readIdentifier(tokens, index)
                name to name
            }
            SqlStatementKind.CREATE_INDEX -> {
                while (tokens.getOrNull(index)?.upperText in setOf("UNIQUE", "TEMP", "TEMPORARY")) index++
                if (tokens.getOrNull(index)?.matchesWord("INDEX") != true) return null
                index++
                index = skipIfNotExists(tokens, index)
                val indexName = readIdentifier(tokens, index)
                // Worked example: CREATE UNIQUE INDEX IF NOT EXISTS ix ON main.t(a) skips to ix
                // and reads it. skipQualifiedName then lands on ON, and the table read after it
                // gives ("ix", "t").
                index = skipQualifiedName(tokens, index)
                // If ON is not where expected, only the index name is known.
                if (tokens.getOrNull(index)?.matchesWord("ON") != true) return indexName to null
                index++
                indexName to readIdentifier(tokens, index)
            }
            SqlStatementKind.ALTER_TABLE -> {
                // Here index sits on TABLE, directly after ALTER, so the name is read one token
                // further on.
                if (tokens.getOrNull(index)?.matchesWord("TABLE") != true) return null
                val name = readIdentifier(tokens, index + 1)
                name to name
            }
            SqlStatementKind.DROP_TABLE -> {
                // This steps over TABLE, which classifyDrop has already confirmed.
                index++
                index = skipIfNotExists(tokens, index)
                val name = readIdentifier(tokens, index)
                name to name
            }
            SqlStatementKind.DROP_INDEX -> {
                index++
                index = skipIfNotExists(tokens, index)
                // The pair's table side stays null because DROP INDEX names no table.
                readIdentifier(tokens, index) to null
            }
            else -> null
        }
    }

    /** Skip a possibly schema-qualified name (`name` or `schema.name`) and
     *  return the index just after it. Used by CREATE INDEX, where the index
     *  name can be qualified before `ON table` follows. */
    private fun skipQualifiedName(tokens: List<SqlToken>, index: Int): Int {
        // A missing or non-name token leaves index unchanged; "schema.name" spans three tokens and
        // a plain name spans one.
        if (!(tokens.getOrNull(index)?.isWordOrQuotedIdentifier ?: return index)) return index
        return if (tokens.getOrNull(index + 1)?.text == ".") index + 3 else index + 1
    }

    /** Read an identifier, collapsing `schema.name` to the object name. */
    private fun readIdentifier(tokens: List<SqlToken>, index: Int): String? {
        val first = tokens.getOrNull(index) ?: return null
        if (!first.isWordOrQuotedIdentifier) return null
        // A dot after the first name marks it as the schema, and the part after the dot is
        // returned, so main.items gives items. A dot not followed by a name gives null rather than
        // the schema.
        if (tokens.getOrNull(index + 1)?.text == ".") {
            val second = tokens.getOrNull(index + 2) ?: return null
            if (!second.isWordOrQuotedIdentifier) return null
            return second.identifier
        }
        return first.identifier
    }

    /**
     * IF is skipped only when it appears, then NOT and EXISTS are each skipped if present; without
     * IF the index comes back unchanged.
     */
    private fun skipIfNotExists(tokens: List<SqlToken>, index: Int): Int {
        var i = index
        if (tokens.getOrNull(i)?.matchesWord("IF") == true) {
            i++
            if (tokens.getOrNull(i)?.matchesWord("NOT") == true) i++
            if (tokens.getOrNull(i)?.matchesWord("EXISTS") == true) i++
        }
        return i
    }

    /**
     * Parentheses are tracked so a WHERE inside a subquery does not count. "UPDATE t SET a =
     * (SELECT b FROM u WHERE u.id = t.id)" has no top-level WHERE and is classed as a full-table
     * update.
     */
    private fun hasWhereClause(tokens: List<SqlToken>, startIndex: Int): Boolean {
        var depth = 0
        for (index in startIndex until tokens.size) {
            val token = tokens[index]
            when (token.text) {
                "(" -> depth++
                ")" -> depth--
            }
            if (depth == 0 && token.matchesWord("WHERE")) return true
        }
        return false
    }

    /** Distinct identifiers in the statement that carry a reserved prefix.
     *  Every word or quoted identifier token is considered, not only real
     *  table references. */
    private fun collectTableNames(tokens: List<SqlToken>): List<String> =
        tokens.asSequence()
            .filter { it.isWordOrQuotedIdentifier }
            .mapNotNull { it.identifier }
            .filter { isReservedName(it) }
            .distinct()
            .toList()

    /** Destructive traits of a statement, classified by statement kind and,
     *  for ALTER TABLE, by the keyword tokens of its body. */
    private fun classifyRisks(
        tokens: List<SqlToken>,
        bodyIndex: Int?,
        kind: SqlStatementKind,
        hasWhere: Boolean,
    ): List<DestructiveWriteKind> {
        // Reasons accumulate, so one ALTER TABLE can report both a drop and a rename.
        val reasons = mutableListOf<DestructiveWriteKind>()
        when (kind) {
            // Any top-level WHERE clears this flag, whatever its condition; "WHERE 1 = 1" still
            // counts as bounded.
            SqlStatementKind.UPDATE -> if (!hasWhere) reasons += DestructiveWriteKind.FULL_TABLE_UPDATE
            SqlStatementKind.DELETE -> if (!hasWhere) reasons += DestructiveWriteKind.FULL_TABLE_DELETE
            SqlStatementKind.DROP_TABLE -> reasons += DestructiveWriteKind.DROP_TABLE
            SqlStatementKind.ALTER_TABLE -> {
                // Walk the body tokens rather than substring-match the raw
                // SQL text (would misfire on a literal or identifier merely
                // containing the word).
                val bodyWords = tokens
                    .drop(bodyIndex ?: return reasons)
                    .mapNotNull { it.upperText }
                // bodyWords holds every word from the body keyword to the end. ALTER TABLE t DROP
                // COLUMN c gives ALTER_DROP_COLUMN, RENAME TO or RENAME COLUMN give ALTER_RENAME,
                // and ADD COLUMN gives neither.
                if ("DROP" in bodyWords) reasons += DestructiveWriteKind.ALTER_DROP_COLUMN
                if ("RENAME" in bodyWords) reasons += DestructiveWriteKind.ALTER_RENAME
            }
            // Every UNKNOWN statement carries UNCLASSIFIED_WRITE; INSERT, REPLACE, CREATE and the
            // other listed kinds carry no reason at all.
            SqlStatementKind.UNKNOWN -> reasons += DestructiveWriteKind.UNCLASSIFIED_WRITE
            else -> Unit
        }
        return reasons
    }

    /** ON DELETE/UPDATE CASCADE | SET NULL | SET DEFAULT actions found in the
     *  statement; migrations reject any of them. */
    private fun cascadeActions(tokens: List<SqlToken>): List<String> {
        // A linked set keeps each action once, in first-seen order, so two columns that both
        // declare ON DELETE CASCADE report it once.
        val actions = linkedSetOf<String>()
        for (i in tokens.indices) {
            // The match goes by position anywhere in the statement, not only after REFERENCES.
            // "... ON DELETE CASCADE ON UPDATE SET NULL" yields ["ON DELETE CASCADE", "ON UPDATE
            // SET NULL"].
            if (!tokens[i].matchesWord("ON")) continue
            val action = tokens.getOrNull(i + 1) ?: continue
            if (!(action.matchesWord("DELETE") || action.matchesWord("UPDATE"))) continue
            val effect = tokens.getOrNull(i + 2) ?: continue
            when {
                effect.matchesWord("CASCADE") -> actions += "ON ${action.upperText} CASCADE"
                // SET counts only when NULL or DEFAULT follows it; ON UPDATE SET followed by any
                // other word adds nothing.
                effect.matchesWord("SET") && tokens.getOrNull(i + 3)?.matchesWord("NULL") == true ->
                    actions += "ON ${action.upperText} SET NULL"
                effect.matchesWord("SET") && tokens.getOrNull(i + 3)?.matchesWord("DEFAULT") == true ->
                    actions += "ON ${action.upperText} SET DEFAULT"
            }
        }
        return actions.toList()
    }

    /** A literal-free shape string: keywords uppercased, literals and
     *  parameters replaced with `?`, other tokens as written, truncated
     *  after 4000 characters. */
    private fun normalizeSql(tokens: List<SqlToken>): String {
        val out = StringBuilder()
        for (token in tokens) {
            // Example: select * from items where id = 42 and name = :n becomes "SELECT * FROM
            // items WHERE id = ? AND name = ?".
            val piece = when (token.kind) {
                SqlTokenType.STRING_LITERAL, SqlTokenType.BLOB_LITERAL,
                SqlTokenType.NUMBER, SqlTokenType.PARAMETER -> "?"
                // Only words in sqlKeywords are upper-cased; table and column names keep their
                // case, so Items and items give different shapes and fingerprints.
                SqlTokenType.WORD -> if (token.text.uppercase() in sqlKeywords) token.text.uppercase() else token.text
                else -> token.text
            }
            // Tokens are joined by single spaces, whatever spacing the original text had.
            if (out.isNotEmpty()) out.append(' ')
            out.append(piece)
            // The length is checked after each append, so the result is at most 4000 characters
            // plus the marker. Statements whose shapes agree on their first 4000 characters get
            // the same fingerprint.
            if (out.length > 4_000) return out.substring(0, 4_000) + " …[truncated]"
        }
        return out.toString()
    }

    // ----- Shared helpers -----

    /** Lowercase hex SHA-256 of the UTF-8 bytes of [value]. */
    fun sha256Hex(value: String): String {
        // Each of the 32 digest bytes becomes two lowercase hex digits, so the result is always 64
        // characters long.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun rejectReservedNames(analysis: SqlAnalysis, allowReserved: Boolean) {
        // The names listed in the message are those gathered by collectTableNames, which may
        // include column names as well as tables.
        if (analysis.hasReservedObjectNames && !allowReserved) {
            fail(
                ErrorCode.RESERVED_OBJECT,
                "Names beginning '_ipek_' (Ipek) or 'sqlite_' (SQLite) are reserved (" +
                    analysis.reservedObjectNames.joinToString() + ").",
                listOf(
                    "Choose a different table or column name.",
                    "Ipek metadata is readable through the Project DB inspector and inspect_project_datastore."
                )
            )
        }
    }

    /** True for names beginning `_ipek_` or `sqlite_`, ignoring case. */
    fun isReservedName(name: String): Boolean =
        name.startsWith("_ipek_", ignoreCase = true) || name.startsWith("sqlite_", ignoreCase = true)

    private fun describeStatement(analysis: SqlAnalysis): String {
        // Known kinds print their enum name with spaces, so CREATE_TABLE reads "CREATE TABLE".
        // UNKNOWN prints "an unrecognised statement", followed by "starting with MERGE" when the
        // first token is MERGE.
        if (analysis.kind != SqlStatementKind.UNKNOWN) {
            return analysis.kind.name.replace('_', ' ')
        }
        return "an unrecognised statement" +
            (analysis.rootKeyword?.let { " starting with $it" } ?: "")
    }

    // ----- Supporting sets -----

    /** Statement classes that execute() reports as unavailable to Project DB callers. */
    private val unavailableKinds = setOf(
        SqlStatementKind.PRAGMA,
        SqlStatementKind.ATTACH,
        SqlStatementKind.DETACH,
        SqlStatementKind.VACUUM,
        SqlStatementKind.ANALYZE,
        SqlStatementKind.REINDEX,
        SqlStatementKind.TRANSACTION_CONTROL,
        SqlStatementKind.SAVEPOINT,
        SqlStatementKind.CREATE_TRIGGER,
        SqlStatementKind.CREATE_VIEW,
        SqlStatementKind.CREATE_VIRTUAL_TABLE,
        SqlStatementKind.DROP_TRIGGER,
        SqlStatementKind.DROP_VIEW,
    )

    /** Used only to decide which word-shaped tokens to uppercase in
     *  [normalizeSql]. */
    private val sqlKeywords: Set<String> = setOf(
        "ABORT", "ACTION", "ADD", "AFTER", "ALL", "ALTER", "ALWAYS", "ANALYZE",
        "AND", "AS", "ASC", "ATTACH", "AUTOINCREMENT", "BEFORE", "BEGIN",
        "BETWEEN", "BY", "CASCADE", "CASE", "CAST", "CHECK", "COLLATE", "COLUMN",
        "COMMIT", "CONFLICT", "CONSTRAINT", "CREATE", "CROSS", "CURRENT",
        "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "DATABASE",
        "DEFAULT", "DEFERRABLE", "DEFERRED", "DELETE", "DESC", "DETACH",
        "DISTINCT", "DO", "DROP", "EACH", "ELSE", "END", "ESCAPE", "EXCEPT",
        "EXCLUDE", "EXCLUSIVE", "EXISTS", "EXPLAIN", "FAIL", "FILTER", "FIRST",
        "FOLLOWING", "FOR", "FOREIGN", "FROM", "FULL", "GENERATED", "GLOB",
        "GROUP", "GROUPS", "HAVING", "IF", "IGNORE", "IMMEDIATE", "IN", "INDEX",
        "INDEXED", "INITIALLY", "INNER", "INSERT", "INSTEAD", "INTERSECT",
        "INTO", "IS", "ISNULL", "JOIN", "KEY", "LAST", "LEFT", "LIKE", "LIMIT",
        "MATCH", "MATERIALIZED", "NATURAL", "NO", "NOT", "NOTHING", "NOTNULL",
        "NULL", "NULLS", "OF", "OFFSET", "ON", "OR", "ORDER", "OTHERS", "OUTER",
        "OVER", "PARTITION", "PLAN", "PRAGMA", "PRECEDING", "PRIMARY", "QUERY",
        "RAISE", "RANGE", "RECURSIVE", "REFERENCES", "REGEXP", "REINDEX",
        "RELEASE", "RENAME", "REPLACE", "RESTRICT", "RETURNING", "RIGHT",
        "ROLLBACK", "ROW", "ROWS", "SAVEPOINT", "SELECT", "SET", "TABLE",
        "TEMP", "TEMPORARY", "THEN", "TIES", "TO", "TRANSACTION", "TRIGGER",
        "UNBOUNDED", "UNION", "UNIQUE", "UPDATE", "USING", "VACUUM", "VALUES",
        "VIEW", "VIRTUAL", "WHEN", "WHERE", "WINDOW", "WITH", "WITHOUT",
    )
}
