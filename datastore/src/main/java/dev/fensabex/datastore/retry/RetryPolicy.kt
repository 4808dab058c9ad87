package dev.fensabex.datastore.retry

import kotlin.time.Duration

/** Whether a failed fetch is tried again: never, or after `delay`, at most `maxRetries` times. */
sealed class RetryPolicy {
    object DoNotRetry : RetryPolicy()
    data class FixedDelayPolicy(val delay: Duration, val maxRetries: Int) : RetryPolicy()
}
