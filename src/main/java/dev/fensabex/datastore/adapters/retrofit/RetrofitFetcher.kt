/*
 * Adapts a Retrofit service interface of type S into a Fetcher. A subclass supplies fetch(key,
 * service), and fetch(key) runs that call inside retrofitFetch, wrapping the returned item as
 * FetcherResult.Data. The companion builds such a fetcher from a lambda and wraps it in extra
 * behaviour.
 */
package dev.fensabex.datastore.adapters.retrofit

import dev.fensabex.datastore.Fetcher
import dev.fensabex.datastore.FetcherResult
import dev.fensabex.datastore.FetcherServiceProvider
import dev.fensabex.datastore.fetchers.joinInProgressCalls
import dev.fensabex.datastore.fetchers.limit
import dev.fensabex.datastore.fetchers.retry
import dev.fensabex.datastore.ratelimiter.RateLimitPolicy
import dev.fensabex.datastore.retry.RetryPolicy
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A fetcher that is backed by a Retrofit api.
 */
abstract class RetrofitFetcher<K, I, S> (
    serviceClass: Class<S>,
    serviceProvider: FetcherServiceProvider
) : RetrofitServiceCall<K, I, S>(
    serviceClass,
    serviceProvider
), Fetcher<K, I> {

    /**
     * Implemented by subclasses to make the actual request against service for key; the value it
     * returns becomes the Data payload.
     */
    abstract suspend fun fetch(key: K, service: S): I

    override suspend fun fetch(key: K): FetcherResult<out I> {
        // The request and the Data wrapping both run inside the block passed to retrofitFetch, so
        // whatever handling retrofitFetch applies also covers the request.
        return retrofitFetch {
            FetcherResult.Data(fetch(key, service))
        }
    }

    companion object {

        /**
         * Create a simple Fetcher that calls a retrofit service, joining in-progress calls
         * and applying the given rate limit and retry policies.
         */
        inline fun <K, I, reified S> of(
            serviceProvider: FetcherServiceProvider,
            rateLimitPolicy: RateLimitPolicy = RateLimitPolicy.FixedWindowPolicy(5.toDuration(DurationUnit.SECONDS), 1),
            retryPolicy: RetryPolicy = RetryPolicy.DoNotRetry,
            noinline fetch: suspend (K, S) -> I
        ): Fetcher<K, I> {
            // The wrappers are applied in call order: joinInProgressCalls first, then limit, then
            // retry, so retry wraps the already joined and rate-limited fetcher. By default the
            // limit is a five-second fixed-window policy with a count of 1, and nothing is
            // retried.
            return object : RetrofitFetcher<K, I, S> (
                serviceClass = S::class.java,
                serviceProvider = serviceProvider
            ) {
                override suspend fun fetch(key: K, service: S): I {
                    return fetch(key, service)
                }
            }
                .joinInProgressCalls()
                .limit(rateLimitPolicy)
                .retry(retryPolicy)
        }

    }
}
