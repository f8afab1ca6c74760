package app.net

import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

/**
 * Decompresses zlib-wrapped data, because Inflater() defaults to expecting the zlib header, and
 * returns an empty array on any exception.
 */
object InflateUtils {

    fun inflate(inputByte: ByteArray): ByteArray {
        return try {
            ByteArrayOutputStream().use { outputStream ->
                val inflater = Inflater()
                try {
                    inflater.setInput(inputByte)
                    val buffer = ByteArray(1024)
                    // Stops at end of stream or when inflate yields 0 bytes, such as on truncated
                    // input or a needed dictionary, returning whatever was produced so far.
                    while (!inflater.finished()) {
                        val count = inflater.inflate(buffer)
                        if (count == 0) {
                            break
                        }
                        outputStream.write(buffer, 0, count)
                    }
                } finally {
                    // end() frees the inflater's native memory even if inflation throws.
                    inflater.end()
                }
                outputStream.toByteArray()
            }
        } catch (e: Exception) {
            Logger.e(e.message ?: "未知错误", e)
            // An empty result means either failure or empty output; callers cannot tell which.
            byteArrayOf()
        }
    }
}
