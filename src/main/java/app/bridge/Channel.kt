/*
 * Data types for a channel entry. PathCounter keeps one mutable count per PathType value, each
 * starting at 0.
 */
package app.bridge

data class Channel(
    val mediaSource: String,
    val pathType: PathType,
    val id: Int,
    val url: String,
    val checkMethod: Protocol,
    val responseTime: Long = 0,
    val pathV: Int = 0
)

data class PathCounter(var cfId: Int = 0, var ipId: Int = 0, var fanId: Int = 0)

enum class PathType { CF, IP, FAN }

enum class Protocol { HTTPS }
