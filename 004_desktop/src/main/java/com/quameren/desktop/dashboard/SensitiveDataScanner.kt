/*
 * Counts possible email addresses, phone numbers and tokens in text, then turns the totals into
 * messages naming the scanned source. Counts add up over every scan call on one instance and are
 * never reset, so buildFindings reports the running sum. HTML is reduced to its visible text
 * first.
 */
package com.quameren.desktop.dashboard

import org.jsoup.Jsoup

internal class SensitiveDataScanner(private val source: String) {
    private var emailCount = 0
    private var phoneCount = 0
    private var tokenCount = 0

    fun scanHtml(html: String) {
        scanText(Jsoup.parse(html).text())
    }

    fun scanText(text: String) {
        emailCount += EMAIL_PATTERN.findAll(text).count()
        phoneCount += PHONE_PATTERN.findAll(text).count()
        tokenCount += TOKEN_PATTERN.findAll(text).count()
    }

    /**
     * Same as scanText, but leaves phoneCount unchanged.
     */
    fun scanTextExcludingPhones(text: String) {
        emailCount += EMAIL_PATTERN.findAll(text).count()
        tokenCount += TOKEN_PATTERN.findAll(text).count()
    }

    fun buildFindings(): List<String> = buildList {
        if (emailCount > 0) add("Possible email addresses appear in $source ($emailCount). Confirm they are approved for sharing.")
        if (phoneCount > 0) add("Possible phone numbers appear in $source ($phoneCount). Confirm they are approved for sharing.")
        if (tokenCount > 0) add("Possible tokens or high-entropy strings appear in $source ($tokenCount). Confirm nothing secret is included.")
    }

    private companion object {
        val EMAIL_PATTERN = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
        /**
         * A match needs at least ten characters that start and end with a digit, so "+1 555 123
         * 4567" counts but "555-1234" does not.
         */
        val PHONE_PATTERN = Regex("(?<![\\w-])\\+?\\d[\\d ()-]{8,}\\d(?![\\w-])")
        val TOKEN_PATTERN = Regex("(?i)bearer\\s+[A-Za-z0-9._-]{16,}|(?<![A-Za-z0-9])[A-Za-z0-9_-]{48,}(?![A-Za-z0-9])")
    }
}
