package dev.fensabex.datastore.adapters.retrofit

import dev.fensabex.datastore.CrudFetcher
import dev.fensabex.datastore.FetcherResult
import dev.fensabex.datastore.FetcherServiceProvider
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
) : RetrofitFetcher<K, I, S>(serviceClass, serviceProvider, rateLimitPolicy, retryPolicy), CrudFetcher<K, I> {

    /**
     * Subclasses implement these overloads, which receive the service as a parameter. A null
     * result is allowed and reaches CrudFetcher callers unchanged.
     */
    abstract suspend fun create(key: K, entity: I, service: S): FetcherResult<I>?
    abstract suspend fun update(key: K, entity: I, service: S): FetcherResult<I>?
    abstract suspend fun delete(key: K, entity: I, service: S): FetcherResult<I>?

    override suspend fun create(key: K, entity: I): FetcherResult<I>? = create(key, entity, service)
    /**
     * Like create above, update and delete forward to the abstract overloads, passing the
     * inherited service, so both signatures share one implementation.
     */
    override suspend fun update(key: K, entity: I): FetcherResult<I>? = update(key, entity, service)
    override suspend fun delete(key: K, entity: I): FetcherResult<I>? = delete(key, entity, service)
}
