/*
 * Token categories for SQL text, with SEMICOLON kept separate from other PUNCTUATION.
 */
package com.quameren.desktop.datastore;

public enum SqlTokenType {
    WORD,
    QUOTED_IDENTIFIER,
    STRING_LITERAL,
    BLOB_LITERAL,
    NUMBER,
    PARAMETER,
    PUNCTUATION,
    SEMICOLON
}
