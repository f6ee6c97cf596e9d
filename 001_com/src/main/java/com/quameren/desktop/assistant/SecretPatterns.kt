package com.quameren.desktop.assistant

/**
 * Literal shapes of well-known credentials, matched wherever they appear in text: provider API
 * keys, access tokens and private-key headers.
 */
object SecretPatterns {
    val tokenPattern: Regex = Regex(
        "\\bsk-(?:ant-|proj-)?[A-Za-z0-9_-]{16,}" +
            "|\\bgh[pousr]_[A-Za-z0-9]{30,}" +
            "|\\bgithub_pat_[A-Za-z0-9_]{30,}" +
            "|\\bxox[abprs]-[A-Za-z0-9-]{10,}" +
            "|\\bAKIA[0-9A-Z]{16}\\b" +
            "|\\bAIza[0-9A-Za-z_-]{35}" +
            "|-----BEGIN (?:RSA |EC |OPENSSH |DSA )?PRIVATE KEY-----",
    )
}
