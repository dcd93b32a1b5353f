package app.net

/**
 * A request to the dispatch server failed (no connection, no answer or an error reply).
 */
class NetException(message: String?, cause: Throwable? = null) : Exception(message, cause)
