/*
 * Carries a server message's caption, text and timing fields; only `progressTime` is mutable, and
 * it defaults to zero.
 */
package app.net

data class ServerMessage(
    val time: Int,
    val caption: String,
    val message: String,
    val noDelay: Boolean,
    var progressTime: Int = 0
)
