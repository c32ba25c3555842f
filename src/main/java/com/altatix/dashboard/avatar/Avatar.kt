package com.altatix.dashboard.avatar

/** Avatar image bytes with the media type to serve them as. */
public class Avatar(
    /** Raw image bytes. */
    public val bytes: ByteArray,
    /** Media type of [bytes]. */
    public val contentType: String,
) {
    public companion object {
        /** The media type the leading magic bytes name, or null when they name no known image type. */
        public fun typeOf(bytes: ByteArray): String? = when {
            bytes.starts(0x89, 'P'.code, 'N'.code, 'G'.code) -> "image/png"
            bytes.starts(0xFF, 0xD8, 0xFF) -> "image/jpeg"
            bytes.starts('G'.code, 'I'.code, 'F'.code, '8'.code) -> "image/gif"
            // The size check guards the four-byte read at offset 8, which throws on shorter
            // arrays.
            bytes.size >= 12 &&
                bytes.starts('R'.code, 'I'.code, 'F'.code, 'F'.code) &&
                String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
            else -> null
        }

        /**
         * Short arrays give false rather than an exception; toByte makes 0xFF match the signed
         * byte -1.
         */
        private fun ByteArray.starts(vararg head: Int): Boolean = size >= head.size && head.indices.all { this[it] == head[it].toByte() }
    }
}
