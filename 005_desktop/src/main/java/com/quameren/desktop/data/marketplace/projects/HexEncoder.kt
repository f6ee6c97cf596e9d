package com.quameren.desktop.data.marketplace.projects

/** Lower-case hexadecimal text of bytes, two digits per byte. */
object HexEncoder {
    fun encode(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
