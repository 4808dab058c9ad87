package dev.fensabex.datastore.fetchers

import dev.fensabex.datastore.Fetcher
import dev.fensabex.datastore.FetcherResult
import dev.fensabex.datastore.ratelimiter.RateLimitPolicy
import dev.fensabex.datastore.retry.RetryPolicy
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.delay
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** While a fetch of a key is in flight, further fetches of that key wait for it and get its result. */
fun <K, I> Fetcher<K, I>.joinInProgressCalls(): Fetcher<K, I> = object : Fetcher<K, I> {
    private val calls = HashMap<K, CompletableDeferred<FetcherResult<out I>>>()

    override suspend fun fetch(key: K): FetcherResult<out I> {
        val own = CompletableDeferred<FetcherResult<out I>>()
        val call = synchronized(calls) { calls.getOrPut(key) { own } }
        if (call === own) {
            own.completeWith(runCatching { this@joinInProgressCalls.fetch(key) })
            synchronized(calls) { calls.remove(key) }
        }
        return call.await()
    }
}

/** Per key, at most `limit` fetches pass in each window; a fetch over it returns [FetcherResult.Error]. */
fun <K, I> Fetcher<K, I>.limit(policy: RateLimitPolicy): Fetcher<K, I> = when (policy) {
    is RateLimitPolicy.FixedWindowPolicy -> object : Fetcher<K, I> {
        private val windows = HashMap<K, Pair<TimeMark, Int>>()

        override suspend fun fetch(key: K): FetcherResult<out I> {
            val count = synchronized(windows) {
                val (end, count) = windows[key]?.takeUnless { it.first.hasPassedNow() }
                    ?: (TimeSource.Monotonic.markNow() + policy.duration to 0)
                count.also { windows[key] = end to count + 1 }
            }
            if (count >= policy.limit) return FetcherResult.Error(IllegalStateException("Rate limit exceeded for key $key"))
            return this@limit.fetch(key)
        }
    }
}

/** Fetches again as [policy] says while the result is a [FetcherResult.Error]; returns the last result. */
fun <K, I> Fetcher<K, I>.retry(policy: RetryPolicy): Fetcher<K, I> = when (policy) {
    RetryPolicy.DoNotRetry -> this
    is RetryPolicy.FixedDelayPolicy -> object : Fetcher<K, I> {
        override suspend fun fetch(key: K): FetcherResult<out I> {
            var result = this@retry.fetch(key)
            repeat(policy.maxRetries) {
                if (result !is FetcherResult.Error) return result
                delay(policy.delay)
                result = this@retry.fetch(key)
            }
            return result
        }
    }
}
