/*
 * Adds create, update and delete operations to a Retrofit-backed fetcher and sends its reads
 * through rate-limit and retry policies. Reads go to a lazily built chain: an anonymous fetcher
 * calling the superclass fetch, wrapped by joinInProgressCalls, then limit, then retry. Writes
 * forward to abstract overloads that also receive `service`. By default the rate limit is a fixed
 * five-second window and failed reads are not retried.
 */
package dev.fensabex.datastore.adapters.retrofit

import dev.fensabex.datastore.CrudFetcher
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
 * Implementation of [RetrofitFetcher] that implements [CrudFetcher] for Retrofit services.
 * @see [RetrofitFetcher]
 * @see [CrudFetcher]
 */
abstract class RetrofitCrudFetcher<K, I, S> (
    serviceClass: Class<S>,
    serviceProvider: FetcherServiceProvider,
    override val rateLimitPolicy: RateLimitPolicy = RateLimitPolicy.FixedWindowPolicy(duration = 5.toDuration(DurationUnit.SECONDS)),
    override val retryPolicy: RetryPolicy = RetryPolicy.DoNotRetry,
) : RetrofitFetcher<K, I, S>(serviceClass, serviceProvider), CrudFetcher<K, I> {

    /**
     * Built once, on the first fetch, and then reused, so every later fetch goes through this same
     * wrapped chain.
     */
    private val policedFetcher by lazy {
        object : Fetcher<K, I> {
            /**
             * The qualified super call reaches RetrofitFetcher's fetch; a plain fetch here would
             * re-enter the override below and recurse endlessly.
             */
            override suspend fun fetch(key: K) = super@RetrofitCrudFetcher.fetch(key)
        }.joinInProgressCalls().limit(rateLimitPolicy).retry(retryPolicy)
    }

    // Fetches pass through this fetcher's policies, chained as RetrofitFetcher.of chains them.
    override suspend fun fetch(key: K): FetcherResult<out I> = policedFetcher.fetch(key)

    /**
     * Subclasses perform the actual service calls here and may return null.
     */
    abstract suspend fun create(key: K, entity: I, service: S): FetcherResult<I>?
    abstract suspend fun update(key: K, entity: I, service: S): FetcherResult<I>?
    abstract suspend fun delete(key: K, entity: I, service: S): FetcherResult<I>?

    override suspend fun create(key: K, entity: I): FetcherResult<I>? = create(key, entity, service)
    /**
     * Like create, update and delete pass `service` to the subclass overloads.
     */
    override suspend fun update(key: K, entity: I): FetcherResult<I>? = update(key, entity, service)
    override suspend fun delete(key: K, entity: I): FetcherResult<I>? = delete(key, entity, service)
}
