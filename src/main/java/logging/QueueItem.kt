/*
 * Base type for items in LogAppender's queue: logged events and the stop signal.
 */
package logging

sealed class QueueItem
