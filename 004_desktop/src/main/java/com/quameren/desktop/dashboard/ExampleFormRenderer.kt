package com.quameren.desktop.dashboard

import kotlinx.html.ButtonType
import kotlinx.html.FORM
import kotlinx.html.button

/** Adds a single submit button to a form. */
internal object ExampleFormRenderer : (FORM) -> Unit {
    override fun invoke(form: FORM) {
        // Submit type means clicking submits the enclosing form.
        with(form) { button(type = ButtonType.submit, classes = "action") { +"Example action" } }
    }
}
