/*
 * Carries a transaction name in a coroutine context; it is looked up through its companion Key.
 */
package com.quameren.desktop.datastore

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class TransactionNameElement(val name: String) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<TransactionNameElement>
}
