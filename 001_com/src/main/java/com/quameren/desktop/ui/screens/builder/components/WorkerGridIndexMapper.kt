/*
 * Maps an index to transform applied to the item at that index; indices outside the list throw.
 */
package com.quameren.desktop.ui.screens.builder.components

class WorkerGridIndexMapper(
  private val transform: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = transform(items[index])
}
