package logging

/**
 * Put in LogAppender's queue by close; the writer thread stops when it takes it.
 */
class StopSignal : QueueItem()
