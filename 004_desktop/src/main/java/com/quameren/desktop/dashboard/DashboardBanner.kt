package com.quameren.desktop.dashboard

import org.jsoup.Jsoup

/** Puts a banner with the message (cut to 500 chars) at the top of the page and checks the new markup. */
fun addBanner(output: DashboardRenderOutput, message: String, warn: Boolean = true): DashboardRenderOutput {
    val document = Jsoup.parse(output.html)
    // text() escapes the message, so any markup in it shows as plain text.
    document.body().prependElement("aside").addClass("banner").addClass(if (warn) "warn" else "ok").text(message.take(500))
    document.outputSettings().prettyPrint(true)
    val str = document.outerHtml()
    // The new HTML is checked again; the last flag is true only when the input had no validation.
    return output.copy(
        html = str,
        validation = DashboardMarkupChecker.checkMarkup(
            str,
            DashboardAvailability.Available(emptyList()),
            output.validation == null,
        )
    )
}
