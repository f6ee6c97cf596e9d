/*
 * A file-private object marked Serializable, with no state or members.
 */
package com.quameren.desktop.ui.screens.builder.components

import java.io.Serializable

private object SerializableSingleton : Serializable
