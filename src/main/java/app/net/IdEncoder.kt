package app.net

object IdEncoder {
    /**
     * Lowercase hex of the id's UTF-8 bytes, so it stays within [a-z0-9] and can be read back.
     */
    fun encode(id: String): String = id.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }
}
