package com.altatix.codemap.insight

import java.security.MessageDigest

object Keys {
    /** The SHA-256 of [text]'s UTF-8 bytes, in hex. */
    fun sha(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
